/*
 * Shows track-info dialog 2 for an item with no metadata, after removing dialog 3. Only the item's
 * title and description are filled; artist, album, year and shoutcast are set to empty strings
 * before the views are refreshed and the flag is set.
 */
package com.mivorio.dev725318.app789114;

final class Audio320843$18 implements Runnable {
    final Audio320843 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio320843.resetTrackInfoState(outer);
        // The dialog is prepared before the new fields are set; the views are refreshed after them.
        Audio320843.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio320843.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;

    Audio320843$18(final Audio320843 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
}

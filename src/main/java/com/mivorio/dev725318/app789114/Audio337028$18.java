/*
 * Shows track-info dialog 2 for an item without metadata after removing dialog 3. The dialog is
 * prepared before the fields are filled with the item's title and description and empty strings,
 * and the views are refreshed after.
 */
package com.mivorio.dev725318.app789114;

final class Audio337028$18 implements Runnable {
    final Audio337028 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio337028.resetTrackInfoState(outer);
        Audio337028.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio337028.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;

    Audio337028$18(final Audio337028 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
}

/*
 * Fills the activity's track-info fields from a lookup result and replaces dialog 3 with dialog 2.
 * Title and description always come from the item and shoutcast is always cleared. The views are
 * refreshed before the flag is set and the dialog is prepared.
 */
package com.mivorio.dev725318.app789114;

final class Audio337028$17 implements TrackInfoCallback {
    final Audio337028 outer;

    @Override
    public final void onResult(TrackInfo track) {
        outer.removeDialog(3);
        Audio337028.resetTrackInfoState(outer);

        outer.trackInfoTitle = item.title;
        // A null result means no metadata, so artist, album and year are written as empty strings.
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio337028.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio337028.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    final AudioItem item;

    Audio337028$17(final Audio337028 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
}

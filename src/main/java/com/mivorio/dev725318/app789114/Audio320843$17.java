/*
 * Fills the activity's track-info fields from a lookup result, then replaces dialog 3 with dialog
 * 2. Title and description always come from the captured item and the shoutcast field is always
 * cleared. Artist, album and year come from the result.
 */
package com.mivorio.dev725318.app789114;

final class Audio320843$17 implements TrackInfoCallback {
    final Audio320843 outer;

    @Override
    public final void onResult(TrackInfo track) {
        outer.removeDialog(3);
        Audio320843.resetTrackInfoState(outer);

        outer.trackInfoTitle = item.title;
        // A null result means no metadata was found, so empty strings are written for those three
        // fields.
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
        Audio320843.refreshTrackInfoViews(outer);
        // Views are refreshed first; the flag is set before the dialog is prepared and shown.
        outer.showingTrackInfo = true;
        Audio320843.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    final AudioItem item;

    Audio320843$17(final Audio320843 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
}

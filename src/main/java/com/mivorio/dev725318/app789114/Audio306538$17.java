/*
 * Callback that turns a track-info result into the owner's track fields, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the item, while artist, album and year
 * come from the result.
 */
package com.mivorio.dev725318.app789114;

final class Audio306538$17
        implements TrackInfoCallback {
    final Audio306538 owner;
    final AudioItem item;

    Audio306538$17(Audio306538 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio306538.resetTrackInfoState(this.owner);
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio306538.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        // Runs after the fields are set and the views refreshed, before dialog 2 is shown.
        Audio306538.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}

/*
 * Runnable that shows track info for one item without fetched metadata. It removes dialog 3,
 * resets and prepares the owner's track-info state, fills title and description from the item with
 * the other fields blank, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev725318.app789114;

final class Audio306538$18
        implements Runnable {
    final Audio306538 owner;
    final AudioItem item;

    Audio306538$18(Audio306538 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio306538.resetTrackInfoState(this.owner);
        Audio306538.prepareTrackInfoDialog(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio306538.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

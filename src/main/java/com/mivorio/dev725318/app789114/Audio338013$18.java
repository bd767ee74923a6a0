/*
 * Fills the track-info fields from the stored item alone (title and description), clears artist,
 * album, year and shoutcast, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev725318.app789114;

final class Audio338013$18 implements Runnable {

	final Audio338013 owner;
	final AudioItem item;

	Audio338013$18(Audio338013 owner, AudioItem item) {
		this.owner = owner;
		
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Clear displays
		Audio338013.resetTrackInfoState(owner);
		// This prepares the dialog before the fields are filled, whereas the server-result path
		// prepares it after refreshing the views.
		Audio338013.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio338013.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

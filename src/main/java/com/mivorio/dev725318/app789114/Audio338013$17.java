package com.mivorio.dev725318.app789114;

/**
 * Shows track info from the server, using the stored item for title and description.
 */
final class Audio338013$17 implements TrackInfoCallback {

	final Audio338013 owner;
	final AudioItem item;

	Audio338013$17(Audio338013 owner, AudioItem item) {
		this.owner = owner;
		
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		// Dialog 3 is removed before the info dialog 2 is shown.
		owner.removeDialog(3);
		// Clear displays
		Audio338013.resetTrackInfoState(owner);
		// Use stored item for title
		owner.trackInfoTitle = item.title;
		// Get other info from server track info
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this path.
		owner.trackInfoShoutcast = "";
		// Get description from stored item
		owner.trackInfoDescription = item.description;
		// Update the displays
		Audio338013.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// Stop the progress dialog and display the track info
		Audio338013.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}

package com.mivorio.dev725318.app789114;

/**
 * Shows track info from the server, using the stored item for title and description.
 */
final class Audio338013$17 implements TrackInfoCallback {

	final /* synthetic */ Audio338013 val$activity;
	final /* synthetic */ AudioItem val$itemToDisplayInfo;

	Audio338013$17(Audio338013 audio338013, AudioItem item) {
		val$activity = audio338013;
		
		val$itemToDisplayInfo = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		// Dialog 3 is removed before the info dialog 2 is shown.
		val$activity.removeDialog(3);
		// Clear displays
		Audio338013.resetTrackInfoState(val$activity);
		// Use DB item for title
		val$activity.trackInfoTitle = val$itemToDisplayInfo.title;
		// Get other info from server track info
		if (info != null) {
			val$activity.trackInfoArtist = info.artist;
			val$activity.trackInfoAlbum = info.album;
			val$activity.trackInfoYear = info.year;
		} else {
			val$activity.trackInfoArtist = "";
			val$activity.trackInfoAlbum = "";
			val$activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this path.
		val$activity.trackInfoShoutcast = "";
		// Get description from DB item
		val$activity.trackInfoDescription = val$itemToDisplayInfo.description;
		// Update the displays
		Audio338013.refreshTrackInfoViews(val$activity);
		val$activity.showingTrackInfo = true;
		// Stop the progress dialog and display the track info
		Audio338013.prepareTrackInfoDialog(val$activity);
		val$activity.showDialog(2);
	}
}

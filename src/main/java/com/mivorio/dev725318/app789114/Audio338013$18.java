package com.mivorio.dev725318.app789114;

/**
 * Fallback that shows only the stored title and description when no server info is available.
 */
final class Audio338013$18 implements Runnable {

	final /* synthetic */ Audio338013 val$activity;
	final /* synthetic */ AudioItem val$itemToDisplayInfo;

	Audio338013$18(Audio338013 audio338013, AudioItem item) {
		val$activity = audio338013;
		
		val$itemToDisplayInfo = item;
	}

	@Override
	public final void run() {
		val$activity.removeDialog(3);
		// Clear displays
		Audio338013.resetTrackInfoState(val$activity);
		// Progress stops before the fields are filled, unlike the server callback, which stops it
		// after updating.
		Audio338013.prepareTrackInfoDialog(val$activity);
		val$activity.trackInfoTitle = val$itemToDisplayInfo.title;
		val$activity.trackInfoArtist = "";
		val$activity.trackInfoAlbum = "";
		val$activity.trackInfoYear = "";
		val$activity.trackInfoShoutcast = "";
		val$activity.trackInfoDescription = val$itemToDisplayInfo.description;
		Audio338013.refreshTrackInfoViews(val$activity);
		val$activity.showingTrackInfo = true;
		val$activity.showDialog(2);
	}
}

package com.mivorio.dev725318.app789114;

final class Audio338013$16 implements MetadataTask.TrackListener {

	final /* synthetic */ Audio338013 val$activity;
	final /* synthetic */ AudioItem val$itemToDisplayInfo;

	Audio338013$16(Audio338013 audio338013, AudioItem item) {
		val$activity = audio338013;
		
		val$itemToDisplayInfo = item;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		val$activity.showTrackInfo(val$itemToDisplayInfo, info);
	}

	@Override
	public final void onError(String str, int i) {
		// Only error codes -3 and -1 keep the text as the last bad HTML; other codes are ignored.
		if ((-3 == i) || (-1 == i)) {
			// Remember the last bad HTML
			val$activity.lastBadHtml = str;
		}
	}
}

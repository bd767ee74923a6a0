package com.mivorio.dev725318.app789114;

final class Audio338013$16 implements MetadataTask.TrackListener {

	final Audio338013 owner;
	final AudioItem item;

	Audio338013$16(Audio338013 owner, AudioItem item) {
		this.owner = owner;
		
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the stream URL as the last bad HTML; other codes are ignored.
		if ((-3 == errorCode) || (-1 == errorCode)) {
			// Remember the last bad HTML
			owner.lastBadHtml = url;
		}
	}
}

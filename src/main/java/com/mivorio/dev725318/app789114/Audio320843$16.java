package com.mivorio.dev725318.app789114;

/**
 * Forwards metadata results for one item to the activity; only error types -3 and -1 keep the
 * failed stream URL as the last bad HTML, others are ignored.
 */
final class Audio320843$16 implements MetadataTask.TrackListener {
    final Audio320843 outer;

    @Override
    public final void onLoaded(TrackInfo track) {
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = url;
        }
    }

    final AudioItem item;

    Audio320843$16(final Audio320843 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
}

package com.mivorio.dev725318.app789114;

final class Audio337028$16 implements MetadataTask.TrackListener {
    final Audio337028 outer;

    @Override
    public final void onLoaded(TrackInfo track) {
        outer.fetchTrackInfo(item, track);
    }

    @Override
    public final void onError(String err, int errorType) {
        if (errorType == -3 || errorType == -1) {
            outer.lastBadHtml = err;
        }
    }

    final AudioItem item;

    Audio337028$16(final Audio337028 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
}

/*
 * Passes track metadata loaded for the captured item to the activity's showTrackInfo. On error,
 * only codes -3 and -1 store the failing url in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev725318.app789114;

final class Audio337028$16 implements MetadataTask.TrackListener {
    final Audio337028 outer;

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

    Audio337028$16(final Audio337028 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
}

/*
 * Listener tied to one audio item: loaded metadata goes with the item to the owner's
 * showTrackInfo, and some errors store the failing URL in the owner's lastBadHtml.
 */
package com.mivorio.dev725318.app789114;

final class Audio306538$16
        implements MetadataTask.TrackListener {
    final Audio306538 owner;
    final AudioItem item;

    Audio306538$16(Audio306538 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the stream URL; other errors are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastBadHtml = url;
        }
    }
}

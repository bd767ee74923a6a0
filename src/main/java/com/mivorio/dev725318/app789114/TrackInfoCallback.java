package com.mivorio.dev725318.app789114;

/**
 * Receives the track info read for one item, or null when none could be read.
 */
public interface TrackInfoCallback {
    /**
     * info may be null, so implementations must check it.
     */
    void onResult(TrackInfo info);
}

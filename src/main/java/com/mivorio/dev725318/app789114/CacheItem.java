package com.mivorio.dev725318.app789114;

/**
 * One entry of the audio cache index: the cached file's name in the cache folder, whether that
 * file is saved there, the entry's state and the playback progress stored for it.
 */
public class CacheItem {

    /**
     * Download states (NONE to ERROR) and player states (PLAYING to STOPPED) of a cached track.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean saved;
    /**
     * Empty rather than null, so a new item's name can be used without a null check.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Zero until a progress is stored for the entry.
     */
    public int progress;

    /**
     * A new item that stands for no entry: not saved, no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

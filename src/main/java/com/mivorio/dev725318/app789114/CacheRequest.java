package com.mivorio.dev725318.app789114;

/**
 * What AudioCacheService offers its callers. Status changes of cache entries reach a
 * StatusListener.
 */
public interface CacheRequest {

    interface StatusListener {
        /**
         * fromUri names the entry whose state became status.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}

package com.mivorio.dev725318.app789114;

import android.os.Environment;

/**
 * Cache settings in their plainest form: the cache lives on external storage, and it is on, with
 * downloads allowed, whenever that storage is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only storage counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEnabled() {
        return isStorageAvailable();
    }

    public static boolean isDownloadAllowed() {
        // Always the same answer as isEnabled and isStorageAvailable.
        return isEnabled();
    }
}

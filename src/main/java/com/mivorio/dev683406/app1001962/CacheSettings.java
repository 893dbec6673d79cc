package com.mivorio.dev683406.app1001962;

import android.os.Environment;

/**
 * Whether the download cache can be used. The cache lives on shared storage, so it is available,
 * and caching and downloads are on, while that storage is mounted.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return isCacheAvailable();
    }

    public static boolean isDownloadEnabled() {
        return isCacheAvailable();
    }
}

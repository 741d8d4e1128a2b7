package com.bravenix.indiaterlengkap;

/**
 * The audio cache settings. Caching and the automatic start of queued downloads are on unless
 * switched off.
 */
public final class CachePrefs {
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = true;

    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}

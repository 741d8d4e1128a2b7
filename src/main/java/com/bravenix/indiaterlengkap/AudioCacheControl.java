package com.bravenix.indiaterlengkap;

/**
 * The audio cache as the app sees it; AudioCacheService implements it. Its StatusListener hears
 * every status change of a cache index.
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}

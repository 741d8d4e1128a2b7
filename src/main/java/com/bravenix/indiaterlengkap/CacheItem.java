package com.bravenix.indiaterlengkap;

/**
 * One entry of the audio cache index: whether its file is kept, the file's name in the cache
 * folder, its download or playback status and its resume position in milliseconds.
 */
public class CacheItem {

    /** The download and playback states of an entry. READY is shown like NONE. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean persisted;
    public String fileName = "";
    public CacheState status = CacheState.NONE;
    public int progress;

    /** An entry with nothing cached. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

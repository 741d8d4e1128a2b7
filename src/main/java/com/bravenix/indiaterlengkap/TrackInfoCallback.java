package com.bravenix.indiaterlengkap;

/**
 * Receives a file's tags; null when there are none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

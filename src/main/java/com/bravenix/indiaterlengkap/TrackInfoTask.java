package com.bravenix.indiaterlengkap;

/**
 * Holds the track-info callback of the Audio470085 screen.
 */
public final class TrackInfoTask {

    /** Gets the station details, or null when the lookup failed. */
    public interface Callback extends AsyncLoadCallback {
        void onTrackInfo(ShoutcastInfo shoutcastInfo);

        @Override
        default void onPreLoad() {
        }

        @Override
        default void onPostLoad(Object result) {
            onTrackInfo((ShoutcastInfo) result);
        }

        @Override
        default void onCanceled() {
        }

        @Override
        default void onLoadFailed() {
            onTrackInfo(null);
        }
    }

    private TrackInfoTask() {
    }
}

package com.bravenix.indiaterlengkap;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type; the player only streams. */
    public static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.STREAM;
    }
}

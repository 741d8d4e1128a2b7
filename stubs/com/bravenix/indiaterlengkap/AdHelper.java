package com.bravenix.indiaterlengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK, which this build has not got: the ad container is hidden and nothing
 * is loaded or sent.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Hides the ad container, which may be null. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to reset without an SDK. */
    public static void reset() {
    }
}

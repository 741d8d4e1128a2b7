/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.bravenix.indiaterlengkap;

import android.widget.Toast;

final class Audio470085_TrackInfoErrorRunnable
implements Runnable
{
        final Audio470085 activity;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    Audio470085_TrackInfoErrorRunnable(Audio470085 audio)
    {
        super();
        activity = audio;
    }
}

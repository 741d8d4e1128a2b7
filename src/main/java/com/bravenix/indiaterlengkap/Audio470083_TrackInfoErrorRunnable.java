/*
 * Reports a failed track-info lookup on the Audio470083 screen it holds, which is also the toast's
 * context.
 */
package com.bravenix.indiaterlengkap;

import android.widget.Toast;

final class Audio470083_TrackInfoErrorRunnable
implements Runnable
{
        final Audio470083 activity;

        /**
         * Closes dialog 3 and shows a long toast; no info dialog opens.
         */
        @Override
        public final void run()
        {
            // removeDialog also drops the dialog's saved instance, so the next showDialog builds
            // it anew.
            activity.removeDialog(Audio470083.GET_TRACK_INFO_DIALOG_ID);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    Audio470083_TrackInfoErrorRunnable(Audio470083 audio)
    {
        super();
        activity = audio;
    }
}

package com.bravenix.indiaterlengkap;

import android.widget.Toast;

final class Audio470083$19
implements Runnable
{
        final Audio470083 activity;

        /**
         * Closes dialog 3 and shows a long toast; no info dialog opens.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }

    Audio470083$19(Audio470083 audio)
    {
        super();
        activity = audio;
    }
}

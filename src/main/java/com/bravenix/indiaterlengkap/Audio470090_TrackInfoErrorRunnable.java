/*
 * Removes dialog 3 from the owning Audio470090 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.bravenix.indiaterlengkap;

import android.widget.Toast;

final class Audio470090_TrackInfoErrorRunnable implements Runnable {

    final Audio470090 owner;

    Audio470090_TrackInfoErrorRunnable(final Audio470090 audio470090) {
        owner = audio470090;
    }

    @Override
    final public void run() {
        owner.removeDialog(3);

        Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}

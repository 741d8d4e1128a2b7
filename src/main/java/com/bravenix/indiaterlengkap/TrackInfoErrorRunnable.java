package com.bravenix.indiaterlengkap;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio470081 audio;
	
	TrackInfoErrorRunnable(final Audio470081 audio_ )
	{
		audio = audio_;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

package com.bravenix.indiaterlengkap;

/**
 * Forwards loaded Shoutcast data to Audio470081.showTrackInfo, and on error codes -1 or -3 stores
 * the error message in lastBadHtml.
 */
final class TrackLoadCallback implements HtmlFetchTask.LoadCallback
{
	final Audio470081 audio;
	final AudioItem item;
	
	TrackLoadCallback(final Audio470081 a, final AudioItem i)
	{
		audio = a;
		item = i;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo track) {
		audio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			 audio.lastBadHtml = errorMessage;
	}
}

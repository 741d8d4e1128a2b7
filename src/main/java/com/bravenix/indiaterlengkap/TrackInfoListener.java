package com.bravenix.indiaterlengkap;

/**
 * Track-info callback that fills Audio470081's fields from the item, plus artist, album and year
 * when a TrackInfo arrives, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoListener implements TrackInfoCallback
{
	final Audio470081 audio;
	final AudioItem item;
	
	TrackInfoListener(final Audio470081 audio_, final AudioItem item_ )
	{
		audio = audio_;
		item = item_;
	}	
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoState();

		audio.trackInfoTitle = item.title;

		// A null trackInfo still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.hideTrackInfoLoading();
		audio.showDialog(2);
	}
}

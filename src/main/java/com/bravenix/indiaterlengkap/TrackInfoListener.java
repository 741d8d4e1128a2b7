package com.bravenix.indiaterlengkap;

final class TrackInfoListener implements TrackInfoHandler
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
		audio.cancelTrackInfoTask();

		audio.infoTitle = item.title;

		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}

		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.applyTrackInfo();
		audio.trackInfoReady = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}

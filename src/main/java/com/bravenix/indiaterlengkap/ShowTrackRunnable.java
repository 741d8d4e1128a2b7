package com.bravenix.indiaterlengkap;

final class ShowTrackRunnable implements Runnable
{
	final Audio470081 audio;
	final AudioItem item;
	
	ShowTrackRunnable(final Audio470081 a, final AudioItem i )
	{
		audio = a;
		item = i;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);		
		audio.cancelTrackInfoTask();		
		audio.refreshTrackInfoDialog();		
		
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";		
		audio.infoDescription = item.description;
		
		audio.applyTrackInfo();	
		audio.trackInfoReady = true;		
		
		audio.showDialog(2);
	}
}

/*
 * Fills the Audio470081 track-info fields from the AudioItem's title and description only, blanks
 * the others, then removes dialog 3 and shows dialog 2.
 */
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
		audio.clearTrackInfoState();		
		audio.hideTrackInfoLoading();		
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";		
		audio.trackInfoDescription = item.description;
		
		audio.prepareTrackInfo();	
		audio.showingTrackInfo = true;		
		
		audio.showDialog(2);
	}
}

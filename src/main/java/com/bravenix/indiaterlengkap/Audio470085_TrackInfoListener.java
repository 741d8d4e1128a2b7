/*
 * Handles a TrackInfo result by removing dialog 3, clearing state, filling the activity's fields
 * and showing dialog 2. Title and description come from the AudioItem given at construction;
 * artist, album and year come from the result.
 */
package com.bravenix.indiaterlengkap;

final class Audio470085_TrackInfoListener
implements TrackInfoCallback
{
        final Audio470085 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            activity.removeDialog(3);
            activity.clearTrackInfoState();
            activity.trackInfoTitle = item.title;
            // A null result leaves artist, album and year as empty strings rather than null.
            if (trackInfo != null)
            {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.prepareTrackInfo();
            activity.showingTrackInfo = true;
            // Loading is hidden only after the fields are prepared, just before dialog 2 opens.
            activity.hideTrackInfoLoading();
            activity.showDialog(2);
        }

    Audio470085_TrackInfoListener(Audio470085 audio, AudioItem item)
    {
        super();
        activity = audio;
        this.item = item;
    }
}

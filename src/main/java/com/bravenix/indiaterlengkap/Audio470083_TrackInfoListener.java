/*
 * Handles a TrackInfo result by removing the GET_TRACK_INFO dialog, clearing state, filling the
 * activity's fields and opening the TRACK_INFO dialog. Title and description come from the
 * AudioItem given at construction, while artist, album and year come from the result.
 */
package com.bravenix.indiaterlengkap;

final class Audio470083_TrackInfoListener
implements TrackInfoCallback
{
        final Audio470083 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            activity.removeDialog(Audio470083.GET_TRACK_INFO_DIALOG_ID);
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
            // Here the loading indicator is hidden only after the fields are prepared, just before
            // the dialog is shown.
            activity.hideTrackInfoLoading();
            activity.showDialog(Audio470083.TRACK_INFO_DIALOG_ID);
        }

    Audio470083_TrackInfoListener(Audio470083 audio, AudioItem item)
    {
        super();
        activity = audio;
        this.item = item;
    }
}

/*
 * Shows track info built from the AudioItem alone: it drops the GET_TRACK_INFO dialog, clears
 * state and hides loading, takes title and description from the item with artist, album, year and
 * Shoutcast fields blanked, and opens the TRACK_INFO dialog.
 */
package com.bravenix.indiaterlengkap;

final class Audio470083_ShowTrackRunnable
implements Runnable
{
        final Audio470083 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(Audio470083.GET_TRACK_INFO_DIALOG_ID);
            activity.clearTrackInfoState();
            activity.hideTrackInfoLoading();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Every field is assigned before prepareTrackInfo runs, and showingTrackInfo is set
            // before the dialog opens.
            activity.prepareTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(Audio470083.TRACK_INFO_DIALOG_ID);
        }

    Audio470083_ShowTrackRunnable(Audio470083 audio, AudioItem item)
    {
        super();
        activity = audio;
        this.item = item;
    }
}

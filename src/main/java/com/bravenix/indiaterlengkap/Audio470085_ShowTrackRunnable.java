/*
 * Shows track info built from the AudioItem alone: removes dialog 3, clears state and hides
 * loading, takes title and description from the item with other fields blanked, prepares them, and
 * shows dialog 2.
 */
package com.bravenix.indiaterlengkap;

final class Audio470085_ShowTrackRunnable
implements Runnable
{
        final Audio470085 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.clearTrackInfoState();
            activity.hideTrackInfoLoading();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.prepareTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

    Audio470085_ShowTrackRunnable(Audio470085 audio, AudioItem item)
    {
        super();
        activity = audio;
        this.item = item;
    }
}

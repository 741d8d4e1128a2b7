package com.bravenix.indiaterlengkap;

final class Audio470085$18
implements Runnable
{
        final Audio470085 activity;
        final AudioItem val$item;

        /**
         * Fallback that shows dialog 2 with only the item's title and description; all other
         * fields are empty.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.clearTrackInfoState();
            // Unlike the track info callback, loading is hidden before the fields are set.
            activity.hideTrackInfoLoading();
            activity.trackInfoTitle = val$item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = val$item.description;
            activity.prepareTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

    Audio470085$18(Audio470085 audio, AudioItem item)
    {
        super();
        activity = audio;
        val$item = item;
    }
}

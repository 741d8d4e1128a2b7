/*
 * Fills Audio470090's track-info fields from a single AudioItem, using only its title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.bravenix.indiaterlengkap;

final class Audio470090_ShowTrackRunnable implements Runnable {

    final Audio470090 owner;

    final AudioItem item;

    Audio470090_ShowTrackRunnable(final Audio470090 audio470090, final AudioItem audioItem) {
        owner = audio470090;
        item = audioItem;
    }

    @Override
    final public void run()
    {
        owner.removeDialog(3);

        owner.clearTrackInfoState();
        owner.hideTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // The other fields are set to empty strings rather than left holding values from an
        // earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

/*
 * Receives a TrackInfo result for an AudioItem, copies its artist, album and year into
 * Audio470090's track-info fields along with the item's title and description, then removes dialog
 * 3 and shows dialog 2.
 */
package com.bravenix.indiaterlengkap;

final class Audio470090_TrackInfoListener implements TrackInfoCallback {

    final Audio470090 owner;

    final AudioItem item;

    Audio470090_TrackInfoListener(final Audio470090 audio470090, final AudioItem audioItem) {
        owner = audio470090;
        item = audioItem;
    }

    @Override
    final public void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.clearTrackInfoState();

        owner.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left as empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoLoading();
        owner.showDialog(2);
    }
}

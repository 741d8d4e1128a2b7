/*
 * Routes a ShoutcastInfo fetch result for an AudioItem back to Audio470090, passing a successful
 * result to showTrackInfo.
 */
package com.bravenix.indiaterlengkap;

final class Audio470090_TrackLoadCallback implements HtmlFetchTask.LoadCallback {

    final Audio470090 owner;

    final AudioItem item;

    Audio470090_TrackLoadCallback(final Audio470090 audio470090, final AudioItem audioItem) {
        owner = audio470090;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Only error codes -3 and -1 store the message in lastErrorHtml, and other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastErrorHtml = errorMessage;
        }
    }
}

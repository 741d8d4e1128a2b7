/*
 * Routes the outcome of an HTML fetch for one AudioItem back to its activity: a loaded result goes
 * to showTrackInfo.
 */
package com.bravenix.indiaterlengkap;

final class Audio470085_TrackLoadCallback
implements HtmlFetchTask.LoadCallback
{
        final Audio470085 activity;
        final AudioItem item;

        @Override
        public final void onLoaded(ShoutcastInfo loadResult)
        {
            activity.showTrackInfo(item, loadResult);
        }

        @Override
        public final void onError(String errorMessage, int errorCode)
        {
            // Only codes -3 and -1 keep the message, in lastBadHtml; any other error code is
            // dropped with no effect.
            if (errorCode == -3 || errorCode == -1)
            {
                activity.lastBadHtml = errorMessage;
            }
        }

        Audio470085_TrackLoadCallback(Audio470085 audio, AudioItem item)
        {
            super();
            activity = audio;
            this.item = item;
        }
}

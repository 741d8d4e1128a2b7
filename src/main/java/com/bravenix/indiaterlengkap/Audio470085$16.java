package com.bravenix.indiaterlengkap;

/**
 * Fetch callback for one item: a successful load goes to showTrackInfo, and failures are filtered
 * by code.
 */
final class Audio470085$16
implements HtmlFetchTask.LoadCallback
{
        final Audio470085 activity;
        final AudioItem val$item;

        @Override
        public final void onLoaded(ShoutcastInfo loadResult)
        {
            activity.showTrackInfo(val$item, loadResult);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 store the error string; other codes leave lastBadHtml as it
            // was.
            if (i == -3 || i == -1)
            {
                activity.lastBadHtml = s;
            }
        }

        Audio470085$16(Audio470085 audio, AudioItem item)
        {
            super();
            activity = audio;
            val$item = item;
        }
}

package com.bravenix.indiaterlengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens a local (or http) file with MediaMetadataRetriever, which reads its tags. A readable file
 * gives {@link ShoutcastInfo#empty()} (a file has no station details), an unreadable one null.
 */
public class LocalInfoTask extends AsyncLoadTask<String> {

    /** Track-info callback of the Audio470090 screen, in AsyncTask's terms. */
    public interface LocalInfoCallback extends AsyncLoadCallback {
        void onPreExecute();

        void onProgressUpdate(int percent);

        void onCancelled(ShoutcastInfo shoutcastInfo);

        /** Gets the result, or null when the lookup failed. */
        void onPostExecute(ShoutcastInfo shoutcastInfo);

        @Override
        default void onPreLoad() {
            onPreExecute();
        }

        @Override
        default void onPostLoad(Object result) {
            onPostExecute((ShoutcastInfo) result);
        }

        @Override
        default void onCanceled() {
            onCancelled(null);
        }

        @Override
        default void onLoadFailed() {
            onPostExecute(null);
        }
    }

    public LocalInfoTask(AsyncLoadCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://"))
                retriever.setDataSource(path, new HashMap<String, String>());
            else
                retriever.setDataSource(path);
            return ShoutcastInfo.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}

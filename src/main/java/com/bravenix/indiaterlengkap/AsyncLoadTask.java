package com.bravenix.indiaterlengkap;

import android.os.AsyncTask;

/**
 * A background lookup for the track-info dialog. A null result from {@link #doInBackground} is a
 * failure; every outcome goes to the {@link AsyncLoadCallback}.
 */
public abstract class AsyncLoadTask<P> extends AsyncTask<P, Integer, Object> {
    private final AsyncLoadCallback callback;

    protected AsyncLoadTask(AsyncLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPreLoad();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null)
            callback.onPostLoad(result);
        else
            callback.onLoadFailed();
    }

    @Override
    protected void onCancelled() {
        callback.onCanceled();
    }
}

package com.bravenix.indiaterlengkap;

/**
 * What an {@link AsyncLoadTask} reports, always on the UI thread.
 */
public interface AsyncLoadCallback {
    void onPreLoad();

    /** The task's non-null result. */
    void onPostLoad(Object result);

    void onCanceled();

    /** The task found no result. */
    void onLoadFailed();
}

package com.bravenix.indiaterlengkap;

/**
 * Track-info callback of the Audio470083 screen: a null {@code html} means the lookup failed.
 */
public interface OnLoadedListener extends AsyncLoadCallback {
    void onHtmlLoaded(String url, String html, ShoutcastInfo shoutcastInfo);

    @Override
    default void onPreLoad() {
    }

    @Override
    default void onPostLoad(Object result) {
        onHtmlLoaded(null, "", (ShoutcastInfo) result);
    }

    @Override
    default void onCanceled() {
    }

    @Override
    default void onLoadFailed() {
        onHtmlLoaded(null, null, null);
    }
}

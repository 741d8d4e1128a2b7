/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request intent's extras. DOWNLOADING goes out before the
 * transfer and PROGRESS while FileFetch reads, then DOWNLOADED, CANCELLED or ERROR. Cancel
 * requests are examined in onStartCommand on the main thread as they arrive, instead of waiting in
 * the queue behind the running download. That path and the worker share fromUri, timestamp,
 * cancelled and the current DownloadProgressListener, whose cancelled flag is handed back to
 * FileFetch on each progress report. onCreate must have set broadcastManager before any broadcast
 * is sent.
 */
package com.bravenix.indiaterlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast from this service goes through it, so the broadcasts stay
     * within the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Source URL and timestamp of the request the worker is handling. onHandleIntent writes them
     * and onStartCommand reads them on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy. If it is set when the download returns,
     * onHandleIntent reports CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the download in progress, reached from the main thread so that a cancel can flag
     * it directly; null until the first download starts.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running listener, so the worker stops sending progress
        // once the service is being torn down.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri;
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.bravenix.indiaterlengkap.FileDownloader.action.CANCEL")) {
                    // Cancel notice
                    fromUri = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI");
                    final long ts = intent.getLongExtra("com.bravenix.indiaterlengkap.extra.TIMESTAMP", 0);
                    // A notice older than the running request is ignored, and a zero on either
                    // side skips the check. With a download started at timestamp 100, a cancel
                    // stamped 90 is ignored, while 100, 150 or 0 is accepted.
                    final boolean validNotice = ts == 0 || this.timestamp == 0 || ts >= this.timestamp;

                    // A cancel with no URL cancels whatever is running. Otherwise the URL must be
                    // non-empty and match the current request.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validNotice)) {
                        cancelled = true;
                        if (listener != null)
                            listener.cancelled = true;
                        // Reports this.fromUri, the request actually being cancelled, together
                        // with the cancel intent's extras.
                        broadcastCancelled(this.fromUri, intent);

                        // Force it to stop
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancels included, is still handed to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops in turn.
        if ("com.bravenix.indiaterlengkap.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.bravenix.indiaterlengkap.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.bravenix.indiaterlengkap.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.OVERWRITE", true);

        // Both source and destination are required; a missing one ends the request with an ERROR
        // broadcast instead of a download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File file = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);

        // A cancel that arrived during the transfer wins even if downloadFile returned a file, so
        // no DOWNLOADED is sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile already broadcast its IOException as an error, so nothing
        // more is sent here.
        if (file != null) {
            // Successful download
            final String toPathFinal = file.getAbsolutePath();
            final String fromUriFinal = fromUri;
            sendDownloaded(fromUriFinal, toPathFinal, intent);
        }
    }

    /**
     * Builds DOWNLOADED from the request extras, then replaces FROM_URI and TO_PATH so that the
     * path is the resolved absolute file rather than a directory that may have been requested.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent intent) {
        final Intent i = new Intent();
        i.setAction("com.bravenix.indiaterlengkap.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            i.putExtras(intent.getExtras());
        i.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", fromUri);
        i.putExtra("com.bravenix.indiaterlengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Resolves the target file, holds a Wi-Fi lock while FileFetch writes it, and returns the
     * file, or null after broadcasting an IOException as an error.
     */
    private File downloadFile(String from, String toPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (from == null || toPath == null)
            return null;

        File to = new File(toPath);
        if (to.isDirectory()) {
            // Name the file after the source URL when only a directory is given
            final String fileName = URLUtil.guessFileName(from, null, null);
            // A name that cannot be worked out is thrown as IllegalArgumentException out of
            // onHandleIntent, not reported as an ERROR broadcast.
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            to = new File(to, fileName);
        }

        // With overwrite off, an existing file is returned untouched, and the caller treats it as
        // a finished download.
        if (!overwrite && to.exists())
            return to;

        WifiManager.WifiLock lock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Andromo-FileDownloader");
            if (lock != null) {
                // Not reference counted, so the single release in finally frees it.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException noe) {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    noe.printStackTrace();
                }
            }

            final String toPathFinal = to.getAbsolutePath();
            final String fromUriFinal = from;
            // DOWNLOADING announces the resolved path before any bytes are fetched.
            final Intent i = new Intent();
            i.setAction("com.bravenix.indiaterlengkap.FileDownloader.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                i.putExtras(intent.getExtras());
            i.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", fromUriFinal);
            i.putExtra("com.bravenix.indiaterlengkap.extra.TO_PATH", toPathFinal);
            broadcastManager.sendBroadcast(i);

            // Start the download
            listener = new DownloadProgressListener(from, new Intent(intent));
            FileFetch.download(from, to, accept, unacceptableMimeTypes, listener);

            return to;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(from, e.getMessage(), intent);
        } finally {
            // Runs after success and after an IOException alike; isHeld skips the release when
            // acquire failed.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent i = new Intent();
        i.setAction("com.bravenix.indiaterlengkap.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            i.putExtras(intent.getExtras());
        i.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        final Intent i = new Intent();
        i.setAction("com.bravenix.indiaterlengkap.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            i.putExtras(intent.getExtras());
        i.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", fromUri);
        i.putExtra("com.bravenix.indiaterlengkap.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Callback given to FileFetch: it records the total size, turns each progress report into a
     * PROGRESS broadcast and returns the cancel flag.
     */
    private final class DownloadProgressListener implements FileFetch.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        /**
         * Written from the main thread by a cancel or by onDestroy and read on the worker thread,
         * hence volatile.
         */
        volatile boolean cancelled;
        private Intent intent;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // 5% of the total with a floor of 2 MiB. totalBytes is 0 until setTotalBytes runs,
            // which gives the floor. For example, 104,857,600 bytes gives 5,242,880, while
            // 10,485,760 bytes gives 524,288 and so 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long length) {
            totalBytes = length;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled, no more PROGRESS is sent, and true is passed back to FileFetch.
            if (!cancelled) {
                final String fromUriFinal = fromUri;
                final long progressBytesFinal = bytesRead;
                final long totalBytesFinal = totalBytes;
                sendProgress(fromUriFinal, progressBytesFinal, totalBytesFinal, intent);
            }
            return cancelled;
        }
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.bravenix.indiaterlengkap.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravenix.indiaterlengkap.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.bravenix.indiaterlengkap.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}

/*
 * Streams one HTTP response body into a file in 16 KiB chunks. download checks the status and the
 * media type before it touches the file, creates missing parent folders, then copies the body
 * while asking the callback at intervals whether to go on. The connection is disconnected at the
 * end in every case.
 */
package com.bravenix.indiaterlengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a {@link ProgressCallback}.
 */
public final class FileFetch {

    public interface ProgressCallback {
        /**
         * Bytes to read between two onProgress calls. It is asked again after each call, so it may
         * change during a transfer.
         */
        int getUpdateThreshold();

        /**
         * Gets the Content-Length header, which HttpURLConnection gives as -1 when the server
         * sends none.
         */
        void setTotalBytes(long length);

        /** Returns true to abort the transfer. */
        boolean onProgress(long bytesRead);
    }

    private FileFetch() {
    }

    /**
     * Downloads {@code url} into {@code to} and returns the number of bytes written. Throws for a
     * non-2xx status, a MIME type in {@code unacceptableMimeTypes} or a transfer aborted by the
     * callback; a partial file is removed.
     */
    public static long download(String url, File to, String accept, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        try {
            final int status = connection.getResponseCode();
            if (status < 200 || status > 299)
                throw new IOException("HTTP " + status + " for " + url);
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + url);
            }
            if (callback != null)
                callback.setTotalBytes(connection.getContentLength());

            final File parent = to.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            long total = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[16 * 1024];
                // Without a callback the threshold can never be reached, so the null callback is
                // never called below.
                long nextReport = callback != null ? callback.getUpdateThreshold() : Long.MAX_VALUE;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // With a threshold of 100000, the first report comes at the end of the first
                    // read at or past it, such as 114688 after seven full buffers. The next comes
                    // at or past 214688.
                    if (total >= nextReport) {
                        if (callback.onProgress(total))
                            throw new IOException("Download cancelled: " + url);
                        nextReport = total + callback.getUpdateThreshold();
                    }
                }
                complete = true;
            } finally {
                // An exception or a cancel during the copy leaves complete false, so the partial
                // file is deleted before the exception goes on.
                if (!complete)
                    to.delete();
            }
            return total;
        } finally {
            connection.disconnect();
        }
    }
}

package com.bravenix.indiaterlengkap;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's station status: resolves a .pls/.m3u to its first stream URL, fetches
 * that server's Shoutcast v1 status page ({@code /7.html}) and returns it as a
 * {@link ShoutcastInfo}, or null on any failure.
 */
public class HtmlFetchTask extends AsyncLoadTask<String> {

    /** Track-info callback of the Audio470090 screen. */
    public interface Callback extends AsyncLoadCallback {
        void onLoadComplete(ShoutcastInfo shoutcastInfo);

        /** The lookup failed; {@code html} is null. */
        void onLoadError(String html);

        @Override
        default void onPreLoad() {
        }

        @Override
        default void onPostLoad(Object result) {
            onLoadComplete((ShoutcastInfo) result);
        }

        @Override
        default void onCanceled() {
        }

        @Override
        default void onLoadFailed() {
            onLoadError(null);
        }
    }

    /** Result callback of the track-info helpers; codes: -1 the fetch failed, -3 no data. */
    public interface LoadCallback {
        void onLoaded(ShoutcastInfo shoutcastInfo);

        void onError(String message, int code);
    }

    public HtmlFetchTask(AsyncLoadCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            URL stream = new URL(resolve(urls[0]));
            return parse(fetch(new URL(stream, "/7.html")));
        } catch (IOException e) {
            return null;
        }
    }

    /** A playlist URL (.pls or .m3u) gives its first http(s) entry; any other URL is the stream. */
    private static String resolve(String url) throws IOException {
        String path = new URL(url).getPath().toLowerCase();
        if (!path.endsWith(".pls") && !path.endsWith(".m3u"))
            return url;
        for (String line : fetch(new URL(url)).split("\n")) {
            // A .pls line reads "File1=http://…"; an .m3u line is the URL itself.
            line = line.trim().replaceFirst("(?i)^file\\d+=", "");
            if (line.startsWith("http://") || line.startsWith("https://"))
                return line;
        }
        throw new IOException("No stream in " + url);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Shoutcast servers answer the status page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                    body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads "CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG" from the page's text; the song may hold
     * commas. Returns null when the page is not in that form.
     */
    @SuppressWarnings("deprecation")
    private static ShoutcastInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields.length > 6 ? fields[6] : "");
    }
}

/*
 * Stand-in for the outside servers the app talks to: an internet radio station (a
 * Shoutcast v1 server: the live MP3 stream and its /7.html status page) and a podcast host (an
 * RSS feed and plain files with Range). It needs the JDK alone:
 *
 *     java stubs/StationServer.java [port] [dir]      (defaults: 8090 and stubs/media)
 *
 * It listens on 127.0.0.1 (an emulator reaches it as 10.0.2.2). Nothing is canned: the station
 * plays the mp3 files of dir in a loop, in real time, to every connected listener; /7.html counts
 * those listeners, takes the bitrate from the MPEG frame header on air and the title from that
 * file's ID3v2 tag (or its name); the feed is made from the files of dir. The files
 * on air make one stream, so give them one MPEG version and sample rate (bitrates may differ).
 *
 *   GET /live, /live.pls, /live.m3u   the endless stream (no Content-Length) and playlists of it
 *   GET /7.html                       CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG
 *   GET /feed.xml                     RSS 2.0 feed of the mp3 files, via /tracks/
 *   GET /tracks/<file>                a file of dir, with Content-Length and Range (206)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StationServer {
    /** Listeners the station admits at once (Shoutcast's MaxUser). */
    static final int MAX_LISTENERS = 32;
    /** Chunks per second of audio sent to listeners; a new listener gets the last second at once. */
    static final int CHUNKS_PER_SECOND = 4;

    /** Layer III bitrates in kbit/s by header index: MPEG-1, then MPEG-2 and 2.5. */
    static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    final File dir;
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    final AtomicInteger peak = new AtomicInteger();
    final ArrayDeque<byte[]> lastSecond = new ArrayDeque<>();
    volatile Track onAir;

    StationServer(File dir) {
        this.dir = dir;
    }

    /** A connected /live client and the audio not yet written to it. */
    static final class Listener {
        final String address;
        final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(16 * CHUNKS_PER_SECOND);

        Listener(String address) {
            this.address = address;
        }
    }

    /** An mp3 file of dir with what its frame header and ID3v2 tag say. */
    static final class Track {
        final File file;
        final byte[] data;
        final int audioStart;
        final int bitrate;
        final Map<String, String> tags;

        Track(File file, byte[] data, int audioStart, int bitrate, Map<String, String> tags) {
            this.file = file;
            this.data = data;
            this.audioStart = audioStart;
            this.bitrate = bitrate;
            this.tags = tags;
        }

        /** Reads an mp3 file; null when no Layer III frame header is found. */
        static Track load(File file) throws IOException {
            byte[] data = Files.readAllBytes(file.toPath());
            int start = id3Size(data);
            for (int i = start; i + 2 < data.length; i++) {
                int b1 = data[i + 1] & 0xFF, b2 = data[i + 2] & 0xFF;
                if ((data[i] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || ((b1 >> 1) & 3) != 1)
                    continue;
                int index = b2 >> 4;
                if (index == 0 || index == 15)
                    continue;
                int kbps = (((b1 >> 3) & 3) == 3 ? MPEG1_KBPS : MPEG2_KBPS)[index];
                return new Track(file, data, i, kbps, id3Frames(data, start));
            }
            return null;
        }

        String title() {
            String title = tags.get("TIT2");
            return title != null && !title.isEmpty() ? title : file.getName().replaceFirst("\\.[^.]*$", "");
        }

        /** The Shoutcast song title: "artist - title", or the title alone. */
        String songTitle() {
            String artist = tags.get("TPE1");
            return artist != null && !artist.isEmpty() ? artist + " - " + title() : title();
        }

        int seconds() {
            return (data.length - audioStart) * 8 / (bitrate * 1000);
        }
    }

    /** The size of a leading ID3v2 tag, 0 when there is none. */
    static int id3Size(byte[] d) {
        if (d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3')
            return 0;
        return 10 + syncsafe(d, 6) + ((d[5] & 0x10) != 0 ? 10 : 0);
    }

    static int syncsafe(byte[] d, int at) {
        return (d[at] & 0x7F) << 21 | (d[at + 1] & 0x7F) << 14 | (d[at + 2] & 0x7F) << 7 | (d[at + 3] & 0x7F);
    }

    /** The text frames (TIT2, TPE1, TALB, …) of an ID3v2.3/2.4 tag ending at {@code end}. */
    static Map<String, String> id3Frames(byte[] d, int end) {
        Map<String, String> frames = new HashMap<>();
        int pos = 10;
        while (end > 0 && pos + 10 <= end && d[pos] != 0) {
            String id = new String(d, pos, 4, StandardCharsets.ISO_8859_1);
            int size = d[3] == 4 ? syncsafe(d, pos + 4)
                    : (d[pos + 4] & 0xFF) << 24 | (d[pos + 5] & 0xFF) << 16 | (d[pos + 6] & 0xFF) << 8 | (d[pos + 7] & 0xFF);
            if (size < 0 || pos + 10 + size > end)
                break;
            if (id.charAt(0) == 'T' && size > 1) {
                Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                        StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
                String text = new String(d, pos + 11, size - 1, charsets[d[pos + 10] & 3]);
                int nul = text.indexOf('\0');
                frames.put(id, nul >= 0 ? text.substring(0, nul) : text);
            }
            pos += 10 + size;
        }
        return frames;
    }

    /** The playable mp3 files of dir, by name. */
    List<Track> tracks() {
        List<Track> tracks = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".mp3"));
        if (files == null)
            return tracks;
        Arrays.sort(files);
        for (File file : files) {
            try {
                Track track = Track.load(file);
                if (track != null)
                    tracks.add(track);
            } catch (IOException e) {
                System.err.println("Skipping " + file + ": " + e);
            }
        }
        return tracks;
    }

    /** The on-air loop: plays the files of dir in real time to every listener. */
    void broadcast() {
        long start = System.nanoTime();
        double clock = 0;
        try {
            while (true) {
                List<Track> tracks = tracks();
                if (tracks.isEmpty()) {
                    onAir = null;
                    Thread.sleep(1000);
                    start = System.nanoTime();
                    clock = 0;
                    continue;
                }
                for (Track track : tracks) {
                    onAir = track;
                    int chunk = track.bitrate * 1000 / 8 / CHUNKS_PER_SECOND;
                    for (int at = track.audioStart; at < track.data.length; at += chunk) {
                        byte[] bytes = Arrays.copyOfRange(track.data, at, Math.min(at + chunk, track.data.length));
                        synchronized (lastSecond) {
                            lastSecond.addLast(bytes);
                            if (lastSecond.size() > CHUNKS_PER_SECOND)
                                lastSecond.removeFirst();
                            for (Listener listener : listeners)
                                listener.queue.offer(bytes);
                        }
                        clock += bytes.length * 8.0 / (track.bitrate * 1000);
                        long wait = start + (long) (clock * 1e9) - System.nanoTime();
                        if (wait > 0)
                            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                    }
                }
            }
        } catch (InterruptedException e) {
            onAir = null;
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + (exchange.getRequestHeaders().getFirst("Host") != null
                    ? exchange.getRequestHeaders().getFirst("Host")
                    : "127.0.0.1:" + exchange.getLocalAddress().getPort());
            if (path.equals("/live"))
                live(exchange);
            else if (path.equals("/live.pls"))
                send(exchange, 200, "audio/x-scpls",
                        "[playlist]\nFile1=" + base + "/live\nTitle1=Stand-in station\nLength1=-1\n"
                                + "NumberOfEntries=1\nVersion=2\n");
            else if (path.equals("/live.m3u"))
                send(exchange, 200, "audio/x-mpegurl", base + "/live\n");
            else if (path.equals("/7.html"))
                send(exchange, 200, "text/html", status());
            else if (path.equals("/feed.xml"))
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed(base));
            else if (path.startsWith("/tracks/"))
                file(exchange, path.substring("/tracks/".length()));
            else
                send(exchange, 404, "text/plain", "Not found\n");
        } finally {
            exchange.close();
        }
    }

    void live(HttpExchange exchange) throws IOException {
        Track track = onAir;
        if (track == null) {
            send(exchange, 503, "text/plain", "Off the air: no mp3 files in " + dir + "\n");
            return;
        }
        Listener listener = new Listener(exchange.getRemoteAddress().getAddress().getHostAddress());
        synchronized (lastSecond) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full\n");
                return;
            }
            listener.queue.addAll(lastSecond);
            listeners.add(listener);
            peak.accumulateAndGet(listeners.size(), Math::max);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.getResponseHeaders().set("icy-name", "Stand-in station");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(track.bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(listener.queue.take());
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            listeners.remove(listener);
        }
    }

    /** The Shoutcast v1 status line of what the station is doing now. */
    String status() {
        Track track = onAir;
        Set<String> addresses = new HashSet<>();
        for (Listener listener : listeners)
            addresses.add(listener.address);
        return "<html><body>" + listeners.size() + "," + (track != null ? 1 : 0) + "," + peak.get() + ","
                + MAX_LISTENERS + "," + addresses.size() + "," + (track != null ? track.bitrate : 0) + ","
                + escape(track != null ? track.songTitle() : "") + "</body></html>";
    }

    String feed(String base) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Stand-in podcast: ").append(escape(dir.getName())).append("</title>\n")
                .append("<link>").append(base).append("/</link>\n")
                .append("<description>The mp3 files served from ").append(escape(dir.getName())).append("</description>\n");
        DateTimeFormatter date = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
        for (Track track : tracks()) {
            String url = base + "/tracks/" + URLEncoder.encode(track.file.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            StringBuilder about = new StringBuilder();
            for (String frame : new String[]{"TPE1", "TALB", "TYER", "TDRC"})
                if (track.tags.get(frame) != null && !track.tags.get(frame).isEmpty())
                    about.append(track.tags.get(frame)).append(", ");
            about.append(track.seconds()).append(" s at ").append(track.bitrate).append(" kbit/s");
            rss.append("<item>\n<title>").append(escape(track.title())).append("</title>\n")
                    .append("<description>").append(escape(about.toString())).append("</description>\n")
                    .append("<enclosure url=\"").append(escape(url)).append("\" type=\"audio/mpeg\" length=\"")
                    .append(track.data.length).append("\"/>\n")
                    .append("<guid>").append(escape(url)).append("</guid>\n")
                    .append("<pubDate>").append(date.format(Instant.ofEpochMilli(track.file.lastModified())))
                    .append("</pubDate>\n</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    /** Serves a file of dir, the whole of it (200) or one byte range of it (206). */
    void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found\n");
            return;
        }
        long length = file.length(), from = 0, to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).trim().split("-", 2);
            try {
                if (ends[0].isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(ends[1]));
                } else {
                    from = Long.parseLong(ends[0]);
                    if (ends.length > 1 && !ends[1].isEmpty())
                        to = Math.min(to, Long.parseLong(ends[1]));
                }
                status = 206;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                from = 0; // Not a range we read: the whole file.
            }
            if (status == 206 && (from >= length || from > to)) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", "Range not satisfiable\n");
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type",
                name.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(file.lastModified())));
        if (status == 206)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        long count = to - from + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0)
                    break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        StationServer station = new StationServer(new File(args.length > 1 ? args[1] : "stubs/media"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", station::handle);
        // Each /live listener holds a thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool());
        Thread onAir = new Thread(station::broadcast, "on-air");
        onAir.setDaemon(true);
        onAir.start();
        server.start();
        System.out.println("Stand-in station on http://127.0.0.1:" + port + "/ (live, 7.html, feed.xml, tracks/) from "
                + station.dir.getAbsolutePath());
    }
}

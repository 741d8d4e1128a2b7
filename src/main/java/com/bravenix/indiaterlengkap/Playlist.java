package com.bravenix.indiaterlengkap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.bravenix.indiaterlengkap.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the current position and the play modes. The screens build it from their
 * resource arrays (PlaylistBuilder); the playlist managers expand feeds into it and keep it in a
 * JSON file (PlaylistLoader). The list order never changes: shuffling changes only the order in
 * which next and previous visit the tracks, so track indexes stay valid.
 */
public class Playlist {

    /** The constant names below are stored in preferences and files: keep their spelling. */
    public enum LoadMode { AUTOMATIC }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a user's command, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The screen's class name. With path it makes the playlist's identity. */
    public String id;
    public String name;
    public String path;
    /** Assets of this playlist open as folder + "/" + uri. */
    public String folder;
    public LoadMode loadMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** -1 when no track is selected. */
    public int currentIndex = -1;
    public boolean inMemory;

    private final List<AudioItem> items;
    /** The shuffled play order, as indexes into items. */
    private final List<Integer> order = new ArrayList<>();

    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** Called by the screens before they compare playlists; there is nothing to prepare. */
    public static void prepareComparison() {
    }

    /** True if any entry of the types array stands for tracks that must be fetched. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        for (String type : context.getResources().getStringArray(typesId)) {
            if (TrackType.parse(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The key of the track in the download cache: its uri. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Draws a new play order for the SHUFFLE playback order. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    /** True for the same instance, or the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && uris(true).equals(other.uris(true)));
    }

    /** True if the other is the same screen's playlist (same id and path). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(path, other.path);
    }

    /** True for the same instance, or a playlist with the same id and the same tracks. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return TextUtils.equals(id, playlist.id) && uris(false).equals(playlist.uris(false));
    }

    /**
     * Moves to the track before the current one in the play order. Before the first it goes to
     * the last one, or stays when repeat is off.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = position() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentIndex = trackAt(position);
    }

    /**
     * Moves to the track after the current one in the play order; false when there is none, and
     * the current track stays. A COMPLETED track under ONE_TRACK stays current. After the last
     * track it starts again unless repeat is off (a MANUAL next under ONE_TRACK wraps too).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = position() + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** The current track's place in the play order, -1 when there is none. */
    private int position() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        return playbackOrder == PlaybackOrder.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        return playbackOrder == PlaybackOrder.SHUFFLE ? order.get(position) : position;
    }

    private List<String> uris(boolean playOrder) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            uris.add(items.get(playOrder ? order.get(i) : i).uri);
        }
        return uris;
    }

    /** Sets the identity; the folder comes from the path. */
    private Playlist init(String id, String name, String path, LoadMode loadMode) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.folder = path == null ? null : path.split("/", 2)[0];
        this.loadMode = loadMode;
        return this;
    }

    private void shuffleIfNeeded() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Makes a playlist. The screens add the tracks of their resource arrays as they are; the
     * playlist managers add them on their worker thread, where feeds are fetched and
     * expanded. The state is read and cancelled from the main thread.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 15000;

        public String id, name, path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public boolean inMemory;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** The screens' builder: the name is the screen's title. */
        public PlaylistBuilder(Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                name = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry of the four parallel arrays, without fetching anything. */
        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId), titles = res.getStringArray(titlesId),
                    descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i],
                        TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays, fetching each podcast feed over
         * http and adding its tracks in its place. A fetch that fails makes build() fail.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            setState(PlaylistLoader.LoadState.RUNNING);
            for (int i = 0; i < files.length && isRunning(); i++) {
                TrackType type = TrackType.parse(types[i]);
                if (!type.isExpandable()) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                try {
                    items.addAll(fetch(files[i]));
                } catch (IOException | XmlPullParserException e) {
                    Log.w("Playlist", "Cannot expand " + files[i], e);
                    setState(PlaylistLoader.LoadState.FAILED);
                }
            }
            return this;
        }

        /** The playlist, or null when a fetch failed or the builder was cancelled. */
        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(items).init(id, name, path, loadMode);
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            playlist.inMemory = inMemory;
            playlist.shuffleIfNeeded();
            setState(PlaylistLoader.LoadState.FINISHED);
            return playlist;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /** A cancel from another thread stays. */
        private void setState(PlaylistLoader.LoadState newState) {
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = newState;
            }
        }

        private static List<AudioItem> fetch(String url)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                return readFeed(in);
            } finally {
                connection.disconnect();
            }
        }

        /** Each RSS item with an enclosure becomes a remote track. */
        private static List<AudioItem> readFeed(InputStream in)
                throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
                throw new IOException("Not an RSS feed");
            }
            List<AudioItem> result = new ArrayList<>();
            AudioItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    item = new AudioItem(null, null, null, TrackType.REMOTE);
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if ("title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if ("enclosure".equals(tag)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    if (item.uri != null) {
                        result.add(item);
                    }
                    item = null;
                }
            }
            return result;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The managers run it on their
     * worker thread and cancel it from the main thread through state.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file read by load was last written, in ms. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                setState(LoadState.FINISHED);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                setState(LoadState.FINISHED);
            } catch (IOException | JSONException e) {
                setState(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** A cancel from another thread stays. */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("title", item.title)
                        .put("description", item.description).put("uri", item.uri)
                        .put("type", item.trackType.name()).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("path", playlist.path).put("folder", playlist.folder)
                    .put("loadMode", playlist.loadMode.name())
                    .put("playbackOrder", playlist.playbackOrder.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("inMemory", playlist.inMemory).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "title"), text(track, "description"),
                        text(track, "uri"), TrackType.valueOf(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items).init(text(json, "id"), text(json, "name"),
                    text(json, "path"), LoadMode.valueOf(json.getString("loadMode")));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.inMemory = json.getBoolean("inMemory");
            playlist.shuffleIfNeeded();
            return playlist;
        }

        /** A string value, or null when it is absent. */
        private static String text(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}

package com.bravenix.indiaterlengkap;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.bravenix.indiaterlengkap.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: a {@link CacheItem} per URL, written as JSON by AudioCacheSaver and read
 * back by AudioCacheLoader. The cached files live in one folder on external storage. The screens'
 * status tasks call in from a background thread, so access is synchronized.
 */
public class AudioCacheMap {

    /** Told the outcome when a cached file has been deleted. */
    public interface MapDeleteListener {
        void onDeleted(String url, String path, boolean ok);
    }

    /** Stands for "no map"; AudioCacheService puts a live map in its place. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache folder under external storage. */
    private static final String FOLDER = "com.bravenix.indiaterlengkap/audio_cache";

    public AudioCacheControl.StatusListener statusListener;
    public MapDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Takes the other map's entries, but never swaps a kept file's entry for one without a file. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.persisted || entry.getValue().persisted)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** True when the URL's file is kept and still on disk. */
    public synchronized boolean isInCache(String url) {
        CacheItem item = items.get(url);
        return item != null && item.persisted && new File(getFilePath(url)).exists();
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /** The URL's entry, or an empty one when it is not tracked. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String url) {
        return getItem(url).status;
    }

    /** Sets the status, tracking the URL if needed, and tells the status listener of a change. */
    public void setStatus(String url, CacheState status) {
        AudioCacheControl.StatusListener listener;
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.status == status)
                return;
            item.status = status;
            listener = statusListener;
        }
        if (listener != null)
            listener.onStatusChanged(url, status);
    }

    public synchronized void setPersisted(String url, boolean persisted) {
        obtain(url).persisted = persisted;
    }

    /** Sets the resume position in milliseconds. */
    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public synchronized void setFileName(String url, String fileName) {
        obtain(url).fileName = fileName;
    }

    /** A file name made from a hash of the URL plus the URL's extension. */
    public String createFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        return extension.isEmpty() ? name : name + "." + extension;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), FOLDER).getAbsolutePath();
    }

    /** A tracked URL gives its file's path; any other key is taken as a file name in the folder. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null && item.fileName != null && !item.fileName.isEmpty()) ? item.fileName : key;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("persisted", item.persisted)
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        return json;
    }

    /** Reads a map written by {@link #toJson()}; it has no listeners yet. */
    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = map.obtain(url);
            item.persisted = entry.optBoolean("persisted");
            item.fileName = entry.optString("fileName");
            item.status = CacheState.valueOf(entry.optString("status", "NONE"));
            item.progress = entry.optInt("progress");
        }
        return map;
    }

    /** The URL's entry, made and tracked when missing; callers hold the lock. */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }
}

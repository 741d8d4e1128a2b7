/*
 * Works on IntentService's worker thread, one request at a time, turning a cache index file in the
 * app's private storage into an AudioCacheMap and announcing the outcome by a local broadcast
 * whose action ends in the reply word.
 */
package com.bravenix.indiaterlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's cache index file named FILENAME and registers it with
 * AudioCacheService.registerMap before replying LOADED; otherwise replies FILE_NOT_FOUND or
 * ERROR. Every reply carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
        final File file = getFileStreamPath(fileName);
        String reply = "LOADED";
        if (!file.exists()) {
            reply = "FILE_NOT_FOUND";
        } else {
            // An unreadable file, bad JSON or an unknown status name in an entry
            // (CacheState.valueOf throws IllegalArgumentException) all end as ERROR, and then
            // nothing is registered.
            try {
                AudioCacheService.registerMap(fileName, read(file));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                reply = "ERROR";
            }
        }
        final Intent i = new Intent("com.bravenix.indiaterlengkap.AudioCacheLoader.broadcast." + reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bravenix.indiaterlengkap.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only passed back, defaulting to false, so the receiver decides what
        // to do with the loaded map.
        i.putExtra("com.bravenix.indiaterlengkap.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** Reads a map written by AudioCacheSaver. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The buffer is sized from the file's length and filled in one go; readFully throws
        // EOFException if fewer bytes arrive.
        final byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
    }
}

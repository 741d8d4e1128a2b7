package com.bravenix.indiaterlengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.lookupMap) as JSON to the
 * app's file of that name. Replies SAVED, CANCELLED (no such index) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.lookupMap(fileName);
        String reply = "SAVED";
        if (map == null) {
            reply = "CANCELLED";
        } else {
            try {
                write(this, fileName, map);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                reply = "ERROR";
            }
        }
        final Intent i = new Intent("com.bravenix.indiaterlengkap.AudioCacheSaver.broadcast." + reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bravenix.indiaterlengkap.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** Writes the map to the app's private file of the given name. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        final String json = map.toJson().toString();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(fileName)), "UTF-8")) {
            out.write(json);
        }
    }

    /** The notification the cache workers show while in the foreground, on AudioCacheService's channel. */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}

package com.bravenix.indiaterlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bravenix.indiaterlengkap.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: KEY = URL, PATH = file) in the cache index named
 * AUDIO_CACHE_FILENAME, for a download that ends after AudioCacheService switched to another
 * cache, and saves that index. Replies SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.KEY");
        final String path = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.PATH");
        String reply = "SAVED";
        try {
            // The index is still registered unless the service has gone; then it is read from its file.
            AudioCacheMap map = AudioCacheService.lookupMap(fileName);
            if (map == null) {
                final File file = getFileStreamPath(fileName);
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            map.setFileName(key, new File(path).getName());
            map.setPersisted(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        final Intent i = new Intent("com.bravenix.indiaterlengkap.AudioCacheUpdater.broadcast." + reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}

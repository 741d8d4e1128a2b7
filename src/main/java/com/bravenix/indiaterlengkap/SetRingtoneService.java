package com.bravenix.indiaterlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification or alarm sound (AUDIO_ITEM, AUDIO_FOLDER and
 * RINGTONE_TYPE, a RingtoneManager type). The audio comes from the download cache, a bundled asset
 * under the folder, a file, or a remote file downloaded first. It is copied into the shared
 * Ringtones, Notifications or Alarms folder, registered with the media store and set through
 * RingtoneManager. Replies RINGTONE_SET or ERROR and shows a toast saying which.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.bravenix.indiaterlengkap.SetRingtoneService.";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // A remote file is downloaded here first and removed when done.
        final File download = new File(getCacheDir(), "ringtone_download");
        String reply = "RINGTONE_SET";
        try {
            final Uri uri;
            try (InputStream in = openAudio(item, folder, download)) {
                uri = store(in, item, type);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set " + item.uri, e);
            reply = "ERROR";
        } finally {
            download.delete();
        }
        final Intent i = new Intent(PREFIX + reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        final String text = getString("ERROR".equals(reply) ? R.string.set_sound_error : doneMessage(type), item.title);
        mainHandler.post(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    /** Opens the cached copy, the asset, the downloaded file or the local file, in that order. */
    private InputStream openAudio(AudioItem item, String folder, File download) throws IOException {
        final AudioCacheMap cache = AudioCacheService.lookupMap(AudioService.CACHE_FILE);
        if (cache != null && cache.isInCache(item.uri))
            return new FileInputStream(cache.getFilePath(item.uri));
        if (item.isAsset()) {
            // As the screens do: a non-empty folder is prefixed, "music" and "a.mp3" give "music/a.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            FileFetch.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), null);
            return new FileInputStream(download);
        }
        return new FileInputStream(item.uri);
    }

    /** Copies the audio into the shared folder of the type and returns its media store uri. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: the media store makes the file and hands out a stream to fill it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
            final Uri uri = resolver.insert(table, values);
            if (uri == null)
                throw new IOException("The media store refused " + name);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory(type));
        dir.mkdirs();
        final File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        // A row for the same path from an earlier time would block the insert.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        final Uri uri = resolver.insert(table, values);
        if (uri == null)
            throw new IOException("The media store refused " + file);
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    /** The shared folder for a RingtoneManager type. */
    private static String directory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int doneMessage(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.set_sound_notification_done;
            case RingtoneManager.TYPE_ALARM:
                return R.string.set_sound_alarm_done;
            default:
                return R.string.set_sound_ringtone_done;
        }
    }
}

/*
 * Calls SetRingtoneService's onHandleIntent directly with an AudioItem, its folder and a ringtone
 * type, then checks what the service leaves behind. The checks cover the local broadcasts it
 * sends, the rows it inserts through the content resolver, the system default sound for that type,
 * and its toast. setUp has to run first, because it registers the provider under the "media"
 * authority and the receiver that fills replies.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra and action names, each built as the class name plus a dot plus
     * a suffix.
     */
    private static final String P = "com.bravenix.indiaterlengkap.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();
    private MediaStoreStandIn store;

    /** Stands in for the system's media store, which Robolectric lacks: it keeps the inserted rows. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add, so the first insert returns .../1, the uri
            // the success test expects the copy to be written to.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses insert: id 1 maps to list index 0; an id of 0 or one never inserted makes
            // get throw.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // MediaStore uris use the "media" authority, so the service's inserts into
        // MediaStore.Audio.Media.EXTERNAL_CONTENT_URI reach this provider.
        store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter without this category would not match a reply intent that carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, in arrival order, so replies.get(0) is the service's
                // first reply.
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // Only create() runs, no startCommand, so the work finishes on the test thread before this
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager and toasts post to the main looper, so nothing reaches replies
        // until it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultRingtone() throws Exception {
        // The copy is written through the resolver to the first inserted row.
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Whatever the service opens for writing on row 1 is captured in copy.
        shadowOf(app.getContentResolver()).registerOutputStream(row, copy);
        run(new AudioItem("Tone", null, "tone_high.mp3", AudioItem.TrackType.ASSET), "Audio470081",
                RingtoneManager.TYPE_RINGTONE);
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // The expected bytes come from the same asset under the folder, read one byte at a time.
        try (InputStream in = app.getAssets().open("Audio470081/tone_high.mp3")) {
            for (int b; (b = in.read()) != -1; ) {
                audio.write(b);
            }
        }

        assertEquals(P + "RINGTONE_SET", replies.get(0));
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The inserted values are checked directly, since the provider keeps them as given.
        assertTrue(store.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(audio.toByteArray(), copy.toByteArray());
    }

    @Test
    public void unreadableAudioReportsError() {
        // No asset named "music/missing.mp3" exists, so reading it fails.
        run(new AudioItem("Gone", null, "missing.mp3", AudioItem.TrackType.ASSET), "music",
                RingtoneManager.TYPE_ALARM);

        assertEquals(P + "ERROR", replies.get(0));
        assertEquals(app.getString(R.string.set_sound_error, "Gone"), ShadowToast.getTextOfLatestToast());
        // The alarm default stays unset (null) when the copy fails.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

/*
 * These tests cover AudioService playback under Robolectric. ShadowMediaPlayer gets media info for
 * each track URL, so a player prepares PREPARE ms and completes LENGTH ms of looper time after it
 * starts. A create listener keeps the newest player shadow, so tests can inject errors or read its
 * data source. A local receiver stores each state-change broadcast's state, or "ERROR" for an
 * error broadcast, in events, which tests compare in order. command() sends a start intent and
 * idles the main looper; run() advances the looper clock so that prepare and completion callbacks
 * fire.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String A = "http://127.0.0.1/tracks/a.mp3",
            B = "http://127.0.0.1/tracks/b.mp3", BAD = "http://127.0.0.1/tracks/missing.mp3";
    /** How long the tracks take to prepare and to play, in ms. */
    private static final int PREPARE = 100, LENGTH = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        for (String url : new String[] {A, B}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
        }
        // A missing file never gets prepared; the test reports its error as a device would.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BAD),
                new ShadowMediaPlayer.MediaInfo(LENGTH, -1));
        // Overwritten on every player creation, so it always refers to the most recently created
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // Error broadcasts carry no state extra, so they are recorded as "ERROR".
                events.add(state != null ? state : "ERROR");
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void playPausePlayResumesAndStopStops() {
        service.setPlaylist(playlist("Screen", A, B));
        command(AudioService.ACTION_PLAY, 1);
        // Duration is -1 while the track is still preparing.
        assertEquals(-1, service.getDuration());
        run(PREPARE);
        command(AudioService.ACTION_PAUSE, -1);
        // Playing the same index again after a pause resumes: the events show "Playing" without a
        // new "Preparing".
        command(AudioService.ACTION_PLAY, 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), events);
        assertEquals(B, service.getCurrentItem().uri);
        assertEquals(LENGTH, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification reopens the class named by the playlist id, flagged with
        // fromNotification.
        assertEquals("Screen", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        command(AudioService.ACTION_STOP, -1);
        assertEquals("Stopped", events.get(4));
        assertTrue(service.isStopped());
    }

    @Test
    public void completionAdvancesAndRepeatOneReplays() {
        service.setPlaylist(playlist("Screen", A, B));
        command(AudioService.ACTION_PLAY, 0);
        // Covers 100 ms to prepare A, 5000 ms of A playing to completion, and 100 ms to prepare B.
        run(PREPARE + LENGTH + PREPARE);
        assertEquals(B, service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, completing B prepares and plays B again, so the index stays at 1.
        run(LENGTH + PREPARE);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        run(LENGTH);
        // With repeat off, finishing the last track stops the service.
        assertTrue(service.isStopped());
    }

    @Test
    public void failingSourceBroadcastsErrorOnceThePlayerHasMovedOn() {
        service.setPlaylist(playlist("Screen", BAD, B));
        command(AudioService.ACTION_PLAY, 0);
        // Injects the failure a device would report for the missing file.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        // The error is counted at once; the count returns to 0 once B has prepared and is playing.
        assertEquals(1, service.errorCount);
        run(PREPARE);
        // The ERROR broadcast comes after B has started preparing, not when A fails.
        assertEquals(Arrays.asList("Preparing", "Preparing", "ERROR", "Playing"), events);
        assertEquals(B, service.getCurrentItem().uri);
        assertEquals(0, service.errorCount);
    }

    @Test
    public void theSameUriFromAnotherPlaylistIsNotTheLoadedTrack() {
        service.setPlaylist(playlist("Audio470085", A));
        command(AudioService.ACTION_PLAY, 0);
        service.setPlaylist(playlist("Audio470081", A));
        command(AudioService.ACTION_PLAY, 0);
        // Identical URIs in playlists with different ids are each prepared anew.
        assertEquals(Arrays.asList("Preparing", "Preparing"), events);
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndThenPlays() {
        service.setPlaylist(playlist("Other", A));
        Intent load = new Intent("Audio470081.PlaylistManager.action.LOAD")
                .setClassName(app, "com.bravenix.indiaterlengkap.Audio470081_PlaylistManager");
        Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Screen")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // A PLAY for a playlist id other than the current one fires the load intent and emits no
        // state events yet.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(events.isEmpty());

        Playlist loaded = playlist("Screen", A, B);
        // Delivering the loaded playlist through the static callback adopts that same instance and
        // plays the requested index 1.
        AudioService.onPlaylistLoaded(loaded);
        run(PREPARE);
        assertSame(loaded, service.getPlaylist());
        assertEquals(B, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsTheCachedFileAndResumesWhereItPaused() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(null);
        // Registers the map statically under the service's cache file name, so the service sees A
        // as cached; it is unregistered at the end because the registration outlives the test.
        AudioCacheService.registerMap(AudioService.CACHE_FILE, cache);
        cache.setFileName(A, cache.createFileName(A));
        cache.setPersisted(A, true);
        java.io.File file = new java.io.File(cache.getFilePath(A));
        file.getParentFile().mkdirs();
        // An empty file is enough, since the shadow player takes its timing from the media info
        // registered for this path.
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
        service.setPlaylist(playlist("Screen", A, B));
        command(AudioService.ACTION_PLAY, 0);
        run(PREPARE + 1000);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), lastPlayer.getDataSource());
        command(AudioService.ACTION_PAUSE, -1);
        // Pausing 1000 ms into playback stores that position as A's cache progress.
        assertEquals(1000, cache.getItem(A).progress);

        command(AudioService.ACTION_PLAY, 1);
        // Switching to B and back reloads A, which then starts from its stored 1000 ms.
        command(AudioService.ACTION_PLAY, 0);
        run(PREPARE);
        assertEquals(1000, service.getCurrentPosition());
        AudioCacheService.registerMap(AudioService.CACHE_FILE, null);
    }

    private Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "url");
        // Every URI fills all three string arrays and every track gets type "url"; the id is
        // passed for both builder arguments.
        return new Playlist.PlaylistBuilder(id, id).addTracks(uris, uris, uris, types).build();
    }

    private void command(String action, int index) {
        // Actions that take no track are sent with index -1.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index),
                0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(int millis) {
        // Advances the looper clock so that delayed callbacks such as prepare and completion fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

/*
 * Drives the Audio470085 screen through a Robolectric activity controller, with a ScreenHarness
 * that binds the player and cache services and gives every track fake media of one fixed length.
 * Each helper performs one user action (a click, an options-menu item or a context-menu entry) and
 * then runs the services, so the player, cache and views have settled before the assertions read
 * them. setUp opens the screen before calling h.media, because the playlist handed to the harness
 * is the one the bound player holds. Tests that point a track at a local TestHttp server change
 * that live playlist item before choosing the menu entry, and close the server once the work is
 * done.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravenix.indiaterlengkap.CacheItem.CacheState;
import com.bravenix.indiaterlengkap.Playlist.PlaybackOrder;
import com.bravenix.indiaterlengkap.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Audio470085 used as a user uses it: list rows, the music controls, the options menu and the
 * track context menu, with the real player and cache services bound (ScreenHarness).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470085Test {
    /**
     * Media length in milliseconds given to every track; 5000 ms is why the total time reads 0:05
     * and the seek bar max is 5000.
     */
    private static final int LENGTH = 5000;
    /**
     * Replaced by restart, so helpers always go through h rather than keeping their own reference
     * to the player or cache.
     */
    private ScreenHarness h;
    private ActivityController<Audio470085> controller;
    private Audio470085 screen;
    private RecyclerView list;
    /**
     * Taken from the bound player, not built here, so changing an item's uri changes what the
     * screen and the services use.
     */
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        h = new ScreenHarness();
        open();
        // Must follow open, since the playlist is only known once the player is bound.
        h.media(playlist, LENGTH);
    }

    @After
    public void tearDown() {
        // Ends the bound services so none of their state carries into the next test.
        h.close();
    }

    /** Starts the screen; the player holds its playlist once bound. */
    private void open() {
        controller = h.start(Audio470085.class, new Intent());
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        playlist = h.player.getPlaylist();
    }

    /** Ends the screen and the services, as when the app ends, and starts them again. */
    private void restart() {
        // The old harness is closed before a new one is built, so the new services can only see
        // what was stored, not what the old ones held in memory.
        h.close();
        h = new ScreenHarness();
        open();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches the whole window rather than one row, so the music controls can be found
        // wherever they sit.
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Every action helper ends by running the services, so a command sent to the player or
        // cache has taken effect before the test asserts.
        h.runServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        h.runServices();
    }

    /**
     * row is the adapter position; entry is matched against the visible context-menu label text.
     */
    private void choose(int row, String entry) {
        h.chooseFromContextMenu(h.row(list, row), entry);
        h.runServices();
    }

    private TextView info(int id) {
        // Reads from whichever dialog the harness saw last, so it is used right after the choose
        // that opened the info dialog.
        return (TextView) h.latestDialog().findViewById(id);
    }

    private String sharedText() {
        // Consumes the next started activity, so each share is read by exactly one call.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsAndARowClickPlaysWithTitleTimesAndSeekBarFollowingThePlayer() {
        // Five rows; the tests use 0 and 1 as bundled assets, 2 as the live stream and 3 and 4 as
        // remote tracks.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Low Tone 85", text(h.row(list, 0), R.id.row_title));
        assertEquals("Live Station", text(h.row(list, 2), R.id.row_title));
        assertEquals("Remote Two", text(h.row(list, 4), R.id.row_title));

        h.row(list, 3).performClick();
        h.runServices();
        // Advancing 2500 ms into the 5000 ms track: the current time shows 0:02 because seconds
        // are rounded down, and progress divided by 1000 is 2.
        h.idleFor(2500);
        assertEquals("Remote One", h.player.getCurrentItem().title);
        assertEquals("Remote One", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, bar.getMax());
        assertEquals(2, bar.getProgress() / 1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousNextStopAndSeekReachThePlayer() {
        click(R.id.play);
        assertEquals("Low Tone 85", h.player.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(h.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(h.player.isPlaying());
        click(R.id.next);
        assertEquals("High Tone 85", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone 85", h.player.getCurrentItem().title);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, the path a drag takes; 3000 ms then
        // reads 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        h.idle();
        assertEquals(3, h.player.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
        // On this screen, stop is reached through the options menu.
        menu(R.id.stop);
        assertTrue(h.player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossStarts() {
        // The harness turns shuffle on and repeat to all tracks through the screen, which the
        // restart below must find kept.
        h.shuffleOnAndRepeatAll(screen);

        restart();
        assertEquals(PlaybackOrder.SHUFFLE, h.player.getPlaybackOrder());
        assertEquals(RepeatMode.ALL_TRACKS, h.player.getRepeatMode());
        // A fresh MenuBuilder, passed through onCreateOptionsMenu and onPrepareOptionsMenu, shows
        // the checked state the screen sets, without opening the real menu.
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(PlaybackOrder.SEQUENTIAL, h.player.getPlaybackOrder());
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() {
        h.row(list, 4).performClick();
        h.runServices();
        menu(R.id.share);
        // Sharing what is playing puts the track's URI after its title; sharing an asset row below
        // gives only the title.
        assertEquals("Listening to Remote Two http://127.0.0.1:8090/tracks/remote2.mp3", sharedText());
        choose(1, "Share");
        assertEquals("Listening to High Tone 85", sharedText());
    }

    @Test
    public void trackInfoShowsTheStationOfALiveStreamAndTheTextOfAnAsset() throws IOException {
        // The lookup reaches the station through /7.html on the stream's host, the only path this
        // server answers.
        try (TestHttp station = new TestHttp().serve("/7.html", 200, "text/html",
                "<html><body>4,1,9,50,3,128,Evening Song</body></html>".getBytes())) {
            playlist.getItem(2).uri = station.url("/live");
            choose(2, "Track info");
        }
        assertEquals("Live Station\n\nEvening Song", info(R.id.title_text).getText().toString());
        assertEquals("The station is online\nListeners: 4 (3 unique)\nPeak listeners: 9\n"
                + "Max listeners: 50\nBitrate: 128 kbit/s", info(R.id.shoutcast_text).getText().toString());
        h.latestDialog().dismiss();

        choose(1, "Track info");
        assertEquals("High Tone 85", info(R.id.title_text).getText().toString());
        assertEquals("A high sine tone", info(R.id.description_text).getText().toString());
        // An asset has no station details, so that section is hidden.
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoDialogSurvivesARotation() {
        choose(0, "Track info");
        // Adding the land qualifier changes the configuration, so recreate goes through a real
        // rotation and the dialog must come back with the same text.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        h.runServices();
        assertTrue(h.latestDialog().isShowing());
        assertEquals("Low Tone 85", info(R.id.title_text).getText().toString());
        assertEquals("A low sine tone", info(R.id.description_text).getText().toString());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAreSetThroughThePermissionSteps() {
        // With MODE_ERRORED the write-settings check fails, so the first sound goes through the
        // permission steps that the harness passes.
        h.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(1, "Set as ringtone");
        h.passSoundPermissionSteps(screen);
        assertEquals("High Tone 85 is now your ringtone", h.latestToast());

        // The permission was already granted above, so the later sound choices toast at once.
        choose(0, "Set as notification sound");
        assertEquals("Low Tone 85 is now your notification sound", h.latestToast());
        choose(0, "Set as alarm sound");
        assertEquals("Low Tone 85 is now your alarm sound", h.latestToast());
        // Each of the three sound types must now have a default set.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void downloadAndPlayPauseRewindStopThenDownloadPlayOfflineAndDelete() throws IOException {
        try (TestHttp host = new TestHttp().serve("/one.mp3", 200, "audio/mpeg", new byte[4000])
                .serve("/two.mp3", 200, "audio/mpeg", new byte[3000])) {
            String one = host.url("/one.mp3"), two = host.url("/two.mp3");
            playlist.getItem(3).uri = one;
            playlist.getItem(4).uri = two;
            // Gives the downloaded files the same media length so the player can play them from
            // the cache.
            h.mediaOfDownload(one, LENGTH);
            h.mediaOfDownload(two, LENGTH);
            choose(3, "Download and play");
            assertTrue(h.cache.isInCache(one));
            assertTrue(h.player.isPlaying());
            assertEquals(one, h.player.getCurrentItem().uri);
            h.idleFor(1500);
            choose(3, "Pause");
            assertTrue(h.player.isPaused());
            // After 1500 ms of play, the position is stored on the cache item at pause, so the
            // progress is at least 1500.
            assertTrue(h.cache.getItem(one).progress >= 1500);
            choose(3, "Rewind");
            // Rewind resets both the stored progress and the player position to 0.
            assertEquals(0, h.cache.getItem(one).progress);
            assertEquals(0, h.player.getCurrentPosition());
            choose(3, "Stop");
            assertTrue(h.player.isStopped());

            // Download alone caches the file without starting playback, unlike Download and play.
            choose(4, "Download");
            assertTrue(h.cache.isInCache(two));
            assertTrue(h.player.isStopped());
            choose(4, "Play offline");
            assertEquals(two, h.player.getCurrentItem().uri);
            assertTrue(h.player.isPlaying());
            // The path is read before the delete; afterwards the cache no longer holds the track.
            String file = h.cache.getFilePath(two);
            choose(4, "Delete download");
            assertFalse(h.cache.isInCache(two));
            assertFalse(new File(file).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The server holds the transfer on these latches, which downloadThenCancel uses to cancel
        // while the body is still being sent.
        CountDownLatch sending = new CountDownLatch(1), release = new CountDownLatch(1);
        try (TestHttp host = new TestHttp().serveHeldBack("/big.mp3", sending, release)) {
            String big = host.url("/big.mp3");
            playlist.getItem(4).uri = big;
            h.downloadThenCancel(list, 4, sending, release);
            assertFalse(h.cache.isInCache(big));
            // The cancelled item stays known to the cache with status CANCELLED, though no file is
            // cached.
            assertEquals(CacheState.CANCELLED, h.cache.getItem(big).status);
        }
    }

    /** The cache-status task started when the cache service connects. */
    @Test
    public void onConnectingTheCacheADownloadWhoseFileIsGoneLosesItsMark() {
        String uri = playlist.getItem(3).uri;
        // Marks the track persisted while no downloaded file exists, the case the status task must
        // undo.
        h.cache.setPersisted(uri, true);
        // Going through stop, restart and resume makes the cache service connect again, which
        // starts the status task.
        controller.pause().stop().restart().resume();
        h.runServices();
        assertFalse(h.cache.getItem(uri).persisted);
    }

    // Branches where this screen's code differs from Audio470081's.

    @Test
    public void aStationThatCannotAnswerStillOpensTheInfoWithoutStationDetails() throws IOException {
        // A server with no contexts answers every request with 404, so the station lookup fails.
        try (TestHttp station = new TestHttp()) {
            playlist.getItem(2).uri = station.url("/live");
            choose(2, "Track info");
        }
        assertTrue(h.latestDialog().isShowing());
        assertEquals("Live Station", info(R.id.title_text).getText().toString());
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
        // No toast: the failure only shows as the missing station section.
        assertNull(h.latestToast());
    }

    @Test
    public void anAssetThatCannotBeOpenedToastsThatGettingTheInfoFailed() {
        // A name with no matching asset makes opening it fail.
        playlist.getItem(0).uri = "missing.mp3";
        choose(0, "Track info");
        assertEquals("Getting the track info failed", h.latestToast());
    }

    @Test
    public void aTrackAskedForAtLaunchIsNotPlayedAgainWhenTheScreenIsRecreated() {
        // The first screen is destroyed so a new one starts with AutoPlayTrack set to row 1.
        controller.pause().stop().destroy();
        controller = h.start(Audio470085.class, new Intent().putExtra("AutoPlayTrack", 1));
        screen = controller.get();
        assertEquals("High Tone 85", h.player.getCurrentItem().title);
        menu(R.id.stop);
        // The recreated screen still has the same launch intent, yet the track must not start
        // again after the stop.
        controller.recreate();
        h.runServices();
        assertTrue(h.player.isStopped());
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
        h.row(list, 0).performClick();
        h.runServices();
        click(R.id.pause);
        // The harness checks that the blink stops and starts with the screen's lifecycle; it needs
        // the player paused first.
        h.blinkStopsAndStartsWithTheScreen(controller);
    }

    @Test
    public void anAssetLookupRestoredWhileTheListIsLoadingClosesItsProgress() {
        // An executor that drops every task, so the asset lookup never finishes and its progress
        // stays up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, "Track info");
        // Stores LOADING as the list manager's status, so the recreated screen finds the list
        // still loading when it restores the lookup.
        h.app.getSharedPreferences("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        h.runServices();
        // The restored lookup must close its progress dialog rather than leave it showing.
        assertFalse(h.latestDialog().isShowing());
    }
}

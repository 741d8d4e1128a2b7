package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Audio470090 run as a user runs it: one test per job, then the branches of its own code (a list
 * that arrives through its playlist manager, a feed or station that fails, a track asked for at
 * launch, the cache status task). Its track arrays name
 * the stand-in server (127.0.0.1:8090); a proxy selector hands those requests to an in-test
 * TestHttp server, so the screen's own resources are used and the stand-in need not run.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470090Test {
    private static final String REMOTE1 = "http://127.0.0.1:8090/tracks/remote1.mp3";
    private static final List<String> TITLES = Arrays.asList("Low Tone 90", "High Tone 90",
            "Live Station", "Remote One", "Remote Two", "Episode 1");

    private final ProxySelector systemProxy = ProxySelector.getDefault();
    private ScreenHarness h;
    private TestHttp http;
    /** Episodes in the feed (0 = the feed is gone), and the station's status line (null = gone). */
    private int episodes = 1;
    private String station = "3,1,5,100,2,64,Song A";
    private int feedHits, stationHits;
    private ActivityController<Audio470090> controller;
    private Audio470090 screen;

    @Before
    public void setUp() throws IOException {
        http = new TestHttp().serve("/tracks/", 200, "audio/mpeg", new byte[4096]);
        http.server.createContext("/feed.xml", exchange -> {
            feedHits++;
            StringBuilder rss = new StringBuilder("<rss><channel><title>Feed</title>");
            for (int i = 1; i <= episodes; i++) {
                rss.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"")
                        .append("http://127.0.0.1:8090/tracks/ep").append(i).append(".mp3\"/></item>");
            }
            reply(exchange, episodes > 0 ? 200 : 404, rss.append("</channel></rss>").toString());
        });
        http.server.createContext("/7.html", exchange -> {
            stationHits++;
            reply(exchange, station != null ? 200 : 404, "<html><body>" + station + "</body></html>");
        });
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() != 8090 ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, http.server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        h = new ScreenHarness();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        h.media(new Playlist.PlaylistBuilder(h.app).addTracks(h.app, R.array.Audio470090_track_files,
                R.array.Audio470090_track_titles, R.array.Audio470090_track_descriptions,
                R.array.Audio470090_track_types).build(), 5000);
    }

    /** Ends the screen, so that its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        h.close();
        http.close();
        ProxySelector.setDefault(systemProxy);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the screen and lets its manager deliver the list. */
    private void open() {
        open(null);
    }

    private void open(Intent intent) {
        controller = h.start(Audio470090.class, intent);
        screen = controller.get();
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        h.runServices();
    }

    private void clickRow(int row) {
        list().getChildAt(row).performClick();
        h.runServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        h.runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The groups of the row's long-press menu, in order. */
    private List<Integer> groups(int row) throws ReflectiveOperationException {
        ContextMenu menu = contextMenu(row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Long-presses the row and picks the entry of the group, as the framework's menu does. */
    private void choose(int row, int group) throws ReflectiveOperationException {
        ContextMenu menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no group " + group + " in " + groups(row));
    }

    private ContextMenu contextMenu(int row) throws ReflectiveOperationException {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        list().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private String dialogText(int id) {
        View view = h.latestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void theListIsExpandedOnTheFirstStartAndLoadedFromItsFileLater() {
        open();
        assertEquals(TITLES, titles());
        assertEquals(1, feedHits);
        assertTrue(h.app.getFileStreamPath("Audio470090_playlist.json").exists());

        controller.pause().stop().destroy();
        open();
        assertEquals(TITLES, titles());
        assertEquals(1, feedHits);
        assertEquals(PlaylistStatus.SAVED, Audio470090_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aRowClickPlaysItAndTheBarFollowsTheService() {
        open();
        clickRow(0);
        assertEquals("Low Tone 90", text(R.id.track_title));
        h.idleFor(1100);
        assertTrue(h.player.isPlaying());
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theControlsSeekPausePlayMoveAndStop() {
        open();
        clickRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        h.idle();
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(h.player.getCurrentPosition() >= 3000);

        click(R.id.pause);
        assertTrue(h.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(h.player.isPlaying());
        assertTrue(h.player.getCurrentPosition() >= 3000);

        click(R.id.next);
        assertEquals("High Tone 90", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone 90", h.player.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(h.player.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuAreKeptAcrossStarts() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", h.latestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, h.player.getPlaybackOrder());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", h.latestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.player.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        Playlist shown = Audio470090_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, shown.playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        open();
        clickRow(3);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote One " + REMOTE1, send.getStringExtra(Intent.EXTRA_TEXT));

        choose(0, 4);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Low Tone 90", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStation() throws Exception {
        open();
        choose(2, 6);
        h.idle();
        assertTrue(h.latestDialog().isShowing());
        assertEquals("Live Station\n\nSong A", dialogText(R.id.title_text));
        assertEquals("The station is online\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
                + "Max listeners: 100\nBitrate: 64 kbit/s", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARotation() throws Exception {
        open();
        choose(0, 6);
        h.idle();
        assertEquals("Low Tone 90", dialogText(R.id.title_text));
        assertEquals("A low sine tone", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));

        controller.recreate();
        screen = controller.get();
        h.runServices();
        assertTrue(screen.showingTrackInfo);
        // The framework shows a managed dialog again after a rotation (create, then prepare);
        // Robolectric keeps the screen's dialogs in its shadow, so the test shows it the same way.
        screen.showDialog(2);
        assertTrue(h.latestDialog().isShowing());
        assertEquals("Low Tone 90", dialogText(R.id.title_text));
        assertEquals("A low sine tone", dialogText(R.id.description_text));
    }

    @Test
    public void soundsAreSetAfterTheSettingsAndStoragePermissions() throws Exception {
        AppOpsManager ops = h.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode("android:write_settings", Process.myUid(), h.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        choose(0, 1);
        assertEquals("Setting a sound needs permission to change system settings.",
                ((TextView) h.latestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) h.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode("android:write_settings", Process.myUid(), h.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        choose(1, 2);
        choose(1, 3);

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent set = shadowOf(h.app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            String extra = "com.bravenix.indiaterlengkap.SetRingtoneService.";
            assertEquals("Audio470090/tone_" + (i == 0 ? "low" : "high") + ".mp3",
                    set.<AudioItem>getParcelableExtra(extra + "AUDIO_ITEM").uri);
            assertNull(set.getStringExtra(extra + "AUDIO_FOLDER"));
            assertEquals(types[i], set.getIntExtra(extra + "RINGTONE_TYPE", 0));
        }
    }

    @Test
    public void aDownloadPlaysOfflineAndIsPausedRewoundStoppedAndDeleted() throws Exception {
        open();
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14, 18), groups(3));
        choose(3, 12);
        h.runServices();
        String file = h.cache.getFilePath(REMOTE1);
        assertTrue(new File(file).exists());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 15, 18, 19), groups(3));

        h.media(DataSource.toDataSource(file), 5000);
        choose(3, 15);
        h.runServices();
        h.idleFor(1100);
        assertTrue(h.player.isPlaying());
        assertEquals(REMOTE1, h.player.getCurrentItem().uri);
        choose(3, 16);
        h.runServices();
        assertTrue(h.player.isPaused());
        assertTrue(h.cache.getItem(REMOTE1).progress >= 1000);
        choose(3, 18);
        h.idle();
        assertEquals(0, h.cache.getItem(REMOTE1).progress);
        assertEquals(0, h.player.getCurrentPosition());
        choose(3, 17);
        h.runServices();
        assertTrue(h.player.isStopped());

        choose(3, 19);
        h.idle();
        assertFalse(new File(file).exists());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14, 16, 17, 18), groups(3));
    }

    @Test
    public void downloadAndPlayPlaysTheFileAndCancelStopsAQueuedDownload() throws Exception {
        open();
        choose(4, 11);
        String file = h.cache.getFilePath("http://127.0.0.1:8090/tracks/remote2.mp3");
        h.media(DataSource.toDataSource(file), 5000);
        h.runServices();
        assertTrue(new File(file).exists());
        assertTrue(h.player.isPlaying());
        assertEquals("Remote Two", text(R.id.track_title));

        choose(3, 12);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13, 14, 18), groups(3));
        choose(3, 13);
        shadowOf(h.app).getNextStartedService();
        Intent cancel = shadowOf(h.app).getNextStartedService();
        assertEquals("com.bravenix.indiaterlengkap.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE1, cancel.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI"));
    }

    @Test
    public void refreshExpandsAgainWhileThePlayerKeepsItsTrack() {
        open();
        clickRow(3);
        episodes = 2;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        h.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, feedHits);
        assertEquals("Episode 2", titles().get(6));

        Playlist playing = h.player.getPlaylist();
        assertSame(Audio470090_PlaylistManager.getCurrentPlaylist(), playing);
        assertEquals(7, playing.size());
        assertEquals(3, playing.getCurrentIndex());
        assertTrue(h.player.isPlaying());
    }

    @Test
    public void aFeedThatFailsOnRefreshStopsTheSpinnerAndKeepsTheList() {
        open();
        episodes = 0;
        menu(R.id.refresh);
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh)
                .isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio470090_PlaylistManager.getStatus(screen));
        assertEquals(TITLES, titles());
    }

    @Test
    public void aStationThatFailedIsNotAskedAgain() throws Exception {
        station = null;
        open();
        choose(2, 6);
        h.idle();
        assertEquals("Live Station", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        choose(2, 6);
        h.idle();
        assertEquals(1, stationHits);
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysWhenTheListArrives() {
        open(new Intent(h.app, Audio470090.class).putExtra("AutoPlayTrack", 1));
        assertTrue(h.player.isPlaying());
        assertEquals("High Tone 90", h.player.getCurrentItem().title);
    }

    @Test
    public void theCacheStatusTaskMarksThePlayingTrackWhenTheScreenComesBack() {
        open();
        clickRow(3);
        controller.pause().stop();
        controller.restart().resume();
        h.runServices();
        assertEquals(CacheItem.CacheState.PLAYING, h.cache.getItem(REMOTE1).status);
        assertEquals(View.VISIBLE, list().getChildAt(3).findViewById(R.id.row_status).getVisibility());
    }
}

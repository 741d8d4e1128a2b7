/*
 * Drives the Audio470090 screen through Robolectric with the ScreenHarness services, where the
 * list is built by its playlist manager from resource arrays plus an RSS feed and then kept as a
 * JSON file. setUp starts a TestHttp server that serves any track path with 4096 bytes, builds the
 * feed from the episodes counter and the station page from the station field, and counts requests
 * to both, so a test changes those fields before the screen asks. A replaced default ProxySelector
 * sends port 8090 requests through that server and lets other requests go direct; tearDown puts
 * the original selector back. Each test calls open itself, so it can set up the server or the
 * cache before the screen starts.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravenix.indiaterlengkap.CacheItem.CacheState;
import com.bravenix.indiaterlengkap.Playlist.PlaybackOrder;
import com.bravenix.indiaterlengkap.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpExchange;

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
import java.util.concurrent.CountDownLatch;

/**
 * Audio470090 used as a user uses it, with the real player and cache services bound
 * (ScreenHarness): one test per job, then the branches of its own code (a list that arrives
 * through its playlist manager, a feed or station that fails, a track asked for at launch, the
 * cache status task). Its track arrays name the stand-in server (127.0.0.1:8090); a proxy
 * selector hands those requests to an in-test TestHttp server, so the screen's own resources are
 * used and the stand-in need not run.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470090Test {
    /**
     * The track at row 3 as named in the track arrays; the cache and the player are keyed by this
     * exact string.
     */
    private static final String REMOTE1 = "http://127.0.0.1:8090/tracks/remote1.mp3";
    /**
     * The expected rows: five from the arrays plus one episode from the feed while episodes is 1.
     */
    private static final List<String> TITLES = Arrays.asList("Low Tone 90", "High Tone 90",
            "Live Station", "Remote One", "Remote Two", "Episode 1");

    /**
     * Kept so tearDown can restore the JVM-wide selector, which would otherwise route requests in
     * later test classes.
     */
    private final ProxySelector systemProxy = ProxySelector.getDefault();
    private ScreenHarness h;
    private TestHttp http;
    /** Episodes in the feed (0 = the feed is gone), and the station's status line (null = gone). */
    private int episodes = 1;
    private String station = "3,1,5,100,2,64,Song A";
    /**
     * Requests received by each context; tests assert them to show that a list loaded from file,
     * or a remembered failure, made no request.
     */
    private int feedHits, stationHits;
    private ActivityController<Audio470090> controller;
    private Audio470090 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        // The /tracks/ context matches by path prefix, so every track and episode URL gets 4096
        // bytes of audio.
        http = new TestHttp().serve("/tracks/", 200, "audio/mpeg", new byte[4096]);
        http.server.createContext("/feed.xml", exchange -> {
            feedHits++;
            StringBuilder rss = new StringBuilder("<rss><channel><title>Feed</title>");
            // Episode i gets an enclosure under port 8090, so it is also routed through this
            // server; with episodes 2 the feed lists Episode 1 and Episode 2.
            for (int i = 1; i <= episodes; i++) {
                rss.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"")
                        .append("http://127.0.0.1:8090/tracks/ep").append(i).append(".mp3\"/></item>");
            }
            // With episodes at 0 the status is 404, which is how a test makes the feed fail.
            reply(exchange, episodes > 0 ? 200 : 404, rss.append("</channel></rss>").toString());
        });
        http.server.createContext("/7.html", exchange -> {
            stationHits++;
            // A null station answers 404, so the station lookup fails.
            reply(exchange, station != null ? 200 : 404, "<html><body>" + station + "</body></html>");
        });
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only port 8090 goes through the test server as an HTTP proxy; the other TestHttp
                // URLs use NO_PROXY.
                return Collections.singletonList(uri.getPort() != 8090 ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, http.server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        h = new ScreenHarness();
        // Builds the playlist from the same four arrays and path as the screen, only to give the
        // harness media for those tracks at 5000 ms.
        Playlist.PlaylistBuilder tracks = new Playlist.PlaylistBuilder(h.app);
        tracks.path = "Audio470090/playlist";
        h.media(tracks.addTracks(h.app, R.array.Audio470090_track_files,
                R.array.Audio470090_track_titles, R.array.Audio470090_track_descriptions,
                R.array.Audio470090_track_types).build(), 5000);
    }

    @After
    public void tearDown() {
        h.close();
        http.close();
        ProxySelector.setDefault(systemProxy);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count of the UTF-8 body, not its character count, so the response
        // is framed correctly.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the screen and lets its manager deliver the list. */
    private void open(Intent intent) {
        controller = h.start(Audio470090.class, intent);
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
    }

    private void open() {
        open(new Intent());
    }

    private String text(View parent, int id) {
        View view = parent.findViewById(id);
        // Returns null for a hidden view, so tests can assert a missing section with
        // assertEquals(null, ...).
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private String info(int id) {
        return text(h.latestDialog().getWindow().getDecorView(), id);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Titles are read in adapter order so the whole list can be compared with TITLES in
            // one assertion.
            titles.add(text(h.row(list, i), R.id.row_title));
        }
        return titles;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        h.runServices();
    }

    private void clickRow(int row) {
        h.row(list, row).performClick();
        h.runServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        h.runServices();
    }

    private void choose(int row, String entry) {
        h.chooseFromContextMenu(h.row(list, row), entry);
        h.runServices();
    }

    /** The entries of the row's long-press menu (the menu is closed again). */
    private List<String> entries(int row) {
        // A long press opens the context menu as an AlertDialog list; idle lets it show before it
        // is read.
        h.row(list, row).performLongClick();
        h.idle();
        ListView view = ((AlertDialog) h.latestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            entries.add(String.valueOf(view.getItemAtPosition(i)));
        }
        // Dismissed so that later latestDialog calls do not find this menu.
        h.latestDialog().dismiss();
        return entries;
    }

    private MenuItem refreshItem() {
        // The refresh item's action view is expanded while a refresh runs, and tests use that as
        // the spinner.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void theListIsExpandedOnTheFirstStartAndLoadedFromItsFileLater() {
        open();
        assertEquals(TITLES, titles());
        // One feed request on the first start, when the list is expanded.
        assertEquals(1, feedHits);
        assertFalse(refreshItem().isActionViewExpanded());
        // The expanded list is written to the app's files directory.
        assertTrue(h.app.getFileStreamPath("Audio470090_playlist.json").exists());

        controller.pause().stop().destroy();
        open();
        assertEquals(TITLES, titles());
        // Still one request: the second start reads the file and never fetches the feed.
        assertEquals(1, feedHits);
    }

    @Test
    public void aRowClickPlaysItAndTheBarFollowsTheService() {
        open();
        clickRow(0);
        assertEquals("Low Tone 90", text(R.id.track_title));
        // 1100 ms into the 5000 ms track: 0:01, and progress divided by 1000 is 1.
        h.idleFor(1100);
        assertTrue(h.player.isPlaying());
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertEquals(1, bar.getProgress() / 1000);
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
        assertEquals(3, h.player.getCurrentPosition() / 1000);

        click(R.id.pause);
        assertTrue(h.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(h.player.isPlaying());
        // Play resumes from the sought position rather than from the start.
        assertEquals(3, h.player.getCurrentPosition() / 1000);

        click(R.id.next);
        assertEquals("High Tone 90", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone 90", h.player.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(h.player.isStopped());
        // After stop the title is empty but still visible, since text returns null only for hidden
        // views.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuAreKeptAcrossStarts() {
        open();
        h.shuffleOnAndRepeatAll(screen);

        controller.pause().stop().destroy();
        open();
        // Read from the manager rather than the player, so the modes must be stored with the list
        // itself.
        Playlist shown = Audio470090_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaybackOrder.SHUFFLE, shown.playbackOrder);
        assertEquals(RepeatMode.ALL_TRACKS, shown.repeatMode);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        open();
        clickRow(3);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing the playing remote track adds its URI; sharing an asset row below gives only the
        // title.
        assertEquals("Listening to Remote One " + REMOTE1, send.getStringExtra(Intent.EXTRA_TEXT));

        choose(0, "Share");
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Low Tone 90", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStation() {
        open();
        choose(2, "Track info");
        assertTrue(h.latestDialog().isShowing());
        // The title and the song are joined by a blank line; the default station line gives
        // listeners 3 with 2 unique, peak 5, max 100 and bitrate 64.
        assertEquals("Live Station\n\nSong A", info(R.id.title_text));
        assertEquals("The station is online\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
                + "Max listeners: 100\nBitrate: 64 kbit/s", info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARotation() {
        open();
        choose(0, "Track info");
        assertEquals("Low Tone 90", info(R.id.title_text));
        assertEquals("A low sine tone", info(R.id.description_text));
        // null means the station section is hidden for an asset.
        assertEquals(null, info(R.id.shoutcast_text));

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        h.runServices();
        assertTrue(h.latestDialog().isShowing());
        assertEquals("Low Tone 90", info(R.id.title_text));
        assertEquals("A low sine tone", info(R.id.description_text));
    }

    @Test
    public void aRotationDuringAnAssetLookupKeepsTheScreenAndTheLookupCanBeAskedAgain() {
        open();
        // Tasks are dropped, so the lookup started by choose is still pending at the rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, "Track info");
        controller.recreate();
        // From here on tasks run inline, so the second lookup finishes within choose.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        h.runServices();
        // recreate replaces the activity, so the screen and list are fetched again before
        // clicking.
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        choose(0, "Track info");
        assertEquals("Low Tone 90", info(R.id.title_text));
    }

    @Test
    public void soundsAreSetAfterTheSettingsAndStoragePermissions() {
        // MODE_ERRORED forces the settings step before the first sound is set; the harness passes
        // it and the storage step.
        h.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        choose(0, "Set as ringtone");
        h.passSoundPermissionSteps(screen);
        assertEquals("Low Tone 90 is now your ringtone", h.latestToast());

        choose(1, "Set as notification sound");
        assertEquals("High Tone 90 is now your notification sound", h.latestToast());
        choose(1, "Set as alarm sound");
        assertEquals("High Tone 90 is now your alarm sound", h.latestToast());
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void aDownloadPlaysOfflineAndIsPausedRewoundStoppedAndDeleted() {
        // Media for the file the cache will write, so it can be played offline.
        h.mediaOfDownload(REMOTE1, 5000);
        open();
        // The row's menu depends on the cache: Download is offered only while the track is not
        // cached.
        assertTrue(entries(3).contains("Download"));
        choose(3, "Download");
        assertTrue(h.cache.isInCache(REMOTE1));
        assertFalse(entries(3).contains("Download"));

        choose(3, "Play offline");
        h.idleFor(1100);
        assertTrue(h.player.isPlaying());
        assertEquals(REMOTE1, h.player.getCurrentItem().uri);
        choose(3, "Pause");
        assertTrue(h.player.isPaused());
        // 1100 ms of play gives 1 whole second of stored progress.
        assertEquals(1, h.cache.getItem(REMOTE1).progress / 1000);
        choose(3, "Rewind");
        assertEquals(0, h.cache.getItem(REMOTE1).progress);
        assertEquals(0, h.player.getCurrentPosition());
        choose(3, "Stop");
        assertTrue(h.player.isStopped());

        // Read before the delete, after which the cache no longer gives a path.
        String file = h.cache.getFilePath(REMOTE1);
        choose(3, "Delete download");
        assertFalse(new File(file).exists());
        assertTrue(entries(3).contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheFileAndCancelStopsARunningDownload() throws Exception {
        String remote2 = "http://127.0.0.1:8090/tracks/remote2.mp3";
        h.mediaOfDownload(REMOTE1, 5000);
        open();
        // Download and play caches the file and starts it at once, so the bar shows the remote
        // title.
        choose(3, "Download and play");
        assertTrue(h.cache.isInCache(REMOTE1));
        assertTrue(h.player.isPlaying());
        assertEquals("Remote One", text(R.id.track_title));

        CountDownLatch sending = new CountDownLatch(1), release = new CountDownLatch(1);
        http.serveHeldBack("/tracks/remote2.mp3", sending, release);
        h.downloadThenCancel(list, 4, sending, release);
        assertFalse(h.cache.isInCache(remote2));
        assertEquals(CacheState.CANCELLED, h.cache.getItem(remote2).status);
    }

    @Test
    public void refreshExpandsAgainWhileThePlayerKeepsItsTrack() {
        open();
        clickRow(3);
        // The feed will now list two episodes, so the refreshed list has seven rows with Episode 2
        // at index 6.
        episodes = 2;
        // Clicked without running the services so the expanded spinner can be seen while the
        // refresh is pending.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        h.runServices();
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(2, feedHits);
        assertEquals("Episode 2", titles().get(6));

        Playlist playing = h.player.getPlaylist();
        // The player holds the manager's new list as the same object, keeping index 3 and
        // playback.
        assertSame(Audio470090_PlaylistManager.getCurrentPlaylist(), playing);
        assertEquals(7, playing.size());
        assertEquals(3, playing.getCurrentIndex());
        assertTrue(h.player.isPlaying());
    }

    @Test
    public void aFeedThatFailsOnRefreshStopsTheSpinnerAndKeepsTheList() {
        open();
        // The feed now answers 404.
        episodes = 0;
        menu(R.id.refresh);
        assertFalse(refreshItem().isActionViewExpanded());
        // The manager records ERROR_EXPANDING and the earlier list stays shown.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio470090_PlaylistManager.getStatus(screen));
        assertEquals(TITLES, titles());
    }

    @Test
    public void aStationThatFailedIsNotAskedAgain() {
        station = null;
        open();
        choose(2, "Track info");
        assertEquals("Live Station", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));
        h.latestDialog().dismiss();
        choose(2, "Track info");
        assertTrue(h.latestDialog().isShowing());
        // Only one request: the failure is remembered, and the second info dialog opens without
        // asking the station.
        assertEquals(1, stationHits);
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysWhenTheListArrivesAndNotAgainWhenTheScreenIsRecreated() {
        // Row 1 is played once the manager delivers the list.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(h.player.isPlaying());
        assertEquals("High Tone 90", h.player.getCurrentItem().title);
        menu(R.id.stop);
        controller.recreate();
        h.runServices();
        assertTrue(h.player.isStopped());
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
        open();
        clickRow(0);
        click(R.id.pause);
        h.blinkStopsAndStartsWithTheScreen(controller);
    }

    @Test
    public void theCacheStatusTaskMarksThePlayingTrackWhenTheScreenComesBack() {
        open();
        clickRow(3);
        // Leaving and returning to the screen makes the cache connect again, so the status task
        // marks REMOTE1 as PLAYING and shows the row's status view.
        controller.pause().stop();
        controller.restart().resume();
        h.runServices();
        assertEquals(CacheState.PLAYING, h.cache.getItem(REMOTE1).status);
        assertEquals(View.VISIBLE, h.row(list, 3).findViewById(R.id.row_status).getVisibility());
    }
}

package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * The jobs of the Audio470083 screen, whose list includes a podcast feed and so comes through its
 * playlist manager. The track arrays point at the stand-in server (127.0.0.1:8090); here every
 * http request is routed to an in-test server instead, so the stand-in need not run.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470083Test {
    private static final String STATION = "http://127.0.0.1:8090";
    private static final String REMOTE1 = STATION + "/tracks/remote1.mp3";
    /**
     * The episode number fills %d: episode 1 is /tracks/ep1.mp3.
     */
    private static final String EP = STATION + "/tracks/ep%d.mp3";

    /**
     * JUnit makes a new instance for each test, so each test gets its own harness.
     */
    private final ScreenHarness h = new ScreenHarness();
    /**
     * Kept so tearDown can put the process-wide selector back.
     */
    private final ProxySelector defaultProxy = ProxySelector.getDefault();
    private TestHttp http;
    /** The feed's episodes and status; its fetches are counted. */
    private volatile int episodes = 1, feedStatus = 200, feedFetches;
    private ActivityController<Audio470083> controller;
    private Audio470083 screen;

    @Before
    public void setUp() throws IOException {
        http = new TestHttp().serve("/tracks/remote1.mp3", 200, "audio/mpeg", new byte[4000])
                .serve("/7.html", 200, "text/html",
                        "<html><body>3,1,5,100,2,128,Song A, B</body></html>".getBytes(StandardCharsets.UTF_8));
        // Builds the RSS afresh for each fetch: episodes = 2 gives "Ep 1" and "Ep 2" with
        // enclosures ep1.mp3 and ep2.mp3.
        http.server.createContext("/feed.xml", exchange -> {
            feedFetches++;
            StringBuilder rss = new StringBuilder("<rss><channel><title>Pod</title>");
            for (int i = 1; i <= episodes; i++) {
                rss.append("<item><title>Ep ").append(i).append("</title><description>Episode</description>")
                        .append("<enclosure url=\"").append(String.format(EP, i)).append("\" type=\"audio/mpeg\"/></item>");
            }
            byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            // The body goes out with any status, so a 404 still carries a readable feed that the
            // manager must not use.
            exchange.sendResponseHeaders(feedStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Through an HTTP proxy at the test server's address, a request for any host reaches that
        // server.
        final Proxy toTest = new Proxy(Proxy.Type.HTTP, http.server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(toTest);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        h.close();
        // The selector is restored before the server closes.
        ProxySelector.setDefault(defaultProxy);
        http.close();
        // The manager keeps its loaded playlist in a static field, which would otherwise carry one
        // test's list into the next.
        Audio470083_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Opens the screen, lets its manager deliver the list and gives the player its tracks. */
    private void open() throws IOException {
        open(new Intent());
    }

    private void open(Intent intent) throws IOException {
        // setup() runs the screen through create, start and resume; running the services then lets
        // the manager deliver the list.
        controller = Robolectric.buildActivity(Audio470083.class, intent).setup();
        h.runServices();
        screen = controller.get();
        // After a failed expansion there is no adapter and no loaded playlist to give media to.
        if (adapter() != null) {
            h.media(Audio470083_PlaylistManager.getLoadedPlaylist(), 5000);
        }
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    private View row(int position) {
        return h.row(list(), position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses the row and chooses the entry with this title, as a user does. */
    private void choose(int position, int title) {
        h.chooseFromContextMenu(row(position), screen.getString(title));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // 50 ms of clock lets the player act on the command.
        h.idleFor(50);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheFeedIntoTheList() throws Exception {
        open();
        // Six rows: five tracks and the feed's single episode.
        assertEquals(6, adapter().getItemCount());
        assertEquals("Low Tone 83", rowTitle(0));
        assertEquals("Ep 1", rowTitle(5));
        // A first start ends with the expanded list saved, both in the status and on disk.
        assertEquals(PlaylistStatus.SAVED, Audio470083_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio470083_playlist.json").exists());
    }

    @Test
    public void aRowClickPlaysItsTrack() throws Exception {
        open();
        row(3).performClick();
        h.idleFor(50);
        assertEquals(AudioService.PlaybackState.Playing, h.player.getState());
        assertEquals(REMOTE1, h.player.getCurrentItem().uri);
        assertEquals("Remote One", text(R.id.track_title));
    }

    @Test
    public void theRowMarksFollowThePlayer() throws Exception {
        open();
        row(3).performClick();
        h.idleFor(50);
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.row_status).getVisibility());
        click(R.id.next);
        // Skipping forward moves the mark from row 3 to row 4.
        assertEquals(View.GONE, row(3).findViewById(R.id.row_status).getVisibility());
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.row_status).getVisibility());
        choose(4, R.string.audio_context_menu_stop);
        h.idleFor(50);
        assertEquals(View.GONE, row(4).findViewById(R.id.row_status).getVisibility());
    }

    @Test
    public void controlsPauseResumeSkipAndSeek() throws Exception {
        open();
        row(0).performClick();
        h.idleFor(50);
        click(R.id.pause);
        assertTrue(h.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(h.player.isPlaying());
        click(R.id.next);
        assertEquals("High Tone 83", h.player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low Tone 83", text(R.id.track_title));
        SeekBar seek = screen.findViewById(R.id.seekbar);
        assertEquals(5000, seek.getMax());
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2500, true);
        h.idle();
        // The 50 ms delta allows for the clock moving during the seek.
        assertEquals(2500, h.player.getCurrentPosition(), 50);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsSetThePlayer() throws Exception {
        open();
        row(0).performClick();
        h.idleFor(50);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, h.player.getPlaybackOrder());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), h.latestToast());
        // Two clicks of the repeat indicator reach ALL_TRACKS from the starting mode.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.player.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), h.latestToast());
    }

    @Test
    public void shareSendsTheTrackAndItsUrl() throws Exception {
        open();
        choose(3, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote One " + REMOTE1),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStationAndTheAsset() throws Exception {
        open();
        choose(2, R.string.audio_context_menu_track_info);
        Dialog info = h.latestDialog();
        // The title keeps its comma: in "3,1,5,100,2,128,Song A, B" everything after the sixth
        // field is the song, and 128 is the bitrate.
        assertEquals("Live Station\n\nSong A, B", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_bitrate, 128)));
        info.dismiss();
        choose(0, R.string.audio_context_menu_track_info);
        info = h.latestDialog();
        assertEquals("Low Tone 83", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void notificationSoundIsSetFromAnAsset() throws Exception {
        // The media provider is registered under "media", and the stream for row id 1 captures
        // what the service writes.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(h.app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), copy);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        choose(0, R.string.audio_context_menu_notification_sound);
        h.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        // The captured copy must be as long as the asset, so the whole file was copied.
        assertEquals(screen.getAssets().openFd("Audio470083/tone_low.mp3").getLength(), copy.size());
        // A live stream is refused as alarm sound with a toast.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                h.latestToast());
    }

    @Test
    public void cacheEntriesDownloadAndPlayRewindDeleteAndCancel() throws Exception {
        open();
        h.mediaOfDownload(REMOTE1, 5000);
        choose(3, R.string.audio_context_menu_download_and_play);
        h.runServices();
        h.idleFor(1000);
        assertTrue(h.cache.isInCache(REMOTE1));
        assertEquals(REMOTE1, h.player.getCurrentItem().uri);
        assertTrue(h.player.getCurrentPosition() >= 1000);
        choose(3, R.string.audio_context_menu_rewind);
        assertEquals(0, h.player.getCurrentPosition(), 50);
        choose(3, R.string.audio_context_menu_delete_download);
        h.runServices();
        assertFalse(h.cache.isInCache(REMOTE1));
        choose(4, R.string.audio_context_menu_download);
        choose(4, R.string.audio_context_menu_cancel_download);
        // Cancelling sends FileDownloader a CANCEL intent; last() skips the earlier download
        // intent.
        assertEquals("com.bravenix.indiaterlengkap.FileDownloader.action.CANCEL",
                last(FileDownloader.class).getAction());
    }

    /** The last started and not yet run intent for the service class; the others are dropped. */
    private Intent last(Class<?> service) {
        Intent found = null, next;
        // Draining the whole queue keeps only the last match.
        while ((next = shadowOf(h.app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                found = next;
            }
        }
        return found;
    }

    @Test
    public void rotationKeepsTheListThePlayerAndTheInfoDialog() throws Exception {
        open();
        row(3).performClick();
        h.idleFor(50);
        choose(3, R.string.audio_context_menu_track_info);
        h.runServices();
        controller.recreate();
        h.runServices();
        screen = controller.get();
        assertEquals(6, adapter().getItemCount());
        // One fetch after the recreate: the list is kept, not expanded again.
        assertEquals(1, feedFetches);
        assertEquals("Remote One", text(R.id.track_title));
        assertTrue(h.player.isPlaying());
        Dialog info = h.latestDialog();
        assertTrue(info.isShowing());
        assertEquals("Remote One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void refreshExpandsTheFeedAgainAndKeepsThePlayingTrack() throws Exception {
        open();
        row(3).performClick();
        h.idleFor(50);
        episodes = 2;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        h.runServices();
        // Refresh fetches the feed a second time and adds Ep 2 as row 6, yet the player keeps the
        // same playlist object and track index 3.
        assertEquals(2, feedFetches);
        assertEquals(7, adapter().getItemCount());
        assertEquals("Ep 2", rowTitle(6));
        assertSame(Audio470083_PlaylistManager.getLoadedPlaylist(), h.player.getPlaylist());
        assertEquals(3, h.player.getPlaylist().getCurrentIndex());
        assertTrue(h.player.isPlaying());
    }

    // The branches that differ from Audio470081's code: the list through the manager (a failed
    // expansion, a stale saved list, a load on coming back) and the station lookup that
    // remembers a failure.

    @Test
    public void aFailedExpansionStopsTheSpinnerAndRefreshRetries() throws Exception {
        // A 404 feed makes expansion fail: the status is ERROR_EXPANDING and no list is shown.
        feedStatus = 404;
        open();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio470083_PlaylistManager.readStatus(screen));
        assertNull(adapter());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        feedStatus = 200;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked before the services run, while the expansion is still pending and the spinner
        // shows.
        assertTrue(refresh.isActionViewExpanded());
        h.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, adapter().getItemCount());
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception {
        open();
        controller.pause().stop().destroy();
        h.runServices();
        // Two days back (2 × 86400000 = 172800000 ms), older than a day, so reopening expands the
        // feed again: a second fetch and "Ep 2".
        screen.getFileStreamPath("Audio470083_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        episodes = 2;
        open();
        assertEquals(2, feedFetches);
        assertEquals("Ep 2", rowTitle(6));
    }

    @Test
    public void aStationThatFailedIsShownWithoutAskingAgain() throws Exception {
        // Without the page the first lookup fails; a later ask shows the title without station
        // details even once the page is back, so the failure is remembered.
        http.server.removeContext("/7.html");
        open();
        choose(2, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.track_info_could_not_resolve_track_urls), h.latestToast());
        http.serve("/7.html", 200, "text/html", "<html><body>3,1,5,100,2,128,Song</body></html>".getBytes(StandardCharsets.UTF_8));
        choose(2, R.string.audio_context_menu_track_info);
        Dialog info = h.latestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live Station", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void comingBackLoadsTheSavedListAndMarksThePlayingRow() throws Exception {
        open();
        row(3).performClick();
        h.idleFor(50);
        // Stopping without destroying and coming back loads the saved list, without a fetch, and
        // marks the playing row from the cache's PLAYING state.
        controller.pause().stop();
        h.runServices();
        controller.restart().resume();
        h.runServices();
        assertEquals(1, feedFetches);
        assertEquals(6, adapter().getItemCount());
        assertEquals(CacheItem.CacheState.PLAYING, h.cache.getItem(REMOTE1).status);
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.row_status).getVisibility());
    }

    @Test
    public void aTrackAskedForAtLaunchIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        open();
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 plays row 1 at launch; after a stop and a recreate it must stay stopped.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("High Tone 83", h.player.getCurrentItem().title);
        choose(1, R.string.audio_context_menu_stop);
        h.idleFor(50);
        controller.recreate();
        h.runServices();
        assertTrue(h.player.isStopped());
    }

    @Test
    public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() throws Exception {
        open();
        row(0).performClick();
        h.idleFor(50);
        click(R.id.pause);
        h.blinkStopsAndStartsWithTheScreen(controller);
    }

    @Test
    public void aRotationDuringAnAssetLookupKeepsTheScreenAndTheLookupCanBeAskedAgain() throws Exception {
        open();
        // Tasks are held during the recreate, then run inline, so the lookup asked for again
        // afterwards must still open its dialog.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        h.runServices();
        screen = controller.get();
        choose(0, R.string.audio_context_menu_track_info);
        h.runServices();
        assertEquals("Low Tone 83", ((TextView) h.latestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}

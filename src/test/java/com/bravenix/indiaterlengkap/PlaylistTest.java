/*
 * Unit tests of Playlist and its nested builder and loader under Robolectric. Playlists come
 * either from playlist(size) or from a PlaylistBuilder given parallel string arrays, and feeds are
 * served by TestHttp. The tests cover building from a screen's resources, podcast-feed expansion
 * with its failure and cancel, saving and loading through PlaylistLoader, next and previous at the
 * ends under each repeat mode, and shuffle.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.bravenix.indiaterlengkap.Playlist.AdvanceReason;
import com.bravenix.indiaterlengkap.Playlist.PlaybackOrder;
import com.bravenix.indiaterlengkap.Playlist.PlaylistBuilder;
import com.bravenix.indiaterlengkap.Playlist.PlaylistLoader;
import com.bravenix.indiaterlengkap.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes n asset tracks t0.mp3, t1.mp3 and so on. The file names are passed three times, so
     * each track's title and description equal its file name.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        return new PlaylistBuilder("id", "name").addTracks(files, files, files, types).build();
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }

    @Test
    public void screenBuildsOneTrackPerArrayEntryInOrder() {
        // Array i is returned for resource id i + 1, one column per track: an asset, a feed URL
        // typed "Podcast", and a live stream.
        final String[][] arrays = {{"a.mp3", "http://h/feed.xml", "http://h/live"},
                {"A", "", "Live"}, {"a", "", "l"}, {"asset", "Podcast", "stream"}};
        Resources base = context.getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        // The builder reads its arrays through this context, so it sees the replaced resources.
        Context screen = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        PlaylistBuilder builder = new PlaylistBuilder(screen);
        builder.path = "Audio470081/playlist";
        Playlist playlist = builder.addTracks(screen, 1, 2, 3, 4).build();

        // Built from a context, the feed URL stays as an entry of its own rather than being
        // fetched.
        assertEquals(Arrays.asList("a.mp3", "http://h/feed.xml", "http://h/live"), uris(playlist));
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).trackType.isLiveStream());
        assertEquals("Audio470081", playlist.folder);
        // isExpandable with ids 4 and 1 is true for these arrays.
        assertTrue(Playlist.isExpandable(screen, 4, 1));
    }

    @Test
    public void expansionFetchesFeedsAndKeepsTheOtherEntries() throws Exception {
        // The middle item has no enclosure, and the expected list shows it is skipped.
        String rss = "<?xml version=\"1.0\"?><rss><channel><title>C</title>"
                + "<item><title>Ep 1</title><description>One</description>"
                + "<enclosure url=\"http://h/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Ep 2</title><enclosure url=\"http://h/ep2.mp3\"/></item>"
                + "</channel></rss>";
        try (TestHttp http = new TestHttp().serve("/feed.xml", 200, "application/rss+xml",
                rss.getBytes(StandardCharsets.UTF_8))) {
            PlaylistBuilder builder = new PlaylistBuilder("id", "name");
            Playlist playlist = builder.addTracks(
                    new String[] {"a.mp3", http.url("/feed.xml")},
                    new String[] {"A", ""}, new String[] {"", ""},
                    new String[] {"asset", "podcast"}).build();

            // The asset stays, and the feed becomes its two enclosure URLs in feed order.
            assertEquals(Arrays.asList("a.mp3", "http://h/ep1.mp3", "http://h/ep2.mp3"),
                    uris(playlist));
            AudioItem episode = playlist.getItem(1);
            // Title and description come from the item's own elements.
            assertEquals("Ep 1", episode.title);
            assertEquals("One", episode.description);
            assertTrue(episode.isDownloadable());
            // Once build returns, the builder is neither running nor pending.
            assertFalse(builder.isRunning() || builder.isPending());
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedFailsTheBuild() throws Exception {
        // Nothing is served at /feed.xml, so fetching the feed fails.
        try (TestHttp http = new TestHttp().serve("/other", 200, "text/plain", new byte[0])) {
            String[] files = {"a.mp3", http.url("/feed.xml")}, texts = {"", ""};
            String[] types = {"asset", "podcast"};
            PlaylistBuilder builder = new PlaylistBuilder("id", "name");
            // A failed feed makes build return null without marking the builder cancelled.
            assertNull(builder.addTracks(files, texts, texts, types).build());
            assertFalse(builder.isCancelled());

            PlaylistBuilder cancelled = new PlaylistBuilder("id", "name");
            cancelled.cancel();
            // Cancelled before build, the builder returns null even though no entry is a podcast.
            assertNull(cancelled.addTracks(files, texts, texts, new String[] {"asset", "url"})
                    .build());
            assertTrue(cancelled.isCancelled());
        }
    }

    @Test
    public void aSavedPlaylistLoadsBack() throws Exception {
        PlaylistLoader missing = new PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and leaves the loader marked as failed.
            missing.load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
        Playlist saved = playlist(3);
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.playbackOrder = PlaybackOrder.SHUFFLE;
        saved.setCurrentIndex(2);
        saved.getItem(1).artist = "Artist";
        // Saved with non-default repeat mode, order, current index and one artist, so the load can
        // show each is kept.
        new PlaylistLoader(saved).save(context, "Audio470081_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "Audio470081_playlist.json");
        assertFalse(loader.isRunning() || loader.hasFailed() || loader.isCancelled());
        // The loader records the file's modification time, which is above 0 for a file just
        // written.
        assertTrue(loader.lastModified > 0);
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.matches(saved) && loaded.isSamePlaylist(saved));
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(PlaybackOrder.SHUFFLE, loaded.playbackOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Artist", loaded.getItem(1).artist);
    }

    @Test
    public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode() {
        Playlist playlist = playlist(2);
        // On a new two-track list, a manual next lands on index 0 and previous there stays at 0.
        // The first COMPLETED next moves to 1, and the second returns false and stays at 1 under
        // the default repeat mode.
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertFalse(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same track when it completes, but a manual next still moves on,
        // wrapping from 1 to 0.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 1, and a completed next from 1 goes
        // back to 0.
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndNextFollowsThePlayOrder() {
        Playlist playlist = playlist(20);
        Playlist other = playlist(20);
        playlist.playbackOrder = PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        // Shuffling leaves the items as getItem lists them and changes only the play order.
        assertEquals(uris(other), uris(playlist));
        assertFalse(playlist.hasSameOrder(other));

        List<String> played = new ArrayList<>();
        // The loop ends when next returns false, after 20 distinct tracks. A shuffle matching the
        // listed order has a 1 in 20! (about 2.4e18) chance, so the inequality checks hold in
        // practice.
        while (playlist.next(AdvanceReason.COMPLETED)) {
            played.add(playlist.getCurrentItem().uri);
        }
        assertEquals(20, played.size());
        assertEquals(20, new java.util.HashSet<>(played).size());
        assertFalse(played.equals(uris(other)));
    }
}

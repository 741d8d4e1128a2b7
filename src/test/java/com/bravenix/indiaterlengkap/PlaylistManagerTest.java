/*
 * Each test registers a local-broadcast collector for one manager's actions, hands a playlist to
 * that manager's static setter and calls onHandleIntent directly. It then reads the delivered
 * broadcast names, the static current playlist and the status the manager records. setUp starts a
 * TestHttp server with a one-episode RSS feed and wraps the app resources so that string-array ids
 * 1 to 4 return fixed arrays, the second file being that feed's URL. Every manager is an anonymous
 * subclass returning those resources, and tearDown closes the server.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravenix.indiaterlengkap.Playlist.PlaylistBuilder;
import com.bravenix.indiaterlengkap.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The four playlist managers driven as their screens drive them: a template handed over through
 * the static setter, intents with the screens' extras, and the answers read from broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.bravenix.indiaterlengkap.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000). It is LOAD's maximum age, and a file is
     * backdated past it.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen. broadcasts() idles the main looper before
     * reading it.
     */
    private final List<Intent> received = new ArrayList<>();
    private TestHttp http;
    /**
     * URL path for array 1's feed entry. It is read each time the arrays are asked for, so a test
     * can point it at an unserved path before building the manager.
     */
    private String feed = "/feed.xml";
    /** The screen's four track arrays, ids 1 to 4: an asset and a podcast feed. */
    private Resources res;

    @Before
    public void setUp() throws IOException {
        String rss = "<rss><channel><item><title>Ep 1</title>"
                + "<enclosure url=\"http://h/ep1.mp3\"/></item></channel></rss>";
        http = new TestHttp().serve("/feed.xml", 200, "application/rss+xml",
                rss.getBytes(StandardCharsets.UTF_8));
        Resources base = app.getResources();
        res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // All four arrays are built on every call and picked by id - 1, so http.url(feed)
                // follows the current feed value. An id outside 1 to 4 throws
                // ArrayIndexOutOfBoundsException.
                return new String[][] {{"a.mp3", http.url(feed)}, {"A", ""}, {"", ""},
                        {"asset", "podcast"}}[id - 1];
            }
        };
    }

    @After
    public void tearDown() {
        http.close();
    }

    @Test
    public void audio470081ExpandsSavesAndLoads() {
        Audio470081_PlaylistManager manager = p81();
        roundTrip("Audio470081", manager::onHandleIntent,
                Audio470081_PlaylistManager::setCurrentPlaylist,
                Audio470081_PlaylistManager::getCurrentPlaylist,
                () -> Audio470081_PlaylistManager.readStatus(app));
    }

    @Test
    public void audio470083ExpandsSavesAndLoads() {
        Audio470083_PlaylistManager manager = create(new Audio470083_PlaylistManager() {
            @Override
            public Resources getResources() {
                return res;
            }
        });
        // Audio470083 names its accessors setLoadedPlaylist and getLoadedPlaylist. The round trip
        // is otherwise the same.
        roundTrip("Audio470083", manager::onHandleIntent,
                Audio470083_PlaylistManager::setLoadedPlaylist,
                Audio470083_PlaylistManager::getLoadedPlaylist,
                () -> Audio470083_PlaylistManager.readStatus(app));
    }

    @Test
    public void audio470085ExpandsSavesAndLoads() {
        Audio470085_PlaylistManager manager = create(new Audio470085_PlaylistManager() {
            @Override
            public Resources getResources() {
                return res;
            }
        });
        roundTrip("Audio470085", manager::onHandleIntent,
                Audio470085_PlaylistManager::setCurrentPlaylist,
                Audio470085_PlaylistManager::getCurrentPlaylist,
                () -> Audio470085_PlaylistManager.readStatus(app));
    }

    @Test
    public void audio470090ExpandsSavesAndLoads() {
        Audio470090_PlaylistManager manager = create(new Audio470090_PlaylistManager() {
            @Override
            public Resources getResources() {
                return res;
            }
        });
        roundTrip("Audio470090", manager::onHandleIntent,
                Audio470090_PlaylistManager::setCurrentPlaylist,
                Audio470090_PlaylistManager::getCurrentPlaylist,
                () -> Audio470090_PlaylistManager.getStatus(app));
    }

    @Test
    public void aStaleOrMissingFileIsNotLoadedUnlessTheAgeIsUnchecked() {
        Audio470081_PlaylistManager manager = p81();
        String file = "Audio470081_playlist.json";
        listen("Audio470081");
        Audio470081_PlaylistManager.setCurrentPlaylist(template("Audio470081"));
        manager.onHandleIntent(intent("Audio470081", "SAVE", file));
        // Backdated to a day and a minute old, one minute past the one-day limit that load() puts
        // on the intent.
        app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - DAY - 60000);

        // The stale file gives NOT_LOADED with STALE and a missing name gives NOT_LOADED with
        // NOT_FOUND. The intent from createLoadIntent loads the same stale file, so it puts no age
        // check on the load.
        manager.onHandleIntent(load("Audio470081", file));
        manager.onHandleIntent(load("Audio470081", "missing.json"));
        manager.onHandleIntent(Audio470081_PlaylistManager.createLoadIntent(app, file));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_LOADED"), broadcasts());
        // Index 0 is the SAVED broadcast, so the two refusals sit at 1 and 2.
        assertEquals("STALE", received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", received.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFeedThatFailsEndsTheExpansionInError() {
        // Set before any array is read, so the feed entry points at /gone.xml, which the server
        // does not serve.
        feed = "/gone.xml";
        Audio470081_PlaylistManager manager = p81();
        listen("Audio470081");
        Playlist template = template("Audio470081");
        Audio470081_PlaylistManager.setCurrentPlaylist(template);

        manager.onHandleIntent(expand("Audio470081", "Audio470081_playlist.json"));

        // A failed feed gives a single ERROR with ERROR_EXPANDING and no EXPANDED or SAVED.
        // Loading is over, the template stays current as the same object, and no file is written.
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio470081_PlaylistManager.readStatus(app));
        assertFalse(Audio470081_PlaylistManager.isLoading(app));
        assertSame(template, Audio470081_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath("Audio470081_playlist.json").exists());
    }

    /**
     * EXPAND (saving after it), then SAVE of the screen's playlist, then LOAD within a day, as a
     * screen does on its first start, on a change and on its next start.
     */
    private void roundTrip(String name, Consumer<Intent> worker, Consumer<Playlist> setter,
            Supplier<Playlist> current, Supplier<PlaylistStatus> status) {
        String file = name + "_playlist.json";
        listen(name);
        Playlist template = template(name);
        setter.accept(template);
        worker.accept(expand(name, file));
        // With SAVE_AFTER_EXPANDING set, one EXPAND yields two broadcasts in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist expanded = current.get();
        // The expansion keeps the template's path, so its folder and its identity.
        assertTrue(expanded.isSamePlaylist(template));
        assertEquals(name, expanded.folder);
        // The asset stays first and the feed entry is replaced by its one episode, giving two
        // items.
        assertEquals("a.mp3", expanded.getItem(0).uri);
        assertEquals("http://h/ep1.mp3", expanded.getItem(1).uri);
        assertEquals(2, expanded.size());
        assertEquals(RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(PlaylistStatus.SAVED, status.get());

        // Cleared so the indexes of the next broadcasts start at 0.
        received.clear();
        // Index 1 is set so that SAVE and LOAD can be seen to keep it.
        expanded.setCurrentIndex(1);
        setter.accept(expanded);
        worker.accept(intent(name, "SAVE", file));
        // The current playlist is cleared, so whatever is current after LOAD can only have come
        // from the file.
        setter.accept(null);
        worker.accept(load(name, file));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        // Index 1 is the LOADED broadcast, which carries the expanded playlist's id.
        assertEquals(expanded.id, received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current.get();
        assertTrue(loaded.matches(expanded));
        assertEquals(1, loaded.getCurrentIndex());
        // A file loaded within its one-day age gives the FRESH status.
        assertEquals(PlaylistStatus.FRESH, status.get());
    }

    private Audio470081_PlaylistManager p81() {
        return create(new Audio470081_PlaylistManager() {
            @Override
            public Resources getResources() {
                return res;
            }
        });
    }

    private static <S extends Service> S create(S service) {
        // A ServiceController with a null intent runs onCreate on this exact instance, so the
        // overridden getResources is the one in use.
        return ServiceController.of(service, null).create().get();
    }

    /** The trackless playlist a screen hands over before EXPAND. */
    private Playlist template(String name) {
        PlaylistBuilder builder = new PlaylistBuilder(app);
        // The folder comes from this path: "Audio470081/playlist" gives folder Audio470081, as
        // roundTrip checks.
        builder.path = name + "/playlist";
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        builder.id = "com.bravenix.indiaterlengkap." + name;
        return builder.build();
    }

    private static Intent intent(String name, String action, String file) {
        // Actions are named "com.bravenix.indiaterlengkap.<name>.PlaylistManager.action.<ACTION>".
        // Every request carries the file name.
        return new Intent("com.bravenix.indiaterlengkap." + name + ".PlaylistManager.action."
                + action).putExtra(EXTRA + "FILENAME", file);
    }

    private static Intent expand(String name, String file) {
        // Resource ids 1 to 4 are the files, titles, descriptions and types that the wrapped
        // resources return.
        return intent(name, "EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Intent load(String name, String file) {
        return intent(name, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private void listen(String name) {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.bravenix.indiaterlengkap." + name + ".PlaylistManager.broadcast."
                    + broadcast);
        }
        // Needed so broadcasts carrying CATEGORY_DEFAULT match, since a filter rejects categories
        // it lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The broadcasts delivered so far, by the name after "broadcast.". */
    private List<String> broadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // The + 10 skips the ten characters of "broadcast.", so "...broadcast.PLAYLIST_SAVED"
            // gives "PLAYLIST_SAVED".
            names.add(intent.getAction().substring(intent.getAction().indexOf("broadcast.") + 10));
        }
        return names;
    }
}

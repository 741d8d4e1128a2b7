/*
 * Checks the playlist adapter against the audio cache. A real RecyclerView in an activity shows
 * the playlist built from the Audio470081 resource arrays, and each row's click, status view and
 * long-press menu are read back. The cache map is registered statically under
 * AudioService.CACHE_FILE for the adapter to find, and dropCacheMap removes it after each test so
 * it cannot carry over. A STATUS_CHANGE local broadcast after the map changes is followed by the
 * rows showing the new state.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.bravenix.indiaterlengkap.CacheItem.CacheState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Cache keys that the test gives a state: REMOTE1 is persisted from the start and REMOTE2 is
     * later set to downloading.
     */
    private static final String REMOTE1 = "http://127.0.0.1:8090/tracks/remote1.mp3";
    private static final String REMOTE2 = "http://127.0.0.1:8090/tracks/remote2.mp3";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView list = new RecyclerView(activity);

    @After
    public void dropCacheMap() {
        AudioCacheService.registerMap(AudioService.CACHE_FILE, null);
    }

    private RecyclerView.ViewHolder row(int position) {
        // The list is measured and laid out at 480x2000 before every lookup, so rows exist for the
        // positions read and reflect any data change. findViewHolderForAdapterPosition returns
        // null for a position with no laid-out row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The groups of the menu a long-press on the row builds. */
    private TreeSet<Integer> menuGroups(int position) throws Exception {
        // ContextMenu is only an interface, so the platform's internal menu class is created by
        // reflection. createContextMenu then lets the row's listener fill it, as a long-press
        // would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(activity);
        row(position).itemView.createContextMenu(menu);
        TreeSet<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every item must carry the row position as its id. A sorted set of group ids makes
            // the comparison ignore item order and repeats.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsFollowTheCacheAndLongPressAddsTheCacheEntries() throws Exception {
        // Map built with a null argument. REMOTE1 is marked persisted before the adapter exists,
        // so the first layout already sees it.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPersisted(REMOTE1, true);
        AudioCacheService.registerMap(AudioService.CACHE_FILE, map);
        Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(activity,
                R.array.Audio470081_track_files, R.array.Audio470081_track_titles,
                R.array.Audio470081_track_descriptions, R.array.Audio470081_track_types).build();
        playlist.currentIndex = 0;
        final List<Integer> clicks = new ArrayList<>();
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // The click listener records positions. The menu callback adds one item in group 6, which
        // is why 6 appears in every expected set next to the groups the adapter adds itself.
        list.setAdapter(new PlaylistAdapter(activity, clicks::add,
                (menu, position) -> menu.add(6, position, 0, "info"), playlist,
                R.layout.audio_list_row_audio470081));

        row(1).itemView.performClick();
        // Clicking row 1 delivers position 1, exactly once.
        assertEquals(Arrays.asList(1), clicks);
        // Before any cache change, row 3 shows its status view and row 4 hides it.
        assertEquals(View.VISIBLE, row(3).itemView.findViewById(R.id.row_status).getVisibility());
        assertEquals(View.GONE, row(4).itemView.findViewById(R.id.row_status).getVisibility());

        // The expected groups differ per row with each row's track and cache state. Only 6 comes
        // from this test.
        assertEquals(new TreeSet<>(Arrays.asList(6, 14, 16, 17)), menuGroups(0));
        assertEquals(new TreeSet<>(Arrays.asList(6, 14, 15, 18, 19)), menuGroups(3));
        assertEquals(new TreeSet<>(Arrays.asList(6, 11, 12, 14, 18)), menuGroups(4));

        // REMOTE2 is marked downloading, then the status-change broadcast is sent and delivered by
        // idling the main looper. After that, row 4 shows its status view and its menu has 13 in
        // place of 11 and 12.
        map.setStatus(REMOTE2, CacheState.DOWNLOADING);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.bravenix.indiaterlengkap.AudioCache.broadcast.STATUS_CHANGE")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(4).itemView.findViewById(R.id.row_status).getVisibility());
        assertEquals(new TreeSet<>(Arrays.asList(6, 13, 14, 18)), menuGroups(4));
    }
}

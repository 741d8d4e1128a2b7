/*
 * Robolectric tests for the screens' shared base activity, the layouts, menu and track arrays the
 * screens use, and two small utilities. Each screen test builds the Screen subclass through start,
 * which sets the static parent list first and then drains the main looper. The assertions then
 * read the toolbar, the recorded hook calls and the package manager. The resource test inflates
 * each layout and checks that the four parallel track arrays of each screen line up with the
 * bundled assets.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens' base class, the utilities and the resources the screens use. */
@RunWith(RobolectricTestRunner.class)
public class UiBaseTest {

    /** A screen with the real layout whose parent class names the test picks. */
    public static class Screen extends AndromoActivity {
        /**
         * Static because Robolectric constructs the activity itself, so start must set it before
         * each build; every start overwrites it.
         */
        static String[] parents;
        /**
         * Hook calls in the order the base class made them, read by the first test.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio470081_activity_title);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            calls.add("swatch " + swatchColor + "," + textColor);
        }

        @Override
        public void onDelayedAdLoad() {
            calls.add("ad");
        }
    }

    /**
     * setup drives the activity to resumed, and idling the main looper runs anything it queued so
     * calls is complete before asserting.
     */
    private static Screen start(String... parents) {
        Screen.parents = parents;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * True when the up arrow is shown, read from the DISPLAY_HOME_AS_UP bit of the action bar's
     * display options.
     */
    private static boolean showsUp(Screen screen) {
        ActionBar bar = screen.getSupportActionBar();
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void baseSetsContentTitleAndUpOnlyForAResolvingParent() {
        // No activity is registered under this name, so it cannot resolve and no up arrow is
        // expected.
        Screen alone = start("com.bravenix.indiaterlengkap.Missing");
        assertNotNull(alone.findViewById(R.id.recycler));
        assertEquals(alone.getString(R.string.Audio470081_activity_title), alone.getSupportActionBar().getTitle());
        // The base is expected to report -1 for both swatch colours, then make the ad call, in
        // that order.
        assertEquals(Arrays.asList("swatch -1,-1", "ad"), alone.calls);
        assertFalse(showsUp(alone));

        // Registering the activity makes this name resolve, while the unregistered name stays
        // ahead of it in the list, so the base must skip an entry that does not resolve.
        ActivityInfo info = new ActivityInfo();
        info.packageName = alone.getPackageName();
        info.name = "com.bravenix.indiaterlengkap.Parent";
        shadowOf(alone.getPackageManager()).addOrUpdateActivity(info);
        Screen child = start("com.bravenix.indiaterlengkap.Missing", info.name);
        assertTrue(showsUp(child));
        // Choosing home must start the resolved parent and finish this screen.
        child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(new ComponentName(child, info.name), up.getComponent());
        assertTrue(child.isFinishing());
    }

    @Test
    public void layoutsMenuAndTrackArraysAreUsable() throws Exception {
        Screen screen = start();
        LayoutInflater inflater = LayoutInflater.from(screen);
        FrameLayout parent = new FrameLayout(screen);
        int[] layouts = {R.layout.audio_main, R.layout.music_controls, R.layout.audio_track_info,
                R.layout.refresh_action_view, R.layout.audio_list_row_audio470081,
                R.layout.audio_list_row_audio470083, R.layout.audio_list_row_audio470085,
                R.layout.audio_list_row_audio470090};
        for (int layout : layouts) {
            View view = inflater.inflate(layout, parent, false);
            // Any row that has a title view must accept long clicks.
            if (view.findViewById(R.id.row_title) != null) {
                assertTrue(view.isLongClickable());
            }
        }
        assertEquals(R.id.music_controls, inflater.inflate(R.layout.music_controls, parent, false).getId());

        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        assertTrue(((MenuItemImpl) menu.findItem(R.id.refresh)).hasCollapsibleActionView());
        assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));

        Resources res = screen.getResources();
        // The class list of activity 000 is expected to be empty.
        assertArrayEquals(new String[0], res.getStringArray(R.array.activity_000_classes));
        int[][] screens = {
            {R.array.Audio470081_track_files, R.array.Audio470081_track_titles, R.array.Audio470081_track_descriptions, R.array.Audio470081_track_types},
            {R.array.Audio470083_track_files, R.array.Audio470083_track_titles, R.array.Audio470083_track_descriptions, R.array.Audio470083_track_types},
            {R.array.Audio470085_track_files, R.array.Audio470085_track_titles, R.array.Audio470085_track_descriptions, R.array.Audio470085_track_types},
            {R.array.Audio470090_track_files, R.array.Audio470090_track_titles, R.array.Audio470090_track_descriptions, R.array.Audio470090_track_types}};
        String[] folders = {"Audio470081", "Audio470083", "Audio470085", "Audio470090"};
        int podcasts = 0;
        // Each screen's files, titles, descriptions and types arrays are read as parallel columns,
        // so all four must have the same length.
        for (int s = 0; s < screens.length; s++) {
            String[] files = res.getStringArray(screens[s][0]);
            String[] types = res.getStringArray(screens[s][3]);
            assertEquals(files.length, res.getStringArray(screens[s][1]).length);
            assertEquals(files.length, res.getStringArray(screens[s][2]).length);
            assertEquals(files.length, types.length);
            for (int i = 0; i < files.length; i++) {
                assertTrue(types[i], Arrays.asList("asset", "url", "stream", "podcast").contains(types[i]));
                if (types[i].equals("asset")) {
                    // openFd fails when the asset is missing and also when it is stored
                    // compressed, so every asset track must be bundled uncompressed in its
                    // screen's folder.
                    screen.getAssets().openFd(folders[s] + "/" + files[i]).close();
                }
                if (types[i].equals("podcast")) {
                    podcasts++;
                }
            }
        }
        // Counted over all four screens together, not per screen.
        assertEquals(2, podcasts);
    }

    @Test
    public void timeFormatterShowsHoursOnlyFromOneHourAndClampsNegatives() {
        // 3599999 ms is 59 min 59.999 s, which is cut to 59:59 and not rounded. 3605000 ms reaches
        // one hour, which adds the hour field: 1:00:05.
        assertEquals("0:00", TimeFormatter.format(-5000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    public void blinkTimerTicksOncePerIntervalWhenStartedTwice() {
        // A one-element array lets the lambda change the count.
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // A second start must not schedule a second callback; doubled scheduling would give four
        // ticks in this second.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        // After stop, another second of idling must add no ticks.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }
}

package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test harness shared by the four screens' tests: the real AudioService and AudioCacheService,
 * bound the way the screens bind them; MediaPlayer media info for a playlist's sources; started
 * services run through their own code; AsyncTasks run in place; the latest toast and dialog.
 */
final class ScreenHarness implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> playerController = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    final AudioService player = playerController.get();
    final AudioCacheService cache = cacheController.get();
    private final Map<String, ServiceController<? extends IntentService>> workers = new HashMap<>();
    private final List<Looper> stopping = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;

    ScreenHarness() {
        // A bind to the cache service gets its binder; any other bind (the player's START or
        // PLAY intents) gets the player's.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        // Asset sources are keyed by their offset in the packaged assets (see media).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device's shared storage is there (the cache folder, ringtones).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Builds the screen through setup (create, start, resume, visible) and runs what it started. */
    <A extends Activity> ActivityController<A> start(Class<A> screen, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        runServices();
        return controller;
    }

    /**
     * Gives MediaPlayer media info for every track of the playlist, as a device's decoder would:
     * an asset by its file descriptor (under the playlist's folder), anything else by its uri.
     */
    void media(Playlist playlist, int durationMs) throws IOException {
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item.isAsset()) {
                String name = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
                    media(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), durationMs);
                }
            } else {
                media(DataSource.toDataSource(item.uri), durationMs);
            }
        }
    }

    /** Gives media info for one source (a URL or a file path); it prepares at the next idle. */
    void media(DataSource source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Gives media info for the file that a download of url lands in (the player plays it). */
    void mediaOfDownload(String url, int durationMs) {
        AudioCacheMap map = AudioCacheMap.EMPTY;
        media(DataSource.toDataSource(map.getFilePath(map.createFileName(url))), durationMs);
    }

    /**
     * Runs the services started so far, and those they start, through their own code, one at a
     * time and each waited for, until all are done; the main looper is idled after each. A worker
     * that was handed an intent with {@link #deliver} and still runs is waited for too.
     */
    void runServices() {
        idle();
        while (true) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
            boolean finished = awaitWorkers();
            idle();
            if (intent == null && !finished) {
                return;
            }
        }
    }

    /**
     * Waits until each IntentService is idle; one that stopped itself is destroyed, as on a device.
     * A worker stopped while it ran is waited for until its thread ends.
     */
    private boolean awaitWorkers() {
        boolean finished = !stopping.isEmpty();
        for (Looper looper : stopping) {
            join(looper);
        }
        stopping.clear();
        for (String name : new ArrayList<>(workers.keySet())) {
            IntentService service = workers.get(name).get();
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                workers.remove(name).destroy();
                join(looper);
                finished = true;
            }
        }
        return finished;
    }

    private static void join(Looper looper) {
        try {
            looper.getThread().join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands one started intent to its service without waiting: the player and the cache service
     * get the command; an IntentService (managers, downloader, cache workers, ringtone setter),
     * one instance per class as on a device, gets it through onStartCommand and handles it on its
     * own worker thread, whose looper is returned (null for the others). Robolectric also lists
     * bind intents as started; the cache service's (no action) gets no command.
     */
    Looper deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            player.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            if (intent.getAction() != null) {
                cache.onStartCommand(intent, 0, ++startId);
            }
        } else {
            ServiceController<? extends IntentService> worker = workers.get(name);
            if (worker == null) {
                try {
                    worker = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                workers.put(name, worker);
            }
            ReflectionHelpers.setField(shadowOf(worker.get()), "selfStopped", false);
            worker.withIntent(intent).startCommand(0, ++startId);
            Looper looper = ReflectionHelpers.getField(worker.get(), "mServiceLooper");
            if (shadowOf(worker.get()).isStoppedBySelf()) {
                // It stopped itself on the command (a cancel): it ends now; its running intent
                // finishes, its queued ones are dropped.
                workers.remove(name).destroy();
                stopping.add(looper);
            }
            return looper;
        }
        return null;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run (players play, timers tick), then runs what that started. */
    void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    /** The row view of a list position, scrolled into view. */
    View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the view (a list row) and chooses the context-menu entry with this title. */
    void chooseFromContextMenu(View row, String title) {
        row.performLongClick();
        idle();
        ListView entries = ((AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(String.valueOf(entries.getItemAtPosition(i)))) {
                entries.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + title);
    }

    /**
     * Turns shuffle on and repeat to one track with the screen's indicator buttons, each toasting,
     * then repeat to all tracks with its options menu; the player follows each step.
     */
    void shuffleOnAndRepeatAll(Activity screen) {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        runServices();
        assertEquals("Shuffle is on", latestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player.getPlaybackOrder());
        screen.findViewById(R.id.indicator_repeat).performClick();
        runServices();
        assertEquals("Repeating the current song", latestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        runServices();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    /**
     * Stops the screen, paused on one of its tracks: its current time no longer blinks; once the
     * screen is back, it blinks again.
     */
    void blinkStopsAndStartsWithTheScreen(ActivityController<?> screen) {
        View time = screen.get().findViewById(R.id.time_current);
        screen.pause().stop();
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.restart().resume();
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    /** Sets whether the app may write system settings (the mode of that app op). */
    void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Goes through the permission steps a sound setting asks for, from the screen's explaining
     * dialog: OK opens the system's write-settings page, which comes back allowed; then the
     * storage permission is asked for and granted, and what that started runs.
     */
    void passSoundPermissionSteps(Activity screen) {
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {0});
        runServices();
    }

    /**
     * Chooses Download on the row, whose body is held back (TestHttp#serveHeldBack); once it is
     * sending, chooses Cancel download, releases the body and runs what is left.
     */
    void downloadThenCancel(RecyclerView list, int position, CountDownLatch sending, CountDownLatch release)
            throws InterruptedException {
        chooseFromContextMenu(row(list, position), "Download");
        deliver(shadowOf(app).getNextStartedService());
        assertTrue(sending.await(5, TimeUnit.SECONDS));
        idle();
        chooseFromContextMenu(row(list, position), "Cancel download");
        deliver(shadowOf(app).getNextStartedService());
        release.countDown();
        runServices();
    }

    String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the screens it started, stops the services and forgets the process-wide cache maps. */
    @Override
    public void close() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends IntentService> worker : workers.values()) {
            worker.destroy();
        }
        awaitWorkers();
        playerController.destroy();
        cacheController.destroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }
}

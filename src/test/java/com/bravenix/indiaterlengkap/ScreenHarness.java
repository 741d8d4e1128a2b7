package com.bravenix.indiaterlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;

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
    }

    /** Builds the screen through setup (create, start, resume, visible) and runs what it started. */
    <A extends Activity> ActivityController<A> start(Class<A> screen, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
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

    /**
     * Runs the services started so far, and those they start, through their own code: the player
     * and the cache service get the command, an IntentService (managers, downloader, cache
     * workers, ringtone setter) handles it in place. The main looper is idled after each.
     * Robolectric also lists bind intents here; the cache service's (no action) gets no command.
     */
    void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (!name.equals(AudioCacheService.class.getName())) {
                handle(intent);
            }
            idle();
        }
    }

    private void handle(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run (players play, timers tick), then runs what that started. */
    void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Stops both services and forgets the process-wide cache maps. */
    @Override
    public void close() {
        playerController.destroy();
        cacheController.destroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }
}

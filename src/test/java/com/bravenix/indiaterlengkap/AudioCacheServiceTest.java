/*
 * Tests drive AudioCacheService end to end under Robolectric. Each test starts the service with
 * start(), issues requests or start commands, and then calls run(). run() takes the next queued
 * service intent, executes it synchronously in the matching worker (downloader, saver or loader),
 * and drains the main looper so that local broadcasts arrive. The receiver registered in listen()
 * records every cache broadcast in order, and actions() reduces each one to its short name.
 * TestHttp serves fixed or held-back responses. stop() destroys every started service and restores
 * CachePrefs.cacheEnabled, which one test switches off.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravenix.indiaterlengkap.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix prepended to every action, extra and broadcast name the tests build.
     */
    private static final String P = "com.bravenix.indiaterlengkap.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the controller of every service start() created, so that stop() can destroy each of
     * them even when an assertion failed midway.
     */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // Broadcasts that carry the default category match only a filter that also lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Any AsyncTask the code under test starts runs its background step inline on the calling
        // thread, so idling the main looper is enough to see its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : started)
            service.destroy();
        // The flag is static and outlives the test, so it is put back for the tests that follow.
        CachePrefs.cacheEnabled = true;
    }

    private AudioCacheService start() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        started.add(controller);
        return controller.get();
    }

    /** Runs the next started service intent through its worker, then delivers the broadcasts. */
    private Intent run() {
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        // Dispatches on the target class name; anything that is neither the downloader nor the
        // saver is treated as a loader intent.
        if (name.equals(FileDownloader.class.getName()))
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        else if (name.equals(AudioCacheSaver.class.getName()))
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        else
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper delivers the local broadcasts the worker posted, and runs any
        // follow-up work the service schedules there.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : broadcasts)
            actions.add(i.getAction().substring((P + "AudioCache.broadcast.").length()));
        return actions;
    }

    private PendingIntent play() {
        // Firing this intent shows up as the next started service with action "test.PLAY", which
        // lets tests detect autoplay.
        return PendingIntent.getService(app, 0, new Intent("test.PLAY", null, app, AudioCacheService.class), 0);
    }

    /** A service that has downloaded the URL into its cache. */
    private AudioCacheService cached(String url) {
        AudioCacheService service = start();
        service.requestDownload(url);
        run();
        return service;
    }

    @Test
    public void downloadIntentDownloadsSavesTheIndexAndAutoplays() throws Exception {
        try (TestHttp http = new TestHttp().serve("/a.mp3", 200, "audio/mpeg", new byte[5000])) {
            String url = http.url("/a.mp3");
            AudioCacheService service = start();
            // Loads the index file first, so the later save has a selected cache to write to.
            service.selectCache("download.dat");
            run();
            service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                    .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                    .putExtra(P + "extra.AUTOPLAY_INTENT", play()), 0, 1);
            // The foreground notification is already titled "downloading" before the queued
            // download has run.
            assertEquals(app.getString(R.string.status_downloading), shadowOf(shadowOf(service)
                    .getLastForegroundNotification()).getContentTitle());
            // Runs the download; the autoplay intent it fires is then taken off the queue before
            // the next worker runs.
            run();
            assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
            // Runs the next queued worker, which lets the SAVED broadcast and the index read back
            // at the end be checked.
            run();
            assertTrue(service.isInCache(url));
            assertEquals(5000, new File(service.getFilePath(url)).length());
            assertTrue(shadowOf(service).isForegroundStopped());
            List<String> statuses = new ArrayList<>();
            for (Intent i : broadcasts)
                if (i.getAction().endsWith("STATUS_CHANGE"))
                    statuses.add(i.getStringExtra(P + "extra.STATUS"));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
            assertTrue(actions().containsAll(Arrays.asList("DOWNLOADED", "SAVED")));
            assertTrue(AudioCacheLoader.read(app.getFileStreamPath("download.dat")).isInCache(url));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundDownloadOfACachedUrlPlaysItWithoutDownloading() throws Exception {
        try (TestHttp http = new TestHttp().serve("/b.mp3", 200, "audio/mpeg", new byte[100])) {
            String url = http.url("/b.mp3");
            // Reaches the service through its binder's serviceRef, the path a bound client uses.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) cached(url).onBind(new Intent())).serviceRef.get();
            assertTrue(service.enqueueDownload(url, false, true, play()));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(actions().contains("ALREADY_IN_CACHE"));
            assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
            // Nothing else was queued, so the cached URL caused no new download.
            assertNull(shadowOf(app).getNextStartedService());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // sending opens once the server starts the held-back response; release lets that response
        // finish.
        final CountDownLatch sending = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        try (TestHttp http = new TestHttp().serveHeldBack("/slow", sending, release)) {
            String url = http.url("/slow");
            AudioCacheService service = start();
            service.requestDownload(url);
            final Intent download = shadowOf(app).getNextStartedService();
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
            // The download runs on its own thread so that the test can cancel it while bytes are
            // still in flight.
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            sending.await();
            service.cancelDownload(url);
            // cancelDownload queues an intent for the downloader; it is handed directly to the
            // running instance.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            // The cancel intent also reaches the downloader's own queue; let it pass there.
            shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
            // Lets the held response complete and waits for the worker, so the state and file
            // checks see the download's final outcome.
            release.countDown();
            worker.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheState.CANCELLED, service.getItem(url).status);
            // The partly written file is removed on cancel.
            assertFalse(new File(service.getFilePath(url)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteIntentRemovesTheFileAndResetsTheEntry() throws Exception {
        try (TestHttp http = new TestHttp().serve("/d.mp3", 200, "audio/mpeg", new byte[100])) {
            String url = http.url("/d.mp3");
            AudioCacheService service = cached(url);
            File file = new File(service.getFilePath(url));
            assertTrue(file.exists());
            service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(file.exists());
            // After deletion the entry remains but is reset to READY and no longer persisted.
            assertEquals(CacheState.READY, service.getItem(url).status);
            assertFalse(service.getItem(url).persisted);
            assertTrue(actions().contains("DELETED"));
        }
    }

    @Test
    public void indexIsSavedLoadedAndAnOlderOneMergedOnce() throws Exception {
        String a = "http://127.0.0.1/a.mp3";
        String b = "http://127.0.0.1/b.mp3";
        AudioCacheService first = start();
        first.selectCache("index.dat");
        run();
        // Gives URL a a progress of 1234 and a STOPPED status, so the saved index has a
        // non-default entry to check after reload.
        first.setProgress(a, 1234);
        first.setStatus(a, CacheState.STOPPED);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        run();
        AudioCacheMap older = new AudioCacheMap(null);
        older.setProgress(b, 99);
        // Writes a separate index containing only URL b with progress 99, to be merged later.
        AudioCacheSaver.write(app, "older.dat", older);

        // A new process: the first service and its registered index are gone.
        started.remove(0).destroy();
        // Clearing the static registration forces the second service to read index.dat from disk
        // rather than reuse the first map.
        AudioCacheService.registerMap("index.dat", null);
        AudioCacheService second = start();
        second.selectCache("index.dat");
        run();
        assertEquals(1234, second.getItem(a).progress);
        second.requestMerge("older.dat");
        run();
        shadowOf(Looper.getMainLooper()).idle();
        // The merge keeps a's loaded progress of 1234 and adds b's 99.
        assertEquals(1234, second.getItem(a).progress);
        assertEquals(99, second.getItem(b).progress);
        // The merged file is deleted afterwards.
        assertFalse(app.getFileStreamPath("older.dat").exists());
        second.requestMerge("older.dat");
        // A repeated merge of the same file queues no new worker.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(actions().containsAll(Arrays.asList("SAVED", "LOADED")));
    }

    @Test
    public void failedDownloadMarksAndBroadcastsError() throws Exception {
        // The server answers with HTML instead of audio, so the download fails.
        try (TestHttp http = new TestHttp().serve("/page", 200, "text/html", "<html/>".getBytes())) {
            String url = http.url("/page");
            AudioCacheService service = cached(url);
            assertEquals(CacheState.ERROR, service.getItem(url).status);
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
            // The error broadcast's FILE extra mentions the rejected content type.
            assertTrue(error.getStringExtra(P + "extra.FILE").contains("text/html"));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void downloadIsRefusedWithCachingOff() {
        CachePrefs.cacheEnabled = false;
        AudioCacheService service = start();
        // With caching off the request returns false, queues no worker and never enters the
        // foreground.
        assertFalse(service.requestDownload("http://127.0.0.1/c.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aLoadOfAnotherCacheIsNotAdoptedAndCanBeAskedForAgain() {
        AudioCacheService service = start();
        service.selectCache("audio_cache.dat");
        run();
        // Saves the current map under a different file name, so other.dat exists to be loaded.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "other.dat"), 0, 1);
        run();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "other.dat");
        service.onStartCommand(load, 0, 2);
        run();
        service.onStartCommand(load, 0, 3);
        // The second identical load request still queues a loader intent, so loading a cache that
        // is not the selected one is not recorded as done.
        assertEquals("other.dat", run().getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void missingIndexFileIsReportedAndNotMergedAgain() {
        AudioCacheService service = start();
        service.selectCache("missing.dat");
        run();
        // A missing index produces exactly one broadcast, an ERROR.
        assertEquals(Arrays.asList("ERROR"), actions());
        service.requestMerge("gone.dat");
        run();
        service.requestMerge("gone.dat");
        // After one attempt, merging the missing file again starts no worker.
        assertNull(shadowOf(app).getNextStartedService());
    }
}

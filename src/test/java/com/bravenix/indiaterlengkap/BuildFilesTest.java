/*
 * Exercises, under Robolectric, several separate pieces of the app: the aspect-ratio image view's
 * measuring, a RecyclerView subclass that lets go of its adapter when removed, Glide's manifest
 * module lookup, the download service and the lower-level fetch routine. The downloader tests
 * share one pattern. listenToDownloader registers a local-broadcast receiver that collects every
 * status intent into a list, then the service handles a request. The main looper is idled so the
 * queued broadcasts arrive before the list is read. A local TestHttp server supplies the bytes,
 * types and status codes the fetch code sees, and try-with-resources closes it after each test.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuildFilesTest {
    /**
     * The Robolectric application, used by every test for resources, the cache directory and the
     * local broadcast manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheDrawable() {
        // Mode "width" takes the width from the measure spec and makes the height follow the
        // drawable's proportions.
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "width").build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // Worked case: a 200x100 bitmap in a view exactly 300 wide gives 300 * 100 / 200 = 150
        // high, which is inside the AT_MOST limit of 1000.
        assertEquals(300 * 100 / 200, view.getMeasuredHeight());
    }

    @Test
    public void aRatioParentThatNoAncestorCarriesLeavesTheSpecSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view names "@id/toolbar" as its ratio parent with a 0.5 width ratio, but none of its
        // ancestors has that id. The assertion shows the width then stays at the spec's exact 300
        // rather than being scaled.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width").addAttribute(R.attr.ratioParentId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Set as the activity's content so the view has a real chain of ancestors for the
        // ratio-parent lookup to search.
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain parent that the list can be added to and removed from, which attaches it to the
        // window and detaches it again.
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter whose rows are empty views, enough to give the list something to
        // hold.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from its parent detaches it, and the adapter it held is then null.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        boolean found = false;
        // The parser reads the Glide modules declared in the merged manifest. The |= keeps the
        // flag true once any parsed module is a GlideConfiguration, whatever order they come in.
        for (GlideModule module : new ManifestParser(context).parse())
            found |= module instanceof GlideConfiguration;
        assertTrue(found);
    }

    /**
     * Prefix of the downloader's broadcast actions; listenToDownloader appends DOWNLOADING,
     * DOWNLOADED, ERROR and CANCELLED to it.
     */
    private static final String DL = "com.bravenix.indiaterlengkap.FileDownloader.broadcast.";

    private List<Intent> runDownloader(Intent request) {
        // The collector is registered before the service starts, so nothing sent while the request
        // is handled can be missed.
        List<Intent> received = listenToDownloader();
        FileDownloader service = Robolectric.buildService(FileDownloader.class, request).create().get();
        // onHandleIntent is called directly on the test thread, so the download has finished when
        // it returns.
        service.onHandleIntent(request);
        // Local broadcasts are queued on the main looper; idling it delivers them into the list
        // before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    /**
     * Returns a list that fills as broadcasts arrive. The receiver stays registered for the rest
     * of the test.
     */
    private List<Intent> listenToDownloader() {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "CANCELLED"})
            filter.addAction(DL + a);
        // A filter rejects an intent that carries a category the filter lacks, so CATEGORY_DEFAULT
        // is added to let intents carrying it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void fileDownloaderDownloadsToThePathAndBroadcasts() throws Exception {
        // A 40000-byte body whose bytes repeat 0 to 255, so the written file's length can be
        // compared with what was served.
        byte[] body = new byte[40000];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        File to = new File(context.getCacheDir(), "track.mp3");
        try (TestHttp http = new TestHttp().serve("/a.mp3", 200, "audio/mpeg", body)) {
            Intent request = new Intent(context, FileDownloader.class)
                    .putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", http.url("/a.mp3"))
                    .putExtra("com.bravenix.indiaterlengkap.extra.TO_PATH", to.getAbsolutePath())
                    .putExtra("com.bravenix.indiaterlengkap.extra.ACCEPT_HEADER", "audio/*");
            List<Intent> received = runDownloader(request);
            // Any DOWNLOADING progress broadcasts come first, so only the last one is checked. It
            // must be DOWNLOADED and carry the target path back.
            Intent last = received.get(received.size() - 1);
            assertEquals(DL + "DOWNLOADED", last.getAction());
            assertEquals(to.getAbsolutePath(), last.getStringExtra("com.bravenix.indiaterlengkap.extra.TO_PATH"));
            assertEquals(body.length, Files.readAllBytes(to.toPath()).length);
        }
    }

    @Test
    public void fileDownloaderWithoutToPathBroadcastsError() {
        // The request has a source but no TO_PATH. The test expects exactly one broadcast, an
        // ERROR with the invalid-parameters text, with no DOWNLOADING before it.
        Intent request = new Intent(context, FileDownloader.class)
                .putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", "http://127.0.0.1:1/a.mp3");
        List<Intent> received = runDownloader(request);
        assertEquals(1, received.size());
        assertEquals(DL + "ERROR", received.get(0).getAction());
        assertEquals(context.getString(R.string.error_invalid_parameters),
                received.get(0).getStringExtra("com.bravenix.indiaterlengkap.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aCancelForNoRunningDownloadIsNoRequestAndOneWithoutExtrasIsHonoured() {
        List<Intent> received = listenToDownloader();
        // Built without an intent and driven through onStartCommand, as the system would start it,
        // rather than through onHandleIntent.
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        String cancel = "com.bravenix.indiaterlengkap.FileDownloader.action.CANCEL";
        // A CANCEL that names a URI no download is fetching produces no broadcast at all.
        service.onStartCommand(new Intent(cancel, null, context, FileDownloader.class)
                .putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", "http://127.0.0.1:1/a.mp3"), 0, 1);
        // The service's worker looper is read by field name and idled so any work queued by the
        // start has run. Only then is the empty list trusted.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received.size());

        // A CANCEL with no extras is answered with CANCELLED. Only the main looper is idled before
        // the broadcast is read.
        service.onStartCommand(new Intent(cancel, null, context, FileDownloader.class), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DL + "CANCELLED", received.get(0).getAction());
    }

    /**
     * Progress callback that stores each reported byte count in the caller's one-element array and
     * returns true for every report. /big has an accepted type and status yet must still fail,
     * which shows that a true return stops the fetch.
     */
    private static FileFetch.ProgressCallback cancelAt(final long[] seen) {
        return new FileFetch.ProgressCallback() {
            public int getUpdateThreshold() {
                return 1000;
            }

            public void setTotalBytes(long length) {
            }

            public boolean onProgress(long bytesRead) {
                seen[0] = bytesRead;
                return true;
            }
        };
    }

    @Test
    public void fileFetchRefusesBadMimeTypesStatusesAndCancels() throws Exception {
        File to = new File(context.getCacheDir(), "fetch.bin");
        long[] seen = {0};
        try (TestHttp http = new TestHttp()
                .serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes())
                .serve("/missing", 404, "text/plain", "no".getBytes())
                .serve("/big", 200, "audio/mpeg", new byte[100000])) {
            for (String path : new String[]{"/page", "/missing", "/big"}) {
                try {
                    // The fourth argument is the list of refused types. /page fails on its
                    // text/html type, /missing on its 404 status, and /big on the cancel from the
                    // callback.
                    FileFetch.download(http.url(path), to, "audio/*", Collections.singletonList("text/html"), cancelAt(seen));
                    fail(path + " was accepted");
                } catch (IOException expected) {
                    // After each failure, no file may be left at the target path.
                    assertFalse(to.exists());
                }
            }
        }
        // /page and /missing send 7 and 2 bytes, so a count of 1000 or more can only come from
        // /big, reported before the cancel took effect.
        assertTrue(seen[0] >= 1000);
    }
}

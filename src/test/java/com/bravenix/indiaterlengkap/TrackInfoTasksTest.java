/*
 * Runs HtmlFetchTask and LocalInfoTask, against a local TestHttp server or a file path, and checks
 * what reaches their callbacks. Each result is caught in a one-element array, since the anonymous
 * callbacks can only write into a final local's contents.
 */
package com.bravenix.indiaterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Waits for the started task, then delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks for up to 10 s until doInBackground ends; a longer run throws
        // TimeoutException and fails the test.
        task.get(10, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, so the callbacks run only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void htmlFetchTaskResolvesThePlaylistAndParsesTheStatusPage() throws Exception {
        final ShoutcastInfo[] got = new ShoutcastInfo[1];
        try (TestHttp http = new TestHttp()) {
            // The .pls file points File1 at /live on the same server, and the status page is
            // served at /7.html there.
            http.serve("/live.pls", 200, "audio/x-scpls",
                            ("[playlist]\nFile1=" + http.url("/live") + "\nNumberOfEntries=1\n").getBytes())
                    .serve("/7.html", 200, "text/html",
                            "<html><body>3,1,5,100,2,64,Duo - Song, Part 2 &amp; 3</body></html>".getBytes());
            finish(new HtmlFetchTask(new HtmlFetchTask.Callback() {
                public void onLoadComplete(ShoutcastInfo info) {
                    got[0] = info;
                }

                public void onLoadError(String html) {
                }
            }).execute(http.url("/live.pls")));
        }
        ShoutcastInfo info = got[0];
        assertNotNull(info);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        // The page fields arrive in this order: 3 current, 1 status, 5 peak, 100 max, 2 unique, 64
        // bitrate. The rest, commas included, is the title, with &amp; decoded to &.
        assertEquals("Duo - Song, Part 2 & 3", info.getSongTitle());
    }

    @Test
    public void htmlFetchTaskFailsOnMissingOrUnreadablePage() throws Exception {
        // The first server has no /7.html, so the request gets a 404; the second serves a page
        // without the comma fields.
        try (TestHttp missing = new TestHttp();
             TestHttp garbage = new TestHttp().serve("/7.html", 200, "text/html",
                     "<html><body>Not a status page</body></html>".getBytes())) {
            for (TestHttp http : new TestHttp[]{missing, garbage}) {
                // The sentinel fails the null check if the listener is never called, so a pass
                // means it was called with null.
                final String[] html = {"not called"};
                finish(new HtmlFetchTask(new OnLoadedListener() {
                    public void onHtmlLoaded(String url, String h, ShoutcastInfo info) {
                        html[0] = h;
                    }
                }).execute(http.url("/live")));
                assertNull(html[0]);
            }
        }
    }

    @Test
    public void localInfoTaskGivesTheEmptySingletonForAReadableFile() throws Exception {
        final Object[] got = new Object[1];
        finish(new LocalInfoTask(new LocalInfoTask.LocalInfoCallback() {
            public void onPreExecute() {
            }

            public void onProgressUpdate(int percent) {
            }

            public void onCancelled(ShoutcastInfo info) {
            }

            public void onPostExecute(ShoutcastInfo info) {
                got[0] = info;
            }
        }).execute("/sdcard/Music/a.mp3"));
        // assertSame checks that the task hands back the very instance ShoutcastInfo.empty()
        // returns, not just an equal one.
        assertSame(ShoutcastInfo.empty(), got[0]);
    }
}

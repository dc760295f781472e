/*
 * Runs FileDownloader against a local TestServer and checks the order and extras of the local
 * broadcasts it sends. Each test builds a start intent with download() and runs it through
 * Services. It then reads the collected intents by action suffix through actions(). The server
 * records the requests it gets and, for the cancel test, can hold a response until released. Query
 * parameters on the server URL set the response size, status code, content type and hold.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import static com.jallato.djpipipicalonmanturemixoffline.FileDownloader.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * As a JUnit rule the server is applied around each test. url() gives a full address on it,
     * and requests lists what it received.
     */
    @Rule
    public final TestServer server = new TestServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; tests read it by position.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Resets Services, then listens for the five broadcast actions the downloader sends.
        Services.reset();
        IntentFilter filter = new IntentFilter();
        for (String action : asList(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED)) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private Intent download(String url, File to) {
        return new Intent(context, FileDownloader.class).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TO_PATH, to.getPath());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : got) {
            // Keeps only the text after the last dot, so an action ending in ".PROGRESS" becomes
            // "PROGRESS".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadsTheServersBytesToThePathWithProgress() throws Exception {
        File file = new File(context.getCacheDir(), "a.mp3");
        // A 1000-byte body is expected in a single progress broadcast whose progress and total are
        // both 1000. The custom extra is expected to arrive at the server as the request's Accept
        // header.
        Services.start(download(server.url("/a.mp3"), file)
                .putExtra("com.example.djpipipicalonmanturemixoffline.extra.ACCEPT_HEADER", "audio/*"));
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(file.getPath(), got.get(0).getStringExtra(EXTRA_TO_PATH));
        assertEquals(1000, got.get(1).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(1000, got.get(1).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        assertEquals(file.getPath(), got.get(2).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(TestServer.bytes(1000), Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", server.requests.get(0).getFirst("Accept"));
    }

    @Test
    public void aDirectoryGetsTheFileNameOfTheUrl() throws Exception {
        // When the target path is a directory, the file name is taken from the URL path without
        // its query, so "/music/b.mp3?size=10" is saved as b.mp3 inside that directory.
        Services.start(download(server.url("/music/b.mp3?size=10"), context.getCacheDir()));
        File file = new File(context.getCacheDir(), "b.mp3");
        assertEquals(file.getPath(), got.get(got.size() - 1).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(TestServer.bytes(10), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anExistingFileIsFetchedOnlyWhenOverwriting() throws Exception {
        File file = new File(context.getCacheDir(), "c.mp3");
        Files.write(file.toPath(), new byte[] {1});
        // With overwrite off and the file already present, only DOWNLOADED is sent and the server
        // gets no request. The second start, without the extra, replaces the one-byte file with
        // the full body.
        Services.start(download(server.url("/c.mp3"), file).putExtra(EXTRA_OVERWRITE, false));
        assertEquals(asList("DOWNLOADED"), actions());
        assertTrue(server.requests.isEmpty());
        Services.start(download(server.url("/c.mp3"), file));
        assertArrayEquals(TestServer.bytes(1000), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anHttpErrorOrUnacceptableTypeIsAnError() throws Exception {
        File file = new File(context.getCacheDir(), "d.mp3");
        // A 404 status, and a content type listed in EXTRA_UNACCEPTABLE_MIME_TYPES, each give
        // DOWNLOADING followed by ERROR. The code or the type is named in the error message.
        Services.start(download(server.url("/d.mp3?code=404"), file));
        Services.start(download(server.url("/d.mp3?type=text/html"), file)
                .putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(asList("text/html"))));
        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(got.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertTrue(got.get(3).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
    }

    @Test
    public void aMissingUriOrPathIsInvalid() throws Exception {
        File file = new File(context.getCacheDir(), "e.mp3");
        // A null URI or a null target path fails before any request is made. The error message is
        // error_invalid_parameters, and no DOWNLOADING broadcast is sent.
        Services.start(download(null, file));
        Services.start(download(server.url("/e.mp3"), file).putExtra(EXTRA_TO_PATH, (String) null));
        assertEquals(asList("ERROR", "ERROR"), actions());
        for (Intent error : got) {
            assertEquals(context.getString(R.string.error_invalid_parameters), error.getStringExtra(EXTRA_ERROR_MESSAGE));
        }
        assertTrue(server.requests.isEmpty());
    }

    /**
     * Starts a held 3,000,000-byte download stamped 1000 and waits for the server to signal that
     * it is holding the response. It then sends a cancel with the given URI and timestamp before
     * letting the response continue. got is cleared first, so the returned actions belong to this
     * run only.
     */
    private List<String> cancelWhileDownloading(String url, String cancelUri, long stamp) throws Exception {
        got.clear();
        Services.send(download(url, new File(context.getCacheDir(), "f.mp3")).putExtra(EXTRA_TIMESTAMP, 1000L));
        // If the server never reaches the hold, the acquire gives up after five seconds and the
        // test fails here rather than hanging.
        assertTrue(server.holding.tryAcquire(5, TimeUnit.SECONDS));
        Services.send(new Intent(ACTION_CANCEL, null, context, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, cancelUri).putExtra(EXTRA_TIMESTAMP, stamp));
        server.release.release();
        Services.run();
        return actions();
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        String url = server.url("/f.mp3?size=3000000&hold");
        // A cancel with a null URI, or with the running URL, stamped with the same 1000 as the
        // download, is expected to end the run with CANCELLED and without DOWNLOADED.
        for (String uri : asList(null, url)) {
            List<String> actions = cancelWhileDownloading(url, uri, 1000);
            assertEquals(actions.toString(), "CANCELLED", actions.get(actions.size() - 1));
            assertFalse(actions.contains("DOWNLOADED"));
        }
        List<String> completed = asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED");
        // An empty URI, a stamp of 999 (earlier than the download's 1000) and a different URL each
        // leave the download to finish. The 3,000,000 bytes then arrive in two progress steps.
        assertEquals(completed, cancelWhileDownloading(url, "", 2000));
        assertEquals(completed, cancelWhileDownloading(url, url, 999));
        assertEquals(completed, cancelWhileDownloading(url, server.url("/g.mp3"), 2000));
    }

    @Test
    public void chunksAreFivePercentOfTheTotalButAtLeastTwoMegabytes() throws Exception {
        File file = new File(context.getCacheDir(), "h.mp3");
        Services.start(download(server.url("/h.mp3?size=50000000"), file));
        // 5% of 50,000,000 is 2,500,000, above the 2 MiB floor, so the first progress reports
        // 2,500,000. For 3,000,000 bytes 5% is only 150,000, so the floor of 2,097,152 applies,
        // and the next step reaches the total.
        assertEquals(2500000, got.get(1).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        got.clear();
        Services.start(download(server.url("/h.mp3?size=3000000"), file));
        assertEquals(2 * 1024 * 1024, got.get(1).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(3000000, got.get(2).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
    }
}

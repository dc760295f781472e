/*
 * Robolectric tests drive AudioCacheService through the intents and the bound API it serves. Each
 * test records the service's local broadcasts in order and checks them with the cache state, the
 * files on disk, the map files saved, the requests made to TestServer and the started
 * FileDownloader intents. setUp gives each test a fresh LocalBroadcastManager and a started and
 * bound service. The tests use Services.start, send and run to feed the service intents and to run
 * its queued work.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import static com.jallato.djpipipicalonmanturemixoffline.CacheItem.CacheStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the prefix of every action, broadcast and extra name that action(), download(),
     * events() and event() build.
     */
    private static final String X = "com.example.djpipipicalonmanturemixoffline.";
    @Rule
    public final TestServer server = new TestServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Every broadcast the receiver gets, in the order it arrived. useFile and some tests clear it.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Clearing the singleton first means both the receiver below and the service register with
        // a new manager, not one left over from an earlier test.
        newBroadcastManager();
        Services.reset();
        IntentFilter filter = new IntentFilter();
        // The filter takes eight broadcast actions, each with the X + "AudioCache.broadcast."
        // prefix.
        for (String action : "DOWNLOADING DOWNLOADED ERROR DELETED SAVED LOADED STATUS_CHANGE ALREADY_IN_CACHE".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // A broadcast matches a filter only if the filter contains all of the broadcast's
        // categories. Adding DEFAULT keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = Services.start(action("START"));
        // The binder is a LocalBinder whose getService hands back the API.
        // theBinderHandsOutTheServiceWhoseCallsReachTheCurrentMap checks that this is the service
        // itself.
        api = ((LocalBinder<AudioCacheApi>) service.onBind(action("START"))).getService();
    }

    @After
    public void tearDown() throws Exception {
        newBroadcastManager();
    }

    /**
     * One LocalBroadcastManager a test, as one a process: other tests' services stay with theirs.
     */
    private static void newBroadcastManager() throws Exception {
        // The static mInstance field is set to null through reflection, so the next getInstance
        // call creates a new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private Intent action(String action) {
        return new Intent(context, AudioCacheService.class).setAction(X + "AudioCache.action." + action);
    }

    private Intent download(String url) {
        return action("DOWNLOAD").putExtra(X + "extra.FROM_URI", url);
    }

    /**
     * Switches the service to map file name and runs the queued work. It then empties got so that
     * only broadcasts sent after the switch are counted.
     */
    private void useFile(String name) throws Exception {
        api.setCurrentFile(name);
        Services.run();
        got.clear();
    }

    /**
     * Writes a map file holding key as DOWNLOADED without going through the service. Tests later
     * make the service load or merge this file.
     */
    private void saveMap(String name, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus(key, DOWNLOADED);
        map.save(context, name);
    }

    /**
     * Each broadcast becomes the last segment of its action, plus "=status" when the STATUS extra
     * is set. For example, X + "AudioCache.broadcast.STATUS_CHANGE" carrying QUEUED becomes
     * "STATUS_CHANGE=QUEUED".
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : got) {
            String status = intent.getStringExtra(X + "extra.STATUS");
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : "=" + status));
        }
        return events;
    }

    /**
     * Returns the first broadcast whose action ends in "." + action. If none matches, the error
     * message lists every event recorded.
     */
    private Intent event(String action) {
        for (Intent intent : got) {
            if (intent.getAction().endsWith("." + action)) {
                return intent;
            }
        }
        throw new AssertionError(action + " not in " + events());
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Runs up to 500 rounds of a 10 ms sleep followed by idling the main looper, about 5 s in
        // all. This gives work finishing on another thread time to post its result to the main
        // looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadFetchesCachesAndSaves() throws Exception {
        useFile("download");
        String url = server.url("/download/a.mp3");
        Services.start(download(url));
        File file = new File(api.getCacheDirectory(), "a.mp3");
        // The expected order for one download: queued, downloading, downloaded, and then the map
        // saved.
        assertEquals(asList("STATUS_CHANGE=QUEUED", "STATUS_CHANGE=DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE=DOWNLOADED", "DOWNLOADED", "SAVED"), events());
        assertEquals(file.getPath(), event("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        // TestServer.bytes(1000) is the body the server sent for this path. The cached file must
        // match it byte for byte.
        assertArrayEquals(TestServer.bytes(1000), Files.readAllBytes(file.toPath()));
        assertTrue(api.hasCachedFile(url));
        assertTrue(AudioCacheMap.load(context, "download").isCached(url));
        // The foreground state must end once no download is left.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theForegroundShowsProgressAndStaysWhileADownloadIsPending() throws Exception {
        useFile("pending");
        String a = server.url("/pending/a.mp3");
        // Three requests are sent but not run. a appears twice, so only two fetch intents are
        // expected.
        Services.send(download(a));
        Services.send(download(server.url("/pending/b.mp3")));
        Services.send(download(a));
        assertEquals(QUEUED, api.getCacheItem(a).status);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent fetchA = app.getNextStartedService();
        Intent fetchB = app.getNextStartedService();
        // The second request for a starts no third fetch.
        assertNull(app.peekNextStartedService());
        assertEquals(new File(api.getCacheDirectory(), "a.mp3").getPath(), fetchA.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        Services.start(fetchA);
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // After a's 1000 bytes arrive, the notification shows 1000 out of 1000.
        assertEquals(1000, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(1000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The foreground state must stay, and no save may happen, while b is still pending. Both
        // are expected only after fetchB runs.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertFalse(events().contains("SAVED"));
        Services.start(fetchB);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(events().contains("SAVED"));
    }

    @Test
    public void aCachedItemWithItsFileIsReadyWithoutDownload() throws Exception {
        useFile("ready");
        String url = server.url("/ready/a.mp3");
        Services.start(download(url));
        got.clear();
        Services.start(download(url));
        // A second request for a URL that is cached and whose file exists broadcasts READY and
        // ALREADY_IN_CACHE, and the server sees no new request.
        assertEquals(asList("STATUS_CHANGE=READY", "ALREADY_IN_CACHE"), events());
        assertEquals(1, server.requests.size());
        // An empty URL still has to leave the foreground state stopped.
        Services.start(download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once the cached file is deleted, the same URL is fetched again, so the server sees two
        // requests.
        assertTrue(new File(api.getCachedFilePath(url)).delete());
        Services.start(download(url));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void aDownloadErrorOrCancelMarksTheItem() throws Exception {
        useFile("fail");
        // The query asks the server to answer with 404. b's query asks for a 3000000-byte body
        // that is held until release.
        String bad = server.url("/fail/a.mp3?code=404");
        String held = server.url("/fail/b.mp3?size=3000000&hold");
        Services.start(download(bad));
        assertEquals(ERROR, api.getCacheItem(bad).status);
        assertEquals(bad, event("ERROR").getStringExtra(X + "extra.FILE"));
        assertTrue(event("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("404"));
        Services.send(download(held));
        // This sends the fetch intent that the DOWNLOAD for held started.
        Services.send(app.getNextStartedService());
        // The server takes this semaphore once it has started holding the response, so the item is
        // DOWNLOADING by the time it is checked.
        assertTrue(server.holding.tryAcquire(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, api.getCacheItem(held).status);
        api.cancelDownload(held);
        // This sends the cancel intent that cancelDownload started. Then the held response is
        // released and the queued work runs, leaving the item CANCELLED.
        Services.send(app.getNextStartedService());
        server.release.release();
        Services.run();
        assertEquals(CANCELLED, api.getCacheItem(held).status);
    }

    @Test
    public void cancelDownloadIsSentForQueuedOrDownloadingItemsOnly() throws Exception {
        useFile("cancel");
        String done = server.url("/cancel/a.mp3");
        String queued = server.url("/cancel/b.mp3");
        Services.start(download(done));
        // Neither a DOWNLOADED item nor an unknown key may start a cancel intent.
        api.cancelDownload(done);
        api.cancelDownload("unknown");
        assertNull(app.peekNextStartedService());
        Services.send(download(queued));
        api.cancelDownload(queued);
        // The first started service is the fetch for queued, and the second is its cancel.
        app.getNextStartedService();
        Intent cancel = app.getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(queued, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void deleteRemovesTheCachedFileOrSaysWhyNot() throws Exception {
        useFile("delete");
        String a = server.url("/delete/a.mp3");
        String b = server.url("/delete/b.mp3");
        Services.start(download(a));
        Services.start(download(b));
        File fileA = new File(api.getCachedFilePath(a));
        File fileB = new File(api.getCachedFilePath(b));
        // b's file is replaced by a directory that holds a file, so deleting it fails.
        assertTrue(fileB.delete() && fileB.mkdir() && new File(fileB, "x").createNewFile());
        got.clear();
        Services.start(action("DELETE").putExtra(X + "extra.FROM_URI", a));
        Services.start(action("DELETE").putExtra(X + "extra.FROM_URI", b));
        // Deletes finish off the main thread, so the test waits until both the DELETED and the
        // ERROR broadcasts have arrived.
        await(() -> events().containsAll(asList("DELETED", "ERROR")));
        assertFalse(fileA.exists());
        assertFalse(api.hasCachedFile(a));
        assertEquals(a, event("DELETED").getStringExtra(X + "extra.FROM_URI"));
        assertEquals(context.getString(R.string.unable_to_delete_file, fileB.getPath()),
                event("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAskedAndLoadReadsItBack() throws Exception {
        useFile("save");
        // Expected trace: this set broadcasts STATUS_CHANGE=DOWNLOADED. The first ifChanged save
        // broadcasts SAVED, and the second finds no change and sends nothing. The plain SAVE_CACHE
        // is only queued. Setting j broadcasts STATUS_CHANGE=QUEUED, run then broadcasts SAVED,
        // and the next ifChanged broadcasts SAVED again. Setting k to ERROR broadcasts
        // STATUS_CHANGE=ERROR, and LOAD_CACHE broadcasts LOADED.
        api.setItemStatus("k", DOWNLOADED);
        Intent ifChanged = action("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true);
        Services.start(ifChanged);
        Services.start(ifChanged);
        Services.send(action("SAVE_CACHE"));
        Thread.sleep(5);
        api.setItemStatus("j", QUEUED);
        Services.run();
        Services.start(ifChanged);
        api.setItemStatus("k", ERROR);
        Services.start(action("LOAD_CACHE"));
        assertEquals(asList("STATUS_CHANGE=DOWNLOADED", "SAVED", "STATUS_CHANGE=QUEUED", "SAVED", "SAVED",
                "STATUS_CHANGE=ERROR", "LOADED"), events());
        // The reload restores k's saved DOWNLOADED status over the ERROR set in memory.
        assertEquals(DOWNLOADED, api.getCacheItem("k").status);
    }

    @Test
    public void setCurrentFileKeepsTheFirstContentThenSavesAndLoads() throws Exception {
        // An item set before any file is chosen must stay in the map when "one" becomes the
        // current file.
        api.setItemStatus("first", QUEUED);
        useFile("one");
        assertTrue(api.containsItem("first"));
        saveMap("two", "second");
        useFile("two");
        // Switching to "two" saves "one" with its item, then loads "two" in place of the current
        // content.
        assertTrue(AudioCacheMap.load(context, "one").contains("first"));
        assertTrue(api.containsItem("second"));
        assertFalse(api.containsItem("first"));
        api.setCurrentFile("two");
        // Selecting the file that is already current must start nothing.
        assertNull(app.peekNextStartedService());
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFileOnce() throws Exception {
        saveMap("other", "theirs");
        useFile("mine");
        api.setItemStatus("ours", QUEUED);
        // "missing" has no file. The merge must still keep both "theirs" and "ours" in the current
        // map.
        api.mergeAndDelete("other");
        api.mergeAndDelete("missing");
        Services.run();
        assertTrue(api.containsItem("theirs") && api.containsItem("ours"));
        // The merged file is deleted off the main thread, so the test waits until it is gone.
        await(() -> !context.getFileStreamPath("other").exists());
        // Merging a file that was already merged, one that does not exist, or the current file
        // itself must start nothing.
        for (String name : asList("other", "missing", "mine")) {
            api.mergeAndDelete(name);
        }
        assertNull(app.peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedInThatFile() throws Exception {
        useFile("before");
        String url = server.url("/update/a.mp3");
        Services.send(download(url));
        // The file is switched while the download is still only queued.
        api.setCurrentFile("after");
        Services.run();
        AudioCacheMap before = AudioCacheMap.load(context, "before");
        assertTrue(before.isCached(url));
        // The download's result, including the cached path, must be recorded in "before", the file
        // that was current when it was requested, and not in "after".
        assertEquals(new File(api.getCacheDirectory(), "a.mp3").getPath(), before.getPath(url));
        assertEquals(url, event("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse(api.containsItem(url));
    }

    @Test
    public void theMapEvictsBeyondItsSizeAndDeletesTheFile() throws Exception {
        String a = server.url("/evict/a.mp3");
        String b = server.url("/evict/b.mp3");
        Services.start(download(a));
        Services.start(download(b));
        File fileA = new File(api.getCacheDirectory(), "a.mp3");
        File fileB = new File(api.getCacheDirectory(), "b.mp3");
        assertTrue(fileB.delete());
        got.clear();
        // Adding defaultCacheSize() new keys pushes a and b out of the map.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            api.setItemFlag("k" + i, false);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fileA.exists());
        assertFalse(api.containsItem(a) || api.containsItem(b));
        // a's file is deleted and broadcasts DELETED. b's file was already removed, so it
        // broadcasts ERROR with the unable_to_delete_file message.
        assertEquals(asList("DELETED", "ERROR"), events());
        assertEquals(a, got.get(0).getStringExtra(X + "extra.FROM_URI"));
        assertEquals(context.getString(R.string.unable_to_delete_file, fileB.getPath()),
                got.get(1).getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void theBinderHandsOutTheServiceWhoseCallsReachTheCurrentMap() throws Exception {
        assertSame(service, api);
        // A size and a status set through the API must broadcast the change and be readable again
        // through getCacheItem.
        api.setItemSizeAndStatus("k", 7, DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("STATUS_CHANGE=DOWNLOADED"), events());
        assertEquals(7, api.getCacheItem("k").size);
    }
}

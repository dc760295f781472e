/*
 * Downloads one URI to a file for each queued intent on the IntentService worker thread, and
 * reports each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED.
 * Each broadcast carries the request intent's extras plus EXTRA_FROM_URI. onHandleIntent reads the
 * request, and downloadFile holds a WiFi lock while it passes a BroadcastListener to
 * Downloader.download; the listener turns progress callbacks into broadcasts. Cancel intents are
 * matched in onStartCommand on the main thread against the fromUri and timestamp of the running
 * request. They stop the work through volatile cancelled flags on the service and on the current
 * listener.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService subclass for handling asynchronous task requests in a service on a separate handler thread.
 */

public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.djpipipicalonmanturemixoffline.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.example.djpipipicalonmanturemixoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.djpipipicalonmanturemixoffline.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.example.djpipipicalonmanturemixoffline.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.djpipipicalonmanturemixoffline.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.djpipipicalonmanturemixoffline.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.example.djpipipicalonmanturemixoffline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.example.djpipipicalonmanturemixoffline.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.djpipipicalonmanturemixoffline.extra.ERROR_MESSAGE";
    /**
     * Read with a default of true, so a request without this extra replaces an existing file.
     */
    static final String EXTRA_OVERWRITE = "com.example.djpipipicalonmanturemixoffline.extra.OVERWRITE";

    static final String BROADCAST_PROGRESS = "com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADING = "com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.CANCELLED";

    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and onDestroy and read on the worker thread in
     * onHandleIntent, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the most recent download, kept so that a cancel can flag it while
     * Downloader.download is still running.
     */
    BroadcastListener progressListener;
    /**
     * URI and timestamp of the request being handled; onStartCommand compares cancel intents
     * against them from the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Forwards Downloader progress as BROADCAST_PROGRESS intents and hands the cancel flag back on
     * each call.
     */
    final class BroadcastListener implements Downloader.DownloadListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        BroadcastListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent, and the true return value
            // reports the cancel to the caller.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Chunk size is 5% of totalBytes with a 2 MB floor. For 100 MB, 0.05 × 104,857,600 =
         * 5,242,880 bytes. For 10 MB the result is 524,288, which is below 2,097,152, so 2 MB is
         * used; 2 MB is also used while totalBytes is still 0.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total bytes, but not less than 2MB.
            return Math.max((int)(0.05d * totalBytes), 1024 * 1024 * 2);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when fromUri or toPath is null or the download throws
     * IOException. When overwrite is false and the file exists, nothing is downloaded and the
     * existing file is still returned, so the caller reports it as downloaded.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File toFile = null;
        if ((fromUri != null) && (toPath != null)) {
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // toPath is a directory. So we need to determine a file name and add it to the directory specified by toPath.
                // Try guessing the file name from the URL.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                // A null name aborts with IllegalArgumentException, which is caught neither here
                // nor in onHandleIntent.
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            if (overwrite || !toFile.exists()) {
                WifiManager.WifiLock lock = null;
                try {
                    // Hold a WiFi lock while downloading.
                    WifiManager manager = (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (lock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however many times it was acquired.
                        lock.setReferenceCounted(false);

                        // acquire() may throw UnsupportedOperationException; log it and go on with the download.
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String toFilePath = toFile.getAbsolutePath();
                    // DOWNLOADING is sent before the transfer starts, with the resolved absolute
                    // path in EXTRA_TO_PATH.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toFilePath);
                    broadcastManager.sendBroadcast(intent);
                    // Stored in the field so that onStartCommand and onDestroy can set its
                    // cancelled flag mid-download; the listener gets its own copy of the request
                    // intent.
                    progressListener = new BroadcastListener(fromUri, new Intent(originalIntent));
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    // Null tells onHandleIntent not to send DOWNLOADED, and the ERROR broadcast
                    // carries the exception message. Exceptions of other types are not caught here
                    // and pass on after the lock is released.
                    toFile = null;
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // Checked with isHeld because acquire may have failed or thrown above.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }

            }
        }
        return toFile;
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so that onProgress returns true and
        // stops broadcasting for a download still in progress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, after onStartCommand has already
     * seen the same intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((fromUri != null) && (toPath != null)) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel takes precedence: a cancelled request reports CANCELLED even if
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // One or more of the parameters are invalid.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind the running download in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals(FileDownloader.ACTION_CANCEL)) {
                // Check to see if the cancel intent is for us.
                String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long startTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // Example: a cancel stamped 1000 against a running request stamped 2000 gives
                // false, so an older cancel cannot stop a newer request. If either stamp is 0, the
                // check is skipped.
                boolean timestampOK = (startTimestamp == 0) || (timestamp == 0) || (startTimestamp >= timestamp);
                // A null URI cancels whatever is running, and an empty URI cancels nothing; any
                // other URI must equal the current fromUri.
                if ((uri == null) || ((uri.length() > 0) && uri.equals(fromUri) && timestampOK)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // super still queues the cancel intent; if the worker reaches it, onHandleIntent returns
        // early.
        return super.onStartCommand(intent, flags, startId);
    }
}

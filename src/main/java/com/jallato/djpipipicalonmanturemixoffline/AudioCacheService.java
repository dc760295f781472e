/*
 * Keeps audio cache maps in memory and runs loading, saving, downloading and deleting for them by
 * starting worker services and handling their results. Clients reach it through start intents
 * dispatched in onStartCommand, or bind to it and call the AudioCacheApi methods directly.
 * Requests flow out as intents to AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and
 * FileDownloader, and results return as local broadcasts to four inner receivers. Those receivers
 * update the current map and re-announce outcomes as AudioCache broadcasts. The shared state is
 * currentCache, currentFileName, the saving and loading name guards, the pending download set, the
 * foreground counter and two timestamps. The static registry holds maps by file name. onCreate
 * must run before anything else, because it creates the broadcast manager and registers the
 * receivers.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose map is current. It is empty until setCurrentFile selects one.
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent carries no FILENAME. The
     * receivers compare incoming file names against it to decide whether a result belongs to the
     * current map.
     */
    private String currentFileName = "";
    /**
     * Name of the save in progress, or empty when none is running. startSaving refuses a second
     * save of the same name. The saver receiver ignores results whose name differs from it.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or empty when none is running. loadFile refuses to start the
     * same name twice. Loader CANCELLED, FILE_NOT_FOUND and ERROR results are matched against it.
     */
    private String loadingFileName;
    /**
     * Set by every status change the current map reports and by each successful load or merge.
     * Together with lastSaveTime it decides whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Assigned only from saveStartTime when a matching SAVED result arrives. Both timestamps start
     * at 0, so a fresh service has no unsaved changes until its first status change.
     */
    private long lastSaveTime;
    /**
     * When the running save started; a SAVED result makes it lastSaveTime.
     */
    private long saveStartTime;

    /**
     * Given to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast carrying key and path. A failed delete becomes an ERROR broadcast whose localized
     * message includes the path. onDestroy detaches it from the current map.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at construction with the default capacity. onCreate replaces it only when it is null
     * or the shared EMPTY map. onDestroy sets it to null, which is why every accessor below checks
     * it before use.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Assigned in onCreate. Every broadcast sent and every receiver registered in this class goes
     * through it, so none of that works before onCreate has run.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * A non-null receiver field means the receiver is registered. onCreate registers only null
     * fields, and onDestroy unregisters and clears them, so no receiver is registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, this listener receives each status change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private StatusListener statusListener;
    /**
     * Keys of downloads this service has started or has seen DOWNLOADING for. The set is created
     * lazily and reset to null when emptied, so isQueued checks for null first. Membership decides
     * whether a download result lowers foregroundCount.
     */
    private Set<String> pendingDownloads;

    /**
     * Installed on each map that becomes current. It forwards the status name and the key as a
     * STATUS_CHANGE broadcast, then to the optional statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Stamping the change time here is what makes hasUnsavedChanges true after any status
            // change, so the next conditional save writes the map.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.STATUS", status.name());
            intent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Capacity given to every map this class creates, in the field initializer, in onCreate and in
     * switchCacheTo.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder wrapping this instance, so their AudioCacheApi calls run
        // directly on the same service and share its current map.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // The notification manager is needed before the channel is created, and later by the
        // PROGRESS handler.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel but only on API 26 - Oreo - and higher.
            String CHANNEL_ID = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map from the field initializer is kept when present, so creating the service does
        // not discard a map built at construction.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Hooking the listener here routes the map's status changes into lastChangeTime and the
        // STATUS_CHANGE broadcast.
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // Create an IntentFilter for downloading messages
            IntentFilter downloaderFilter = new IntentFilter("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new FileDownloaderReceiver
            downloaderReceiver = new FileDownloaderReceiver();
            // Registers the FileDownloaderReceiver and its intent filters
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // Create an IntentFilter for saver messages
            IntentFilter saverFilter = new IntentFilter("com.example.djpipipicalonmanturemixoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.djpipipicalonmanturemixoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.djpipipicalonmanturemixoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new AudioCacheSaverReceiver
            saverReceiver = new AudioCacheSaverReceiver();
            // Registers the AudioCacheSaverReceiver and its intent filters
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Create an IntentFilter for loader messages
            IntentFilter loaderFilter = new IntentFilter("com.example.djpipipicalonmanturemixoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.djpipipicalonmanturemixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.djpipipicalonmanturemixoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.djpipipicalonmanturemixoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new AudioCacheLoaderReceiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Registers the AudioCacheLoaderReceiver and its intent filters
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Create an IntentFilter for updater messages
            IntentFilter updaterFilter = new IntentFilter("com.example.djpipipicalonmanturemixoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.djpipipicalonmanturemixoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.djpipipicalonmanturemixoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new AudioCacheUpdaterReceiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Registers the AudioCacheUpdaterReceiver and its intent filters
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // No cache state is released or saved here; the current map stays in memory.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The map stays in memory here, and no save is started.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result can change state while the service
        // is torn down. As a consequence, the SAVED result of the final save below is not
        // received.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The service is being destroyed; ensure any changes are saved
        saveCurrentCache();
        // startSaving has already placed the map in the static registry under currentFileName. The
        // saver can still find it there after currentCache is cleared. Detaching the listeners
        // keeps the map from calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects one branch. START and SET_ITEM only cause the service to be started,
        // and an unknown action is ignored.
        String action = intent.getAction();
        if (action.equals("com.example.djpipipicalonmanturemixoffline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.djpipipicalonmanturemixoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSaving receives an empty or null name and starts nothing.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save is unconditional. With it, and for example
            // lastChangeTime 1000 against lastSaveTime 1000, nothing is saved.
            if (!intent.getBooleanExtra("com.example.djpipipicalonmanturemixoffline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.djpipipicalonmanturemixoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // loadFile skips the request if this name is already being loaded.
            loadFile(fileName);
        } else if (action.equals("com.example.djpipipicalonmanturemixoffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.djpipipicalonmanturemixoffline.AudioCache.action.DOWNLOAD")) {
            // The four extras map directly onto enqueueDownload's parameters. Its boolean result
            // is not used here.
            enqueueDownload(intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.djpipipicalonmanturemixoffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.djpipipicalonmanturemixoffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.djpipipicalonmanturemixoffline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.djpipipicalonmanturemixoffline.AudioCache.action.DELETE")) {
            // The DELETE action carries the item key in the same FROM_URI extra that DOWNLOAD
            // uses.
            deleteCachedFile(intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI"));
        }
        // START_NOT_STICKY tells the system not to recreate the service after a kill unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Every call raises foregroundCount by one. The same notification id is reused each time, so
     * repeated downloads share one notification, and PROGRESS updates replace its content.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused. Callers change only the content text and the progress before each
     * build.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of started downloads whose DOWNLOADED, CANCELLED, ERROR or updater result has not yet
     * lowered it. The receivers clamp it at zero and leave foreground mode when it reaches zero.
     */
    private int foregroundCount;

    /**
     * Registry of maps by cache file name, shared by all code in the process. A null or empty name
     * is ignored, and a null map removes the entry. startSaving registers its map here before
     * passing only the file name to the saver.
     */
    public static void putCacheMap(final String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    // a null map removes the entry
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Records under the private "AudioCacheService" preferences that this cache file was merged
     * and deleted, or was not found. mergeAndDelete reads the same "notfound_" plus name key.
     * apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaving(final String filename, final AudioCacheMap cacheMap) {
        // do not start a saving operation if no Cache or filename is given
        // or the given file is already being saved
        if ((filename != null) && (filename.length() > 0)
                && (cacheMap != null) && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name because the saver intent carries only the file
            // name.
            AudioCacheService.putCacheMap(filename, cacheMap);
            intent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME", filename);
            savingFileName = filename;
            // The start time is taken before the save runs. A change made during the save then
            // still leaves lastChangeTime greater than the lastSaveTime this becomes.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts the saver as a foreground service on API 26 and above, and with
            // startService on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered under filename, an empty map (with copy, the current one) becomes
     * current at once and the file is loaded in the background; when the loader reports LOADED for
     * the still-current name, this runs again with copy set. With copy, the previous current map is merged into the selected
     * one, skipped when both are the same object.
     */
    private void switchCacheTo(final String filename, boolean copy) {
        // select the AudioCache corresponding to the given filename
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
        // Null means no map is registered under this name yet.
        if (newCache == null) {
            // create the new cache, unless the current content is to be kept
            if (!copy || (currentCache == null)) {
                // With copy set and a current map present, that same map object is kept and later
                // registered under the new name, so its content carries over.
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            // The listener is set again because the map may have just been created.
            currentCache.statusListener = cacheStatusListener;
            // Registering before the load means a later lookup of this name finds this map instead
            // of missing.
            AudioCacheService.putCacheMap(filename, currentCache);
            // and try to load the corresponding file
            loadFile(filename);
        } else {
            // An adopted map gets this service's listeners, so its deletions and status changes
            // are reported from here.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // The identity check keeps a map from merging into itself when the name already maps
            // to the current object.
            if (copy && (currentCache != null) && (newCache != currentCache)) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // The current name is updated last, in both branches, after the map it refers to is in
        // place.
        currentFileName = filename;
    }

    /**
     * Saves under currentFileName only when something changed since the last recorded save. It
     * runs from onDestroy and whenever the last active download finishes.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Tells listeners that a download request was answered from a file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent announceIntent = new Intent();
        announceIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI", fromUri);
        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(announceIntent);
    }

    /**
     * Example: a status change at 1000 ms after a save recorded at 900 ms gives true; a SAVED
     * result for a save started at 1200 ms makes it false. lastSaveTime is the time that save
     * started, not when SAVED arrives, so a change made while it runs still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the audio_cache channel created in onCreate. Ongoing and only-alert-once keep the
     * frequent PROGRESS rebuilds from alerting again or being dismissed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under whatever name is given, even if that is not the map's own name.
     * setCurrentFile relies on this to save the outgoing map just before switching.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Created on first use. Adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    final void loadFile(String fileName) {
        // do not start a loading operation
        // if no filename is given
        // or if the given file is already being loaded
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            // Loads start with startService, unlike saves, which run as foreground services.
            startService(intent);
            // A queued name that is loaded now is cleared, so the saver receiver does not load it
            // a second time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Item setters act on whichever map is current and do nothing when there is none.
     */
    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sent for downloads recorded into the current map, and again from the updater receiver for
     * downloads recorded into other cache files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent announceIntent = new Intent();
        announceIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.DOWNLOADED");
        announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI", fromUri);
        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(announceIntent);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setCached(key, flag);
        }
    }

    /**
     * Returns true when the key is already queued, already cached with its file on disk, or a
     * download was started; false when there is no cache, the key is null or empty, or the network
     * is unavailable. The foreground notification is shown only after these checks.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // The queue check runs before the null checks; isQueued itself returns false for a null
        // key.
        if (isQueued(fromUri)) {
            // download is already in progress, so exit immediately
            return true;
        }

        if ((currentCache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }

        // With overwrite set, the cached copy is ignored. A key flagged as cached whose file is
        // missing on disk falls through and is downloaded again.
        if (!overwrite && currentCache.isCached(fromUri)) {
            String filePath = currentCache.getPath(fromUri);
            if ((new File(filePath)).exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }

        // The network is checked only after the cache check, so a file already on disk is reported
        // even when offline.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        // tell the user we are downloading; only a started download raises foregroundCount, which
        // its DOWNLOADED, CANCELLED or ERROR result lowers again
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Calling startForeground before the downloader starts keeps this service in the
        // foreground for the whole transfer.
        showForegroundNotification(notification);
        // mark the item as queued
        currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // ensure that the target directory exists
        File targetDirectory = new File(currentCache.getDirectory());
        // mkdirs returns false when the directory already exists. Its result is not checked.
        targetDirectory.mkdirs();
        // A fresh path is created and stored before the downloader starts, so the TO_PATH extra
        // reads back the stored path.
        String filePath = currentCache.createPath(fromUri);
        currentCache.setPath(fromUri, filePath);
        Intent msgIntent = new Intent(this, FileDownloader.class);
        msgIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI", fromUri);
        msgIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.TO_PATH", currentCache.getPath(fromUri));
        msgIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.ACCEPT_HEADER", "audio/*");
        msgIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.AUTOPLAY", autoplay);
        // This records which cache file the download belongs to. The downloader receiver compares
        // it with currentFileName to choose between updating the current map and handing the
        // result to AudioCacheUpdater.
        msgIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        msgIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            msgIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument is used only by the cached-file check above; the downloader
        // receives false here.
        msgIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        msgIntent.putStringArrayListExtra("com.example.djpipipicalonmanturemixoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(msgIntent);
        // The key is added after the start request. A later DOWNLOADING result adds it again
        // without effect.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Used both by the map's delete listener and by the callback in deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent announceIntent = new Intent();
        announceIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.DELETED");
        announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI", fromUri);
        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(announceIntent);
    }

    /**
     * A generic error with an empty FILE extra and no message. broadcastErrorMessage carries a key
     * and a text instead.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILE", "");
        localBroadcast.sendBroadcast(errorIntent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. The loader receiver then
     * folds the current map into it and deletes the file. Names flagged as not found and the
     * current name are skipped. Unlike loadFile, this does not set loadingFileName, so repeated
     * calls start repeated loads.
     */
    public final void mergeAndDelete(String filename) {
        // do not start a loading operation
        // if no filename is given
        if (filename.length() > 0) {
            // or if it has been marked as not found yet
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPrefs != null){
                    // The flag is written by markNotFound after a merge or a not-found report, so
                    // a name handled once is not requested again.
                    markedNotFound = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }
            // or if it is the current file
            if (!markedNotFound && !filename.equals(currentFileName)) {
                // load the file to merge it into the current cache and delete it
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME", filename);
                intent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.MERGE_AND_DELETE", true);
                // The loader result arrives at AudioCacheLoaderReceiver with the same
                // MERGE_AND_DELETE flag.
                startService(intent);
            }
        }
    }

    /**
     * The error carries the key in FILE plus a message. Listeners can then tie the failure to one
     * item.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILE", key);
        localBroadcast.sendBroadcast(errorIntent);
    }


    /**
     * Example: with current "a" and a call with "b", the map is registered and saved under "a",
     * then switchCacheTo("b", false) adopts b's registered map or starts a fresh one and loads
     * "b". The same name returns at once. With no current name yet, the current content moves over
     * to the new name. An empty name does nothing.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            // ensure that the current cache has been saved,
            // before we switch to a new one
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // no current file yet, so keep the current content in the new cache
                    switchCacheTo(fileName, true);
                    return;
                } else {
                    // Keeping the outgoing map registered lets a later switch back to this name
                    // adopt it instead of reloading from disk.
                    AudioCacheService.putCacheMap(currentFileName, currentCache);
                    saveCache(currentFileName);
                }
            }
            // select the AudioCache corresponding to the given filename
            switchCacheTo(fileName, false);
        }
    }

    /**
     * True only for a non-null key present in the pending set.
     */
    final boolean isQueued(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Same as enqueueDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. The status changes when the
            // downloader's CANCELLED result arrives, not here.
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent downloadIntent = new Intent("com.example.djpipipicalonmanturemixoffline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI", fromUri);
                // The timestamp and the cache file name are sent with the cancel request, as with
                // the download request.
                downloadIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns false, touching nothing, when there is no cache, the key is null or empty, or the
     * key is not flagged cached. An existing file is deleted
     * asynchronously and the flags change only in the callback; a missing file just clears the
     * flags, with no broadcast. True is returned even when the stored path is empty.
     */
    public final boolean deleteCachedFile(String key) {
        if ((currentCache == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        // delete the associated file, if it has been cached
        if (currentCache.isCached(key)) {
            String path = currentCache.getPath(key);
            if ((path != null) && (path.length() > 0)) {
                if ((new File(path)).exists()) {
                    // The callback runs after the background delete. It updates the flags, sets
                    // READY and broadcasts DELETED, or broadcasts an error message on failure.
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                currentCache.setCached(key, false);
                                currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,
                                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    // FileDeleteTask is given the path to delete and reports the outcome through
                    // the callback.
                    FileDeleteTask deleteFileTask = new FileDeleteTask(callback);
                    deleteFileTask.execute(path);
                } else {
                    // A flagged file that is already gone is unflagged at once, and no broadcast
                    // is sent.
                    currentCache.setCached(key, false);
                    currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map, an empty item is returned rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final boolean hasCachedFile(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    /**
     * Without a map, an empty path is returned.
     */
    public final String getCachedFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    /**
     * Looks up the key stored for a file name in the current map, or returns an empty string
     * without one.
     */
    public final String getItemKey(String fileName) {
        if (currentCache != null) {
            return currentCache.getKey(fileName);
        }
        return "";
    }

    /**
     * Announces both plain loads and successful merge-and-delete loads.
     */
    final void broadcastLoaded(String fileName) {
        Intent announceIntent = new Intent();
        announceIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.LOADED");
        announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(announceIntent);
    }

    /**
     * Sent for cancelled saves and cancelled loads, using the name of the affected cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent announceIntent = new Intent();
        announceIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.CANCELLED");
        announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(announceIntent);
    }

    /**
     * Static, so the maps live as long as the process, beyond any one service instance. It is
     * created lazily by putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A cache file name to load once the running save finishes. loadFile and the LOADED handler
     * clear it when that name is loaded.
     */
    private String queuedFileName = "";

    /**
     * Broadcast receiver that receives message from a downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name the download was started for, as sent by enqueueDownload or
            // cancelDownload.
            String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.AUDIO_CACHE_FILENAME");
            // A result whose cache file is not current is still applied if the current map
            // contains the key.
            final boolean isCurrentFile = (fileName != null) && fileName.equals(currentFileName);
            // The actions are tested in separate ifs, but an intent carries one action, so at most
            // one branch runs.
            if ("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrentFile || currentCache.contains(fromUri))) {
                    String path = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.TO_PATH");
                    // Marking DOWNLOADING goes through the map's listener, which stamps
                    // lastChangeTime and broadcasts the status change.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent announceIntent = new Intent();
                    announceIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.DOWNLOADING");
                    announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI", fromUri);
                    announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(announceIntent);
                }
            }
            if ("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        final String filePath = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.TO_PATH");
                        // The item is flagged cached before its status changes, so listeners
                        // reacting to DOWNLOADED see the flag already set.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.djpipipicalonmanturemixoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djpipipicalonmanturemixoffline.extra.AUTOPLAY_INTENT");
                            // start the autoplay activity
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // isActive must be read before the key is removed, because isQueued is
                        // false afterwards. Example: a queued key from another cache file gives
                        // true here, then false once removed.
                        boolean isActive = isCurrentFile || isQueued(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // inform the recipient that the file has been successfully downloaded
                        broadcastDownloaded(fromUri, filePath);
                        // optionally stop the foreground notification
                        if (isActive) {
                            // When the last active download ends, the count is clamped at zero, a
                            // changed map is saved, and stopForeground(true) removes the
                            // notification.
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, the updater records the download in that file, even
                    // when the current map also held the key. Its SAVED result finds the key
                    // already removed here, so the count is not lowered twice.
                    if (!isCurrentFile) {
                        // let the updater record the download in the cache file it belongs to
                        String filePath = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.TO_PATH");
                        if ((fileName != null) && !fileName.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (filePath != null) && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.djpipipicalonmanturemixoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The three puts that follow then override the
                                // file name, key and path.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrentFile || currentCache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.djpipipicalonmanturemixoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.djpipipicalonmanturemixoffline.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.TO_PATH");
                    String displayName = "";
                    if (filePath != null) {
                        // Takes the text after the last separator, with '/' tried before '\'.
                        // Example: "/music/a/song.mp3" gives "song.mp3", and a path without a
                        // separator is shown whole.
                        int separator = filePath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = filePath.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            displayName = filePath.substring(separator + 1);
                        } else {
                            displayName = filePath;
                        }
                    }
                    // update the user as to the progress we are making
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground notification id updates that notification in
                    // place, instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrentFile || currentCache.contains(fromUri))) {
                    // The status is set for every matching result. The pending set and the counter
                    // change only for active downloads.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    boolean isActive = isCurrentFile || isQueued(fromUri);
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.djpipipicalonmanturemixoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrentFile || currentCache.contains(fromUri))) {
                    // mark the failing download as having an error
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // A non-empty message is forwarded with the key. Otherwise the generic error
                    // without a key is sent.
                    String errorMessage = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent announceIntent = new Intent();
                        announceIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.ERROR");
                        announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.ERROR_MESSAGE", errorMessage);
                        announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILE", fromUri);
                        localBroadcast.sendBroadcast(announceIntent);
                    } else {
                        broadcastError();
                    }
                    // Same bookkeeping as CANCELLED: an active download leaves the pending set and
                    // may end foreground mode.
                    boolean isActive = isCurrentFile || isQueued(fromUri);
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives results from a CacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djpipipicalonmanturemixoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // broadcast a message stating that the given cache has been saved
                String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME");
                // Results for names other than savingFileName are ignored. An earlier save
                // superseded by a later startSaving cannot mark the later one done.
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // remember the time the save started; later changes may not be in the file
                    lastSaveTime = saveStartTime;
                    // perform the broadcast
                    Intent announceIntent = new Intent();
                    announceIntent.setAction("com.example.djpipipicalonmanturemixoffline.AudioCache.broadcast.SAVED");
                    announceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    announceIntent.putExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(announceIntent);
                    // and reset the savingFileName flag
                    savingFileName = "";
                    // A load queued behind this save starts now that the save is finished.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // start loading a queued file
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.djpipipicalonmanturemixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // broadcast a message stating that the given cache operation has been cancelled
                String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved for the next save.
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    // and reset the savingFileName flag
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // start loading a queued file
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.djpipipicalonmanturemixoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // broadcast a message stating that the given cache operation has encountered an error
                String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged, so saveCurrentCache will try
                // again later.
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    // and reset the savingFileName flag
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // start loading a queued file
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives results from a CacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED result serves two purposes. A merge-and-delete load folds the current map
            // into the loaded one, while a plain load selects the loaded map if its name is still
            // current.
            if ("com.example.djpipipicalonmanturemixoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // the file may only have been loaded to merge its content
                // into the current cache and then be deleted
                String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.djpipipicalonmanturemixoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // Example: with current "a" and a merge of "old", the map registered as
                        // "old" absorbs a's map, becomes current, and is registered under "a". The
                        // file "old" is then deleted and flagged, and its registry entry is
                        // removed.
                        if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {
                            // select the AudioCache corresponding to the given fileName
                            AudioCacheMap newCache = AudioCacheService.getCacheMap(fileName);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = cacheStatusListener;
                                if ((newCache != currentCache) && (currentCache != null)) {
                                    newCache.merge(currentCache);
                                }
                                currentCache = newCache;
                                // The merged map is registered under the current name, because
                                // currentFileName does not change during a merge.
                                AudioCacheService.putCacheMap(currentFileName, currentCache);
                                // also delete the corresponding cache file
                                File sourceFile = AudioCacheService.this.getFileStreamPath(fileName);
                                final String filePath = sourceFile.getAbsolutePath();
                                if (sourceFile.exists()) {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // the result is ignored
                                        }
                                    };
                                    FileDeleteTask deleteFileTask = new FileDeleteTask(callback);
                                    deleteFileTask.execute(filePath);
                                }
                                // remember that a file with this name was deleted
                                markNotFound(AudioCacheService.this, fileName);
                                // Removing the entry keeps a later lookup of the old name from
                                // finding the map that is now current.
                                if ((fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // remember the time of the change
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            // broadcast a message stating that the operation has been successful
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // we are just loading a file
                        if (fileName.equals(currentFileName)) {
                            // select the AudioCache corresponding to the given fileName
                            switchCacheTo(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // remember the time of the change
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            // broadcast a message stating that the operation has been successful
                            broadcastLoaded(fileName);
                            // Clearing the guard last lets the same name be loaded again later.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.djpipipicalonmanturemixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // broadcast a message stating that the given cache operation has been cancelled
                String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME");
                // Only the load still tracked in loadingFileName is reported as cancelled.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    // and reset the loadingFileName flag
                    loadingFileName = "";
                }
            } else if ("com.example.djpipipicalonmanturemixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.djpipipicalonmanturemixoffline.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged, so mergeAndDelete stops requesting it;
                // nothing is broadcast.
                if (mergeAndDelete) {
                    // remember that a file with this fileName was deleted
                    markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && fileName.equals(loadingFileName)) {
                    // broadcast a message stating that the given file could not be found;
                    broadcastError();
                    // and reset the loadingFileName flag
                    loadingFileName = "";
                }
            } else if ("com.example.djpipipicalonmanturemixoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // broadcast a message stating that the given cache operation has encountered an error
                String fileName = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.djpipipicalonmanturemixoffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast. Only the
                // tracked plain load reports an error.
                if (!mergeAndDelete && (fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    // and reset the loadingFileName flag
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives results from an AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // Handles downloads that were recorded into another cache file. It mirrors the
            // DOWNLOADED handling without touching the current map. Here the active state comes
            // only from the pending set.
            if ("com.example.djpipipicalonmanturemixoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String filePath = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.djpipipicalonmanturemixoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djpipipicalonmanturemixoffline.extra.AUTOPLAY_INTENT");
                        // start the autoplay activity
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before removal, as in the downloader receiver. A key already removed by
                    // DOWNLOADED gives false, so the counter is lowered once per download.
                    boolean isActive = isQueued(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // inform the recipient that the file has been successfully downloaded
                    broadcastDownloaded(fromUri, filePath);
                    // optionally stop the foreground notification
                    if (isActive) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.djpipipicalonmanturemixoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.KEY");
                // Cancelled or failed updates act only for keys still pending. They release the
                // download without any broadcast.
                if ((fromUri != null) && (fromUri.length() > 0) && isQueued(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.djpipipicalonmanturemixoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.djpipipicalonmanturemixoffline.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isQueued(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Same ending as the other results: when the last active download ends, a
                    // changed map is saved and the foreground notification is removed.
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}

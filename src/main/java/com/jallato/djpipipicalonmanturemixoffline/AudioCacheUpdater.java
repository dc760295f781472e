/*
 * Handles SET_DOWNLOADED requests by marking one key as downloaded at a given path in a named
 * cache file. It uses the map AudioCacheService has registered under that name, else loads the
 * file, else starts an empty map of the default size; it then saves the map to the file and
 * broadcasts SAVED or ERROR along with the request's extras. The service runs in the foreground
 * while it works.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Records a finished download in the cache file it was started for, when that file is not the
 * current one of AudioCacheService, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.example.djpipipicalonmanturemixoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.djpipipicalonmanturemixoffline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.djpipipicalonmanturemixoffline.extra.KEY";
    static final String EXTRA_PATH = "com.example.djpipipicalonmanturemixoffline.extra.PATH";
    private static final String BROADCAST = "com.example.djpipipicalonmanturemixoffline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares AudioCacheSaver's notification id and channel.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a fresh map lets the first download still be
                    // recorded and saved.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and cached flag are set before the status so a status listener on a registered
            // map already sees the finished item.
            cacheMap.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The request intent itself is passed as the extras, so receivers get the filename, key
        // and path back.
        AudioCacheSaver.broadcast(this, BROADCAST + result, intent);
    }
}

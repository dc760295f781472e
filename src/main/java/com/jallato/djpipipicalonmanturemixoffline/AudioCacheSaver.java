package com.jallato.djpipipicalonmanturemixoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.example.djpipipicalonmanturemixoffline.extra.FILENAME";
    private static final String BROADCAST = "com.example.djpipipicalonmanturemixoffline.AudioCacheSaver.broadcast.";
    /**
     * Distinct from AudioCacheService's own notification, which the saver must not remove.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService has to call startForeground promptly.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    static void broadcast(Service service, String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, BROADCAST + result, new Intent().putExtra(EXTRA_FILENAME, filename));
    }
}

/*
 * Operations a bound client may call on the audio cache: per-key setters and queries that match
 * AudioCacheMap's, plus queuing, starting and cancelling downloads and choosing the current cache
 * file.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may call; the service's LocalBinder hands it out.
 */
public interface AudioCacheApi {
    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    /**
     * The boolean result tells whether the request was accepted; autoplayIntent goes with the
     * autoplay flag.
     */
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void mergeAndDelete(String filename);

    void setCurrentFile(String fileName);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    String getCachedFilePath(String key);

    String getItemKey(String fileName);
}

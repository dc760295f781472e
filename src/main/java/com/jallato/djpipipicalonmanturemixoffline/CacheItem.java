package com.jallato.djpipipicalonmanturemixoffline;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where the file of a key is stored, its size, its status and
 * whether the file has been downloaded.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

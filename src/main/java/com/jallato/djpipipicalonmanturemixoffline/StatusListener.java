/*
 * Called with a key and the CacheItem status that key has just moved to.
 */
package com.jallato.djpipipicalonmanturemixoffline;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}

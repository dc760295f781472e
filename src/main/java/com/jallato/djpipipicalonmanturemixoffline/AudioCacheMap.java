/*
 * Holds the CacheItems of one cache file in an access-ordered LinkedHashMap capped at maxItems,
 * evicting the least recently accessed entry on insert and deleting its file. Setters create
 * missing entries through item(), while getters fall back to a fresh empty CacheItem without
 * inserting. The map is saved and loaded with Java serialization, and the listeners are transient,
 * so a loaded map has none until they are assigned again. Reads and writes of items lock on the
 * map itself; setStatus calls its listener outside that lock.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the URL they are downloaded from. At most maxItems
 * are kept: the least recently used one is evicted and its downloaded file deleted.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * With maxItems 0, every put makes size 1 > 0 and evicts the entry just added, so this map
     * never holds an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient StatusListener statusListener;
    public transient FileDeleteListener deleteListener;
    /**
     * Serialized with the map, so a loaded map keeps its capacity.
     */
    private final int maxItems;
    /**
     * The third argument true selects access order: get (through item, getItem, isCached) moves an
     * entry to the end, containsKey does not. With maxItems 2, putting A and B, reading A, then
     * putting C evicts B.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Checked after each put, so the size exceeds maxItems by at most one and at most one
            // entry goes per put.
            if (size() <= maxItems) {
                return false;
            }
            // Runs inside the lock of the put's caller, so the delete listener is called while the
            // map is locked.
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int maxItems, FileDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map from one of the app's private files.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    private void deleteFile(String key, CacheItem item) {
        // The entry is dropped either way; only a cached item with a non-empty path has its file
        // deleted.
        if (item.cached && item.path.length() > 0) {
            boolean result = new File(item.path).delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, item.path, result);
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // The listener fires only when the status really changes; comparing and assigning
            // happen under the lock.
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        // Two separate locked steps, so another thread can see the new size with the old status.
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getPath(String key) {
        // An unknown key yields the empty item's path and creates no entry.
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The cache directory plus the file name guessed from the URL.
     */
    public String createPath(String key) {
        // URLUtil.guessFileName takes the name from the URL, so ".../song.mp3" becomes "song.mp3"
        // in the public Music directory.
        return new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The key whose path ends in the given file name, or "".
     */
    public synchronized String getKey(String fileName) {
        // Iterates in access order and returns the first match; endsWith is a plain suffix test,
        // so "a.mp3" also matches "/Music/aa.mp3".
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.endsWith(fileName)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The copy is taken under the other map's lock, which is released before this map is
        // locked, so both locks are never held at once.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Existing entries win; added entries share the other map's CacheItem objects, and
                // each put can evict this map's eldest entry.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}

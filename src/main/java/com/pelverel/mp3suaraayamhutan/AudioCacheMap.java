package com.pelverel.mp3suaraayamhutan;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's entries, keyed by url. The cache service changes it on the main thread while
 * AudioCacheSaver writes it on a worker thread, so every access holds the map's lock; the
 * listeners are called outside it.
 */
public class AudioCacheMap {

    /** Told of a file the map deleted by itself, with the outcome. */
    public interface DeleteListener {
        void onFileDeleted(String url, String toPath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    private DeleteListener deleteListener;
    private StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Copies other's entries into this map; on the same url other's entry wins. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /** Tracks the url if it was not, and tells the status listener. */
    void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            getOrAdd(url).state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        getOrAdd(url).downloaded = downloaded;
    }

    synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    synchronized void setProgress(String url, int progress) {
        getOrAdd(url).progress = progress;
    }

    /** A tracked url gives its entry's path; any other key is taken as a path already. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : key;
    }

    /** The app's cache directory, which Android gives as java.io.tmpdir, holds the copies. */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The url's hash keeps apart urls that end in the same file name. */
    String createPath(String url) {
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** A copy kept at another path is deleted, since nothing would find it any more. */
    void setPath(String url, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = getOrAdd(url);
            oldPath = item.fileName;
            item.fileName = path;
        }
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean result = new File(oldPath).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(url, oldPath, result);
            }
        }
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem getOrAdd(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /** One line an entry: url, state, downloaded, progress and path, tab-separated. */
    synchronized void writeTo(Writer writer) throws IOException {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.downloaded + "\t"
                    + item.progress + "\t" + item.fileName + "\n");
        }
    }

    /** Reads what writeTo wrote into a new map without listeners. */
    static AudioCacheMap readFrom(BufferedReader reader) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Not a cache entry: " + line);
            }
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[3]);
            }
            catch (IllegalArgumentException ex) {
                throw new IOException("Not a cache entry: " + line, ex);
            }
            item.downloaded = Boolean.parseBoolean(fields[2]);
            item.fileName = fields[4];
            map.items.put(fields[0], item);
        }
        return map;
    }
}

package com.pelverel.mp3suaraayamhutan;

/**
 * Told of every status change in an AudioCacheMap; url is the entry's key.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}

package com.pelverel.mp3suaraayamhutan;

/**
 * One url's entry in an AudioCacheMap.
 */
public class CacheItem {

    /**
     * READY to CANCELLED are the download states the cache service sets; NONE and PLAYING to
     * STOPPED are set by the screens, which mirror the player in them.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** A local copy is kept. */
    public boolean downloaded;
    /** The path of the local copy, "" when none was given. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}

package com.pelverel.mp3suaraayamhutan;

/**
 * The cache service as the screens hold it (AudioCacheService implements it). The screens use no
 * member of it.
 */
public interface CacheManager {
}

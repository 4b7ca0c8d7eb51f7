package com.pelverel.mp3suaraayamhutan;

/**
 * What a playlist manager last did with its playlist. The managers persist it by name (preference
 * "STATUS") and send it as the STATUS extra, so the constants keep these spellings.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

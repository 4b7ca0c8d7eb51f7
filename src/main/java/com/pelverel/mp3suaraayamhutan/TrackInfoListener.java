package com.pelverel.mp3suaraayamhutan;

/**
 * Told the tags of a track once per lookup, on the main thread; null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}

package com.pelverel.mp3suaraayamhutan;

/**
 * How the audio service plays a track. STREAM is first: the screens send its ordinal, 0, as the
 * PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}

package com.pelverel.mp3suaraayamhutan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist. So far only the parts the playlist managers and the Playlist model
 * use; the playback issue completes it.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** A playlist manager read a fresh playlist from its file (called on the manager's worker thread). */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager rebuilt the given (source) playlist (called on the manager's worker thread). */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.pelverel.mp3suaraayamhutan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current track of its playlist with MediaPlayer. The screens bind it (START) to reach
 * its getters, send it the player's actions as started intents, and follow it through its local
 * broadcasts. Durations and positions are milliseconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.pelverel.mp3suaraayamhutan.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.pelverel.mp3suaraayamhutan.extra.";
    private static final String BROADCAST_PREFIX = "com.pelverel.mp3suaraayamhutan.broadcast.";
    /** The playlist managers' extra that names the list of their PLAYLIST_LOADED broadcast. */
    private static final String MANAGER_PLAYLIST_ID =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL = 1000L;

    /** The running service, for the managers' hooks; read and written on the main thread. */
    private static AudioService instance;
    /** The last list a manager read fresh from its file (written on the manager's worker thread). */
    private static volatile Playlist loadedPlaylist;

    /** Set by the screens, always to 0 (the PLAYER_TYPE they send); nothing reads it. */
    int playerType;
    /** Set by the screens, always to false; nothing reads it. */
    private boolean resume;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** The track in the player and the id of the list it came from. */
    private AudioItem currentItem;
    private String currentPlaylistId;
    private String nowPlayingText = "";
    /** A PLAY waiting for its list: the list's id and the track to play once it is loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition()));
            handler.postDelayed(this, POSITION_INTERVAL);
        }
    };

    /** Plays the waiting PLAY once the manager of its list broadcasts that it loaded the list. */
    private final BroadcastReceiver loadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loaded = loadedPlaylist;
            if (loaded != null && pendingPlaylistId.equals(loaded.id)
                    && pendingPlaylistId.equals(intent.getStringExtra(MANAGER_PLAYLIST_ID))) {
                broadcastManager.unregisterReceiver(this);
                pendingPlaylistId = null;
                playlist = loaded;
                play(pendingTrackIndex);
            }
        }
    };

    /** A playlist manager read a fresh playlist from its file (called on the manager's worker thread). */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
        updatePlaylist(playlist);
    }

    /** A playlist manager rebuilt the given (source) playlist (called on the manager's worker thread). */
    static void onPlaylistExpanded(Playlist playlist) {
        updatePlaylist(playlist);
    }

    /** On the main thread, a running service that holds the same list takes this one. */
    private static void updatePlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.replacePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Takes the new list of the same screen, keeping the track in the player as its current one.
     * An empty list leaves the service's list as it is.
     */
    private void replacePlaylist(Playlist newList) {
        if (playlist == null || playlist == newList || !playlist.isSamePlaylist(newList)
                || newList.size() == 0) {
            return;
        }
        int index = newList.indexOf(currentItem);
        if (index != -1) {
            newList.setCurrentIndex(index);
        }
        newList.playbackState = state;
        playlist = newList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, trackIndex, intent);
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) && playlist != null) {
            int before = playlist.getCurrentIndex();
            if (ACTION_NEXT.equals(action)) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            if (playlist.getCurrentIndex() != before) {
                prepare();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY from a finished download names a list the service does not hold: it fires the
     * manager's LOAD and plays when the manager broadcasts that list loaded.
     */
    private void waitForPlaylist(String playlistId, int trackIndex, Intent intent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        IntentFilter filter = new IntentFilter(intent.getStringExtra(
                EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.unregisterReceiver(loadedReceiver);
        broadcastManager.registerReceiver(loadedReceiver, filter);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the track at this index of the list (with no valid index, the first in play order).
     * A track paused in the player resumes where it was; one playing or preparing goes on.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        if (!playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        if (state == PlaybackState.Stopped || !AudioItem.areSame(item, currentItem)
                || !TextUtils.equals(playlist.id, currentPlaylistId)) {
            prepare();
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Loads the list's current track into a new player; it starts once prepared. */
    private void prepare() {
        AudioItem item = playlist.getCurrentItem();
        releasePlayer();
        currentItem = item;
        currentPlaylistId = playlist.id;
        nowPlayingText = item.title;
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the track again; otherwise the next one, or stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mediaPlayer.start();
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() != before || getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
            prepare();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    /** Stops, then reports the track that could not be played (after Stopped, which clears titles). */
    private void fail() {
        stop();
        send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, nowPlayingText)));
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Broadcasts the new state and keeps the playlist's copy of it. While playing, the position is
     * broadcast every second and the service is in the foreground with its notification.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL);
            startForeground(NOTIFICATION_ID, createNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
            stopSelf();
        }
    }

    /** The track's title; a tap reopens the screen that owns the list (its class name is the id). */
    private Notification createNotification() {
        Intent screen = new Intent().setClassName(this, currentPlaylistId)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very list (not a copy): the screen and the service share it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is in the player, ready: its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** The track comes from the web rather than from the app or the device. */
    public boolean isStreaming() {
        return currentItem != null
                && (currentItem.type == AudioItem.TrackType.REMOTE || currentItem.type.isLiveStream());
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        broadcastManager.unregisterReceiver(loadedReceiver);
        instance = null;
        super.onDestroy();
    }
}

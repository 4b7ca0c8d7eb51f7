/*
 * Tests the player service under Robolectric with a shadow media player that reports every source
 * as 3000 ms long. One local receiver records STATE_CHANGED states and ERROR messages in arrival
 * order. Each test builds the three asset tracks of Audio279886 through Playlist.PlaylistExpander
 * and drives the service by calling onStartCommand with its own action strings. Time passes only
 * when the main looper is idled for a set number of milliseconds, so preparation, playback
 * position and track completion happen at points the test chooses.
 */
package com.pelverel.mp3suaraayamhutan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player's intents as the screens send them, on Audio279886's asset tracks. The host's media
 * player is told, as a device would know, that each track lasts 3 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.pelverel.mp3suaraayamhutan.";
    /**
     * The class the playlist is owned by and the notification must open.
     */
    private static final String SCREEN = PREFIX + "Audio279886";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * State extras in the order they were broadcast.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo takes a duration of 3000 ms and a preparation delay of 0, so preparing
        // finishes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions share one receiver and are told apart by the action's suffix.
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @Test
    public void playOfAnAssetTrackReachesPlayingAndBroadcastsIt() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Preparing is broadcast before Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Suara Ayam Hutan 1", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The Intent stored in the notification's tap action: it opens the screen and marks the
        // launch as coming from the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesAtTheSamePosition() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        play(1);
        // Advances the playback position to 1000 ms; the second 1000 ms, while paused, must not
        // move it.
        idle(1000);
        send(service.getPauseAction());
        idle(1000);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1000, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        play(2);
        // With repeat OFF, next on the last track (index 2) stays there.
        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        // Previous goes from index 2 to index 1, titled Suara Ayam Hutan 2.
        send(service.getPreviousAction());
        assertEquals("Suara Ayam Hutan 2", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From index 1, previous goes to 0 and then wraps to 2.
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());
        // Next from the last track wraps to index 0.
        send(service.getNextAction());
        assertEquals("Suara Ayam Hutan 1", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void completionPlaysOnAndStopsWrapsOrRepeatsAtTheEnd() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        play(0);
        // 3500 ms passes the 3000 ms end of track 0, so playback moves on to track 1, which is 500
        // ms in.
        idle(3500);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Track 1 ends 2500 ms later and track 2 ends at 5500 ms; with repeat OFF nothing follows,
        // so the player stops on index 2.
        idle(6000);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(2);
        // With ALL_TRACKS, the end of track 2 wraps to track 0.
        idle(3500);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Track 0, 500 ms in, ends after 2500 ms; ONE_TRACK plays the same index again.
        idle(3000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aTrackThatFailsToPrepareBroadcastsError() {
        // A single asset track whose file is not among the assets, so preparing fails.
        service.setPlaylist(template().expand(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"asset"}).build());
        play(0);
        assertEquals(Arrays.asList("Unable to play Missing"), errors);
        // The failed prepare ends in Stopped, after one error message built from the track's
        // title.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states);
    }

    @Test
    public void playOfAListTheServiceDoesNotHoldLoadsItThenPlays() throws IOException {
        // Saves the playlist to a file and builds the manager intent that loads it back.
        new Playlist.PlaylistLoader(playlist(Playlist.RepeatMode.OFF)).save(app, "Audio279886_playlist.json");
        Intent load = Audio279886_PlaylistManager.createLoadIntent(app, "Audio279886_playlist.json");
        // The PLAY carries the list's id and its load intent; the service, holding no such list,
        // fires the load intent, which is queued as a started service.
        service.onStartCommand(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio279886_PlaylistManager.getPrefix())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);

        Audio279886_PlaylistManager manager =
                Robolectric.buildService(Audio279886_PlaylistManager.class).create().get();
        // Runs that queued load inline; the idle below delivers the loaded list to the service,
        // which then plays index 2.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        idle(0);
        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals("Suara Ayam Hutan 3", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /** The list's template as screen 86 builds it. */
    private Playlist.PlaylistExpander template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio279886/playlist_765276_495624_279886";
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        expander.ownerClassName = SCREEN;
        return expander;
    }

    /** Screen 86's three asset tracks. */
    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        // Tracks come from four parallel resource arrays: files, titles, descriptions and types.
        Playlist.PlaylistExpander expander = template().fromResources(app, R.array.Audio279886_track_files,
                R.array.Audio279886_track_titles, R.array.Audio279886_track_descriptions,
                R.array.Audio279886_track_types);
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    /** A screen's play button or row: the service's PLAY with the track's index. */
    private void play(int trackIndex) {
        // Uses the service's own PLAY action string, as a screen does.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex), 0, 1);
        idle(0);
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the shadow clock and runs every task due by then; 0 runs only what is already
        // due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

/*
 * Shows a fixed list of audio tracks with a player bar (play, pause, previous, next, seek, shuffle
 * and repeat) and drives playback through a bound AudioService. Per-track context menus can cache
 * a track, share it, show its tags or stream details, or set it as ringtone, notification or alarm
 * sound. The playlist comes either straight from resource arrays or, when Playlist.isExpandable
 * says so, from Audio279906_PlaylistManager, which is started with load, save or expand actions
 * and answers through local broadcasts handled by PlaylistManagerReceiver. The playlist field, the
 * audioService reference and the shuffle and repeat modes saved in shared preferences are the
 * state shared by the playback, menu and receiver code. onCreate picks the playlist source,
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, while AudioServiceReceiver ignores playback events unless the service is playing
 * this activity's playlist.
 */
package com.pelverel.mp3suaraayamhutan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three listener interfaces route control-bar button clicks to onClick, row taps to
 * onItemClick and row long-press menus to onCreateItemContextMenu; the menu choices themselves are
 * handled in onContextItemSelected.
 */
public class Audio279906 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
  /**
   * Path given to Playlist.PlaylistExpander both when the playlist is built directly from
   * resources in onCreate and when a full expansion is requested through the playlist manager.
   */
  private static final String EXPANDED_FILENAME = "Audio279906/playlist_765276_495624_279906";
  /**
   * File name sent with every load, save and expand request, and used for the load intent embedded
   * in cache-and-play requests, so all of them read and write the same saved playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio279906_playlist.json";
  /**
   * Cache file the cache service switches to as soon as it connects; the activity-specific file
   * named next is then merged into it.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  private static final String LOCAL_CACHE_FILENAME = "Audio279906_cache.dat";
  /**
   * Values 1 to 3 serve both as the pending request type and as the runtime permission request
   * code, so onRequestPermissionsResult can map a result straight back to the ringtone,
   * notification or alarm action.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen; it is kept apart from 1 to 3 so
   * onActivityResult cannot confuse it with a permission request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Name of the shared preferences file that stores the shuffle and repeat modes; the list scroll
   * index and player state go to the activity's own getPreferences file instead.
   */
  private static final String PREFERENCES_NAME = "com.pelverel.mp3suaraayamhutan.AudioActivity";
  private static final String SAVED_LIST_INDEX = "listIndex";
  private static final String SAVED_PLAYER_STATE = "playerState";
  private static final String SAVED_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";
  private static final String SAVED_CURRENT_TRACK = "currentTrack";

  /**
   * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;

  /**
   * Context menu group ids. Each menu item's id is the track index, so onContextItemSelected picks
   * the action from the group and the track from the item id. onCreateItemContextMenu adds groups
   * 1, 2, 3, 4 and 6; the remaining groups are still dispatched in onContextItemSelected.
   */
  private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
  private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
  private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;
  private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
  private static final int AUDIO_INFO_CONTEXT_MENU_GROUP_ID = 6;
  private static final int CACHE_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
  private static final int CACHE_CONTEXT_MENU_GROUP_ID = 12;
  private static final int CACHE_REMOVE_CONTEXT_MENU_GROUP_ID = 13;
  private static final int PLAYER_PLAY_CONTEXT_MENU_GROUP_ID = 14;
  private static final int PLAYER_PLAY_RELOAD_CONTEXT_MENU_GROUP_ID = 15;
  private static final int PLAYER_PAUSE_CONTEXT_MENU_GROUP_ID = 16;
  private static final int PLAYER_STOP_CONTEXT_MENU_GROUP_ID = 17;
  private static final int PLAYER_RESUME_CONTEXT_MENU_GROUP_ID = 18;
  private static final int CACHE_REMOVE_PERMANENT_CONTEXT_MENU_GROUP_ID = 19;

  private static boolean enabled = true;
  /**
   * Shared helper that isParentReachable asks about the parent screen.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  private int toolbarColor;
  private String statusText;
  /**
   * Label id resolved in onCreate while it is still -1; used for the fallback share text when a
   * track yields no description.
   */
  int stationId = -1;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; each use checks it for
   * null because menu, broadcast and click handlers can run before the service connects.
   */
  private AudioService audioService;
  private boolean cacheBound;
  /**
   * Set when cacheConnection connects; where it is null, the cache actions fall back to intents
   * sent to AudioCacheService, and the rest skip the cache step.
   */
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Carry a ringtone, notification or alarm request across the explanation dialog, the runtime
   * permission prompt and the write-settings screen. -1 in either field means nothing is pending;
   * each cancel, denial or completion path puts both back to -1.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Playlist shown by the list. After the service connects it may be the very object the service
   * holds, and it is replaced whenever the manager reports a loaded or expanded playlist.
   */
  private Playlist playlist;
  private CacheManager cacheClient;
  /**
   * Read from PodcastPreferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Obtained in onCreate; onStart registers the receivers through it and onStop unregisters them.
   */
  private LocalBroadcastManager localBroadcastManager;
  private Toast toast = null;
  /**
   * Starting tints, replaced by applyThemeColors at the end of onCreate and again when the toolbar
   * swatch is ready.
   */
  private int activeTint = -536870913;
  private int inactiveTint = -536870913;
  /**
   * serviceBindRequested is set before bindService so onStart and playTrackAt never bind twice
   * while a connection is pending; serviceBound turns true in onServiceConnected. onStop unbinds
   * when either is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Whether the playlist has to go through the playlist manager. It decides whether onStop saves
   * and onRestart reloads, and it is kept in the instance state because onCreate does not
   * recompute it while the manager is busy and saved state exists.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification; the first track then starts
   * once both the playlist and the service are ready, and the flag is cleared after that single
   * attempt.
   */
  private boolean autoPlayPending;
  /**
   * Menu switches read when building the track context menu and when acting on its choices; all
   * start true and nothing in the activity assigns them again.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When true, onCreateOptionsMenu pins the share item as an action icon; otherwise the item is
   * removed from the menu.
   */
  private boolean shareActionShown = true;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Flipped by the blink runnable so the current-time label alternates between shown and hidden
   * while paused.
   */
  private boolean blinkState = false;
  /**
   * Created with the activity, so posted runnables run on the main thread; it removes the progress
   * dialog and shows track info on behalf of lookup callbacks.
   */
  private final Handler handler = new Handler();
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Refresh item from the options menu, or null when the menu is not built yet or the refresh
   * action is not wanted. refreshInProgress records that the spinner was asked for before the item
   * existed, so onCreateOptionsMenu can show it once the menu is ready.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Contents of the track info dialog. They live in fields and in the instance state so
   * onPrepareDialog can refill the dialog after the activity is recreated; trackInfoScrollY is the
   * saved scroll offset of its scroll view.
   */
  int trackInfoScrollY;
  boolean showingTrackInfo;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being looked up and the task doing it; both are cleared when the lookup
   * ends or fails, or when the progress dialog is cancelled.
   */
  AudioItem pendingItem;
  AsyncLoader pendingTask;
  /**
   * URI of the last stream whose info lookup returned nothing; hasNewHtml uses it to skip a second
   * lookup of the same stream. Being volatile, a write from the fetch callback is visible to later
   * reads on other threads.
   */
  volatile String lastBadHtml;


  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes precedence
   * over autoPlayPending and is consumed after one attempt.
   */
  private int autoPlayTrack = -1;

  /**
   * Each tick flips the current-time label between visible and invisible; the timer is started
   * when playback of this playlist is paused and stopped by stopTrackBlink.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * While the service is playing, copies its position to the seek bar and time label and reposts
   * itself one second later. Once isPlaying is false it stops rescheduling, so refreshPlaybackUi
   * has to post it again when playback resumes.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getCurrentPosition();
          // -1 means the service has no position to report; the label then reads 0:00.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * With both buttons present, shows exactly one of play and pause. Pause appears only when the
   * caller passes true and the service is playing this activity's playlist, so a true argument
   * while another playlist plays still shows play.
   */
  private void updatePlayPauseButtons(boolean showChangeState) {
    boolean showPause = (showChangeState && isPlayingCurrentPlaylist());

    // Button views are looked up on first use and cached, since this can run before the control
    // bar exists; a failed lookup just skips that button.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stores the text in statusText even when the view is missing, because statusText is saved in
   * the instance state and compared with the no-track string elsewhere.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Same lazy lookup and caching as the title; the cached view is also the one the blink runnable
   * toggles.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Acts only once the time label is known; forcing it visible keeps a stop during the hidden half
   * of a blink from leaving the label invisible.
   */
  private void stopTrackBlink() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * True for a non-null URI other than the one whose last lookup failed. Example: after stream u
   * returned no info, lastBadHtml is u, so asking again for u skips the fetch and shows empty
   * info, while any other URI is fetched.
   */
  private boolean hasNewHtml(String newHtml) {
    return ((newHtml != null) && (!newHtml.equals(lastBadHtml)));
  }

  /**
   * False when the cache service is not connected or the name is null or empty; otherwise the
   * cache service maps the name to a path and the file must exist there.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * Makes index the local current track, takes the item from the adapter and, when both that item
   * and the service exist, hands the local playlist to the service and starts its play action for
   * that index. If the service is not bound yet it also binds with the same intent; otherwise the
   * player bar is refreshed at once. With no service nothing plays, although the local index has
   * already moved.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = null;
    if (adapter != null) {
      selectedItem = (AudioItem) adapter.getItem(index);
    }
    if ((selectedItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setResume(false);

      Intent intent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", index);

      startService(intent2);

      // Clearing the cached title view makes refreshPlaybackUi look it up again and replace the
      // title with the service's now-playing text.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent2, audioConnection, BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Creates the adapter on the first call and otherwise swaps in the current playlist, then
   * scrolls to the position saved by savePlaylistState. If the service is connected, a pending
   * auto play runs here: it plays only when the service is stopped, or paused on another playlist.
   * Example: autoPlayTrack 3 with a stopped service plays track 3; with the service playing, or
   * paused on this playlist, nothing starts, and in every case the request is cleared.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio279906);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // The activity's own preferences file, not the one named PREFERENCES_NAME.
    final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt(SAVED_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Without a connected service the auto play request stays pending, and onServiceConnected
    // makes the same attempt later.
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
   * playback state name and current index. commit writes synchronously, so the values are stored
   * before onPause returns.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(SAVED_LIST_INDEX, listIndex);
          if (playlist != null) {
            editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
   * playlist carrying the saved shuffle and repeat modes is placed in the manager's static holder
   * first, then the service is started with the array ids; the reply comes back as a
   * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner runs until one of those hides
   * it.
   */
  private void expandPlaylist() {
    final Intent intent2 = new Intent("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279906_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = EXPANDED_FILENAME;
    expander.folderMode = Playlist.FolderMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    // Has to happen before startService so the manager finds the skeleton when it handles the
    // intent.
    Audio279906_PlaylistManager.setCurrentPlaylist(expander.build());
    intent2.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279906_track_files);
    intent2.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279906_track_titles);
    intent2.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279906_track_descriptions);
    intent2.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279906_track_types);
    intent2.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Tells the manager to save the expanded playlist itself, which is why the PLAYLIST_EXPANDED
    // handler does not call savePlaylist.
    intent2.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent2);

    showRefreshIndicator();
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAgeMillis through unchanged; it
   * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver fall back
   * to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    final Intent intent2 = new Intent("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.action.LOAD", null, this, Audio279906_PlaylistManager.class);
    intent2.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent2.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent2);
  }

  /**
   * The playlist travels through the manager's static holder rather than the intent, so the holder
   * is set before the service starts.
   */
  private void savePlaylist() {
    final Intent intent2 = new Intent("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.action.SAVE", null, this, Audio279906_PlaylistManager.class);
    intent2.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio279906_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent2);
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored mode name, defaulting to SEQUENTIAL when none was saved. valueOf throws
   * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String name = preferences.getString(SAVED_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    // Fallback order: the local playlist's mode, then the service's, then SEQUENTIAL.
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
   * stores the mode and shows the optional toast. With SHUFFLE the local playlist is reshuffled
   * every time, while the service's playlist is reshuffled only when hasSameOrder reports it
   * differs from the local one, or when there is no local playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist playbackServicePlaylist = null;
    if (audioService != null) {
      playbackServicePlaylist = audioService.getPlaylist();
    }
    if (playbackServicePlaylist != null) {
      playbackServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!playbackServicePlaylist.hasSameOrder(playlist)) {
            playbackServicePlaylist.shuffle();
          }
        } else {
          playbackServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    // Persisting here is what makes getSavedShuffleMode, used by the indicator, the options menu
    // and playlist loads, return the new mode.
    final SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor !=  null) {
        editor.putString(SAVED_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern as getSavedShuffleMode, with OFF as the default and the same valueOf exception
   * for an unknown stored name.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String m = preferences.getString(SAVED_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(m);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Pushes the mode to the service first, then to the local playlist, the indicator and
   * preferences; a null toastMessage, as passed from the options menu, shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    final SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(SAVED_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * SHUFFLE keeps the current image and uses the active tint; SEQUENTIAL, and any other mode,
   * loads the plain shuffle icon and uses the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      Drawable drawable = null;
      boolean shuffleActive = false;
      switch (shuffleMode) {
        case SHUFFLE:
          shuffleActive = true;
          break;
        case SEQUENTIAL:
        default:
          drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          break;
      }
      if (drawable != null) {
        shuffleIcon.setImageDrawable(drawable);
      }

      int tint = activeTint;
      if (!shuffleActive) {
        tint = inactiveTint;
      }
      shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Outcome per mode: ALL_TRACKS shows the plain repeat icon and ONE_TRACK the repeat-one icon,
   * both with the active tint; OFF and anything else show the plain icon with the inactive tint.
   * The final setColorFilter call decides the tint in each case.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      Drawable drawable = null;
      int tint = activeTint;
      switch (repeatMode) {
        case ALL_TRACKS:
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatIcon.setColorFilter(color);
          break;
        case ONE_TRACK:
          drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          break;
        case OFF:
        default:
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          tint = inactiveTint;
          break;
      }
      repeatIcon.setImageDrawable(drawable);

      repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * If the refresh item exists, the spinner layout replaces it at once; otherwise
   * refreshInProgress remembers the request for onCreateOptionsMenu and is what
   * onSaveInstanceState stores.
   */
  private void showRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  /**
   * Restores the plain refresh item and always clears the pending flag, so a later
   * onCreateOptionsMenu will not show the spinner.
   */
  private void hideRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshInProgress = false;
  }

  /**
   * Looks up the seek bar again each time, since onStop drops it. When the service is missing or
   * plays another playlist, the bar is reset to an idle state; otherwise it follows the service:
   * the duration sets the maximum, position and total time are shown, the progress updater is
   * posted while playing, a seek listener is installed and the play or pause button follows
   * isPlaying.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
        // Player stopped or playing another playlist
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTrackBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The now-playing text replaces the title only when the title view has not been looked
          // up yet or the title is null or the no-track text, so a title set by a broadcast stays
          // in place.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getCurrentPosition();
          String timeString = null;
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            timeString = TimeFormatter.format(seekPosition);
          } else {
            seekPosition = 0;
            seekBar.setProgress(seekPosition);
            timeString = "0:00";
          }
          setCurrentTimeText(timeString);
          seekPosition = audioService.getDuration();
          timeString = null;
          // -1 from getDuration means no length is available; the total then reads 0:00.
          if (seekPosition != -1) {
            timeString = TimeFormatter.format(seekPosition);
          } else {
            timeString = "0:00";
          }
          setTotalTimeText(timeString);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags act: they seek the service while it plays this playlist and update the
        // time label either way. setProgress calls from the updater arrive with fromUser false and
        // are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar2) {
            // unused
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar2) {
            // unused
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * True only when the service and the local playlist both exist and isSamePlaylist matches them.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Starts SetRingtoneService for the track at index after a chain of checks, each ending with a
   * long toast: external storage must be mounted, a playlist must exist, the index must give an
   * item, the item must not be a live stream, and a ringtone also needs telephony. The item, the
   * playlist folder and the RingtoneManager type go in the intent; the outcome comes back as
   * broadcasts to SetRingtoneReceiver.
   */
  private void setAudioAs(int index, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(index)) {
          selectedItem = playlist.getItem(index);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three RingtoneManager types used by the menus; any other value throws
   * IllegalArgumentException, which would escape from the toast calls in setAudioAs as well.
   */
  private String getRingtoneTypeName(int type) {
    int id = 0;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
   * granted, acts at once. The request type itself is the permission request code, so
   * onRequestPermissionsResult knows which action to finish. When a rationale is due, a dialog
   * explains first and only its OK button requests the permission.
   */
  private void requestStorageAndSetAs(int requestType, int index) {
    pendingRequestType = requestType;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission
                ActivityCompat.requestPermissions(Audio279906.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    } else {
      // Maps the request type to a RingtoneManager type. Example: REQUEST_SET_ALARM, 3, becomes
      // TYPE_ALARM; an unknown type stays -1 and nothing is set, but the pending fields are
      // cleared either way.
      int type = -1;
      switch (requestType) {
        case REQUEST_SET_RINGTONE:
          type = RingtoneManager.TYPE_RINGTONE;
          break;
        case REQUEST_SET_NOTIFICATION:
          type = RingtoneManager.TYPE_NOTIFICATION;
          break;
        case REQUEST_SET_ALARM:
          type = RingtoneManager.TYPE_ALARM;
          break;
      }
      if (type != -1) {
        setAudioAs(index, type);
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Settings.System.canWrite exists from API 23 on; below that no separate grant is checked, so
   * the result stays true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Records the request and explains why the write-settings grant is needed. OK opens the system
   * screen for this app with REQUEST_WRITE_SETTINGS; on return, onActivityResult resumes the same
   * request through requestStorageAndSetAs. Cancel or dismissing the dialog clears the pending
   * request.
   */
  private void requestWriteSettingsAndSetAs(int slot, int index) {
    pendingRequestType = slot;
    pendingTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:com.pelverel.mp3suaraayamhutan"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing the dialog by other means calls the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE hides
   * the ringtone menu entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Reuses a single Toast so quick repeated toggles replace the message on screen rather than
   * queuing one toast per tap; empty or null messages are skipped.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Works out the active tint and a dimmer inactive tint and applies them to the control bar. -1
   * means no color was supplied, and the text color of the toolbar theme is then used when that
   * theme attribute resolves; otherwise the given color is taken. The shuffle and repeat
   * indicators start with the inactive tint and are retinted per mode by their update methods.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeTint = swatchColor;
      }
    } else {
      activeTint = swatchColor;
    }
    inactiveTint = activeTint;

    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
    }

    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(activeTint);
    }

    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(activeTint);
    }

    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(activeTint);
    }
  }

  // Hands the new playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a connected service or a new playlist. When the service holds a
    // playlist that neither matches the local one nor is the same playlist as the new one, the
    // method returns and the service keeps playing its own list.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist playbackServicePlaylist = audioService.getPlaylist();
      if (playbackServicePlaylist != null) {
        Playlist.sync();
        if (!playbackServicePlaylist.matches(playlist)) {
          if (!playbackServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's current index when the item there is the item the service is
          // playing; otherwise finds that item in the new playlist, first by item and then by URI.
          // Example: the service is on track 2 whose URI sits at position 5 of the reloaded list,
          // giving index 5. An index that is not valid in the new playlist is not applied.
          int currentIndex = playbackServicePlaylist.getCurrentIndex();
          if ((currentIndex == -1) || (!AudioItem.areSame(playbackServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              currentIndex = newPlaylist.indexOf(serviceItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new playlist takes over the service's playback state before it is handed to the
        // service.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    // Takes the service from the binder, refreshes the bar and restarts the blink if this playlist
    // is paused. If the service already holds a non-empty playlist that is the same playlist, the
    // activity adopts that object, so its current index and order show in the list and later
    // changes affect both; if the service holds nothing, the local playlist is handed over. A
    // different non-empty playlist is left with the service.
    @Override
    public void onServiceConnected(ComponentName classname, IBinder service) {
      final ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();

      if ((audioService != null) && (isPlayingCurrentPlaylist())) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
          final boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
          if (samePlaylist) {
            playlist = audioPlaylist;
            audioService.playerType = 0;
            audioService.setResume(false);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              ((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setResume(false);
        }
        // A pending auto play is tried once here, under the same rule as in refreshList. Clearing
        // both flags stops refreshList from starting it a second time.
        final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist);
        if (autoPlayTrack >= 0) {
          if (mayAutoPlay) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (mayAutoPlay) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }

      // Show the saved shuffle and repeat modes
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      updateShuffleIndicator(shuffleMode);
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // The cache service first switches to the shared cache file, then merges this activity's own
    // cache file into it, in that order.
    @Override
    public void onServiceConnected(ComponentName classname, IBinder service) {

      final ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      cacheService.switchCache(CACHE_FILENAME);
      cacheService.mergeCache(LOCAL_CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
      cacheBound = false;
      cacheClient = null;
    }
  };

  /**
   * Receives playback broadcasts from the service through LocalBroadcastManager. Each broadcast is
   * dropped while the service is not connected or is playing another playlist, so only this
   * playlist's state reaches the bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        // Do not process intents from other streams or playlists
        return;
      }

      if ("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
        final String stateString = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.STATE");
        intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state string.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Preparing: the title comes from the service, pause is shown already, any blink stops
          // and the position resets to 0:00 until the track is ready.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTrackBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // refreshPlaybackUi reads the duration now that the track is prepared and reposts the
          // progress updater, which stopped itself while nothing played.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTrackBlink();
            break;
          // Paused: play is shown and the time label starts blinking; the blink stops on the next
          // Preparing, Playing or Stopped state.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          // Stopped: the seek bar may be null after onStop, so it is looked up again; the title
          // becomes empty unless it already shows the no-track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTrackBlink();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Redrawn after every state broadcast so the rows reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates apply only once the seek bar exists; a missing extra reads as 0.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no-track string. Non-empty text while the service is stopped
        // blanks the title instead, unless the title already shows no-track, matching what the
        // Stopped state left.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.pelverel.mp3suaraayamhutan.broadcast.ERROR".equals(action)) {
        // Service errors replace the track title; a missing message leaves the title as it was.
        final String errorText = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the playlist manager's replies. Loaded and expanded playlists replace the local one,
   * get the saved shuffle and repeat modes, are synced with the service and shown; a failed load
   * falls back to a full expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the local playlist is replaced: true when the service is connected and
        // holds no playlist or the previous local one, and in that case the new playlist is also
        // handed to it further down.
        boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // The result travels through the manager's static holder; a null result leaves the current
        // playlist and the display untouched.
        Playlist loadedPlaylist = Audio279906_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Saved modes override whatever modes the loaded file holds.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          // Writes the loaded playlist back through the manager, with the modes just applied.
          savePlaylist();

          // samePlaylist being true implies audioService was non-null when it was computed.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          refreshPlaybackUi();
          // Restart the blink timer if the player is paused
          if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a loaded playlist, except that no save is started, as the expand
        // request already asked the manager to save, and the spinner is hidden even when no
        // playlist came back.
        boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio279906_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        hideRefreshIndicator();
      } else if ("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String string = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS");
        if (string != null) {
          // Only an expansion error ends the spinner; save and load errors leave the screen
          // unchanged. valueOf throws for an unknown status string.
          final PlaylistStatus status = PlaylistStatus.valueOf(string);
          if (status == PlaylistStatus.ERROR_SAVING) {
          } else if (status == PlaylistStatus.ERROR_LOADING) {
          } else if (status == PlaylistStatus.ERROR_EXPANDING) {
            hideRefreshIndicator();
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the set-ringtone result and error broadcasts; neither action changes
   * the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // Brings the cache entries in line with the cached files and the player state
  final class CacheSyncTask extends AsyncTask {
    /**
     * Works from the local playlist and the cache service and returns whether any cache entry
     * changed. For each tracked track, a downloaded flag whose file is gone is cleared, and a
     * DOWNLOADED state becomes the flag when the file exists or NONE when not. With the service
     * connected it also starts queued downloads while the network is up, stops PLAYING or
     * STREAMING entries that are not the current track, and gives the current track the player's
     * state. Cancellation is checked before each track.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist current = playlist;
      boolean changed = false;
      if ((current != null) && (cacheService != null)) {
        // Both states are read once per run, so every track is judged against the same values.
        boolean storageAvailable = NetworkState.isAvailable();
        boolean networkAvailable = NetworkState.isConnected();
        if (audioService != null) {
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, isSameAs compares against an empty item, so
          // isCurrent is computed without a null item.
          AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (cacheService.isTracked(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                    cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                    cacheService.setDownloaded(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are downloaded only when the track is downloadable and not a live
                // stream.
                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !isCurrent)) {
                  cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the player: STREAMING or PLAYING while playing,
              // PAUSED when paused, and unchanged in any other player state, which is what the
              // continue does.
              if (playingThisPlaylist && isCurrent) {
                CacheItem.CacheState newState;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the service only the file checks run, and playing, streaming and queued
          // entries keep their state. Each tracked track that reaches the end of the checks counts
          // as a change.
          int count = playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.isTracked(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  cacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                    cacheService.setDownloaded(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Boxed for AsyncTask's Object result; onPostExecute unboxes it.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread after doInBackground; the list is redrawn only when something
     * changed and the task was not cancelled in the meantime.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && (recyclerView != null)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Builds the share text for a track. With a title it is the title, then any of album, artist and
   * year in brackets separated by commas, then the URI when hasShareableUri allows; without a
   * title it is the URI alone. Example: title Dawn, album Birds, artist Field and no year give
   * "Dawn (Birds, Field)" before the URI. A non-empty result is wrapped in the listening_to
   * string; a null item or one with no title and no URI yields an empty string, and callers then
   * use the station label.
   */
  private String describeItem(AudioItem audioItem) {
    String actionDescription = "";
    if (audioItem != null) {
      String itemDescription = null;
      if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
        itemDescription = audioItem.title;
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        if ((hasAlbum) || (hasArtist) || (hasYear)) {
          itemDescription += " (";
          if (hasAlbum) {
            itemDescription += album;
            if (hasArtist) {
              itemDescription += ", " + artist;
            }
            if (hasYear) {
              itemDescription += ", " + year;
            }
          } else if (hasArtist) {
            itemDescription += artist;
            if (hasYear) {
              itemDescription += ", " + year;
            }
          } else if (hasYear) {
            itemDescription += year;
          }
          itemDescription += ")";
        }
        if ((audioItem != null) && (audioItem.hasShareableUri())) {
          if (itemDescription.length() > 0) {
            itemDescription += " ";
          }
          itemDescription += audioItem.uri;
        }
      } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
        itemDescription = audioItem.uri;
      }
      if (itemDescription != null) {
        actionDescription = itemDescription;
      }
    }

    String sharedText = (actionDescription.length() == 0) ? "" : getString(R.string.listening_to, actionDescription);
    return sharedText;
  }

  /**
   * Builds the screen in a fixed order: inflates the control bar and wires its buttons, sets up
   * the list, restores saved fields, reads the launch intent, chooses the playlist source, then
   * applies default colors. The service is not bound here but in onStart, so an auto play decided
   * here runs later from refreshList or onServiceConnected.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio279906_activity_title);

    // The control bar comes from a ViewStub; with the inflated id set to NO_ID the inflated view
    // keeps the id from its own layout.
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      final View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play, pause, previous, next and both indicators all report to this activity's onClick.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
    // relayout of itself when rows change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1) {
      stationId = AppLabels.getLabelId(this);
    }

    boolean changedTrackInfo = false;
    // Keys match those written in onSaveInstanceState; a recreated activity gets back the track
    // info dialog contents, the title text and the refresh menu state.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pendingItem means a track info lookup was running when the activity went away.
      changedTrackInfo = (pendingItem != null);

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean isNotificationRequest = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      isNotificationRequest = intent.getBooleanExtra("fromNotification", false);
    }

    // A fresh start that is not a notification tap auto-plays; recreation or a notification tap
    // does not.
    autoPlayPending = ((savedInstanceState == null) && (!isNotificationRequest));

    // While the manager is idle, an expandable playlist is loaded from its saved file and any
    // other playlist is built straight from the resource arrays; while the manager is busy, its
    // reply arrives later as a broadcast.
    if (!Audio279906_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio279906_track_types, R.array.Audio279906_track_files);
      if (playlistExpandable) {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and fits in an int. The limit drops to 0
        // when the track info dialog was open or being prepared, and the manager receives that
        // value unchanged.
        long maxAgeMillis = ((!showingTrackInfo) && (!changedTrackInfo)) ? (24 * 60 * 60 * 1000) : 0;
        needRefreshAction = true;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = EXPANDED_FILENAME;
        expander = expander.fromResources(this, R.array.Audio279906_track_files, R.array.Audio279906_track_titles, R.array.Audio279906_track_descriptions, R.array.Audio279906_track_types);
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // Only a fresh start recomputes expandability; after recreation the saved value stands. The
      // spinner shows only for an expansion in progress.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio279906_track_types, R.array.Audio279906_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio279906_PlaylistManager.isExpanding(this)) {
        showRefreshIndicator();
      }
    }

    // Control volume of STREAM_MUSIC stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Default colors until onToolbarSwatchReady supplies the toolbar's title color.
    applyThemeColors(-1);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Binds AudioService with its START action unless a bind is done or pending, and registers the
   * three receivers through LocalBroadcastManager, so they see only broadcasts sent within the
   * app's process. Each receiver field also marks registration, which onStop clears. The bar is
   * refreshed last; without a service it shows the idle state until onServiceConnected refreshes
   * it again.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if ((!serviceBound) && (!serviceBindRequested)) {
      serviceBindRequested = true;
      final Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.ERROR");
      intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR");
      intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Writes the keys read back in onCreate. The track info scroll offset is read from the dialog
   * only while it is showing and otherwise keeps its last value.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saving the list position on every pause lets refreshList put the list back at the same row
   * later.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    configChanging = false;
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, and unbinds and unregisters what onStart bound and registered. The cached title
   * and seek bar views are dropped so later updates look them up again, and the spinner is hidden,
   * which also clears refreshInProgress.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio279906_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    stopTrackBlink();
    if (serviceBound || serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }

  /**
   * On return from the stopped state, an expandable playlist is refreshed according to the
   * manager's last status: EXPANDED triggers a new expansion, SAVED a load with the one-day limit,
   * and any other status leaves it as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Audio279906_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillis = 24 * 60 * 60 * 1000;
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  /**
   * Cancels a running track info lookup and drops the pending item and the service reference
   * before the base class tears down.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;
    super.onDestroy();
  }

  /**
   * Marks a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio279906_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    boolean isReachable = activityHelper.isParentReachable(this, "material");
    return isReachable;
  }

  @Override
  public String[] getParentClassNamesArray() {
    String[] parentClassnamesArray = getResources().getStringArray(R.array.activity_000_classes);
    return parentClassnamesArray;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A real swatch color paints the control bar; the title color, or -1 when none, then sets the
   * tints through applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout viewGroup = (LinearLayout) findViewById(R.id.music_controls);
      if (viewGroup != null) {
        viewGroup.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleColor);
  }

  /**
   * Return from the write-settings screen: if the grant is now in place and a request is pending,
   * it continues with the storage permission check; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
          requestStorageAndSetAs(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the pending request type, so a grant for code 2 sets the pending track as
   * notification sound. The pending fields are cleared afterwards in every case, including a
   * denial or an empty result array.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Negative indexes are ignored; any other index goes to playTrackAt.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row. Every item uses the track index as its id; the info
   * item is added only when the index gives an item, and the ringtone item also needs telephony.
   * An invalid index adds nothing.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    AudioItem selectedItem = null;
    if ((playlist != null) && (playlist.isValidIndex(index))) {
      selectedItem = playlist.getItem(index);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(AUDIO_INFO_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneMenuEnabled) && (hasTelephony())) {
        menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(NOTIFICATION_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(ALARM_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(SHARE_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Refills the dialogs each time they are shown. The track info dialog shows the title, or a
   * no-title text, and hides the heading, divider and text of artist, album, year, stream info and
   * description whenever that value is empty. The progress dialog starts the lookup for
   * pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        if ((showingTrackInfo) && (trackInfoView != null)) {
          TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
            text.setText(title);
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);

              // Restore the saved scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the saved scroll offset is applied after the new text has been laid
                // out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }
        }
        break;
      case GET_TRACK_INFO_PROGRESS_DIALOG:
        final AudioItem item = pendingItem;
        // With no pending item the dialog is removed, through a post to the handler rather than
        // inside this callback.
        if (item == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
              }
            });
          }
          return;
        }
        // Live streams have their stream info fetched unless this URI failed last time. A null
        // result records the URI as failed and shows the dialog with empty info; both outcomes go
        // through showTrackInfo, which posts to the handler.
        if (item.type.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            HtmlFetchTask.Listener htmlListener = new HtmlFetchTask.Listener() {
              @Override
              public void onShoutcastInfo(ShoutcastInfo info) {
                if (info != null) {
                  showTrackInfo(item, info);
                } else {
                  lastBadHtml = item.uri;
                  showTrackInfo(item, ShoutcastInfo.empty());
                }
              }

              @Override
              public void onError(String url, int code) {
              }
            };

            HtmlFetchTask htmlInfoLoader = new HtmlFetchTask(htmlListener);
            pendingTask = htmlInfoLoader;
            htmlInfoLoader.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoListener m4Listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo metadata) {
              // The loaded tags fill artist, album and year; a failed lookup leaves them blank.
              removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
              pendingTask = null;
              trackInfoTitle = item.title;
              trackInfoArtist = (metadata != null) ? metadata.artist : "";
              trackInfoAlbum = (metadata != null) ? metadata.album : "";
              trackInfoYear = (metadata != null) ? metadata.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              pendingItem = null;
              showDialog(TRACK_INFO_DIALOG);
            }
          };

          // Asset tracks are opened through the AssetManager with the playlist folder as prefix.
          // Example: folder sounds and URI a.mp3 open sounds/a.mp3. If opening fails, the pending
          // lookup is cleared and the progress dialog removed without any info shown.
          if (item.isAsset()) {
            AssetMetadataLoader task = new AssetMetadataLoader(m4Listener);
            pendingTask = task;
            try {
              String pathname = item.uri;
              String assetFolder = playlist.folder;
              if ((assetFolder != null) && (!"".equals(assetFolder))) {
                pathname = assetFolder + "/" + pathname;
              }
              AssetFileDescriptor assetFd = getAssets().openFd(pathname);
              task.execute(new AssetFileDescriptor[]{assetFd});
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                  }
                });
              }
            }
          } else {
            // Any other track is read by its URI.
            LocalMetadataLoader task = new LocalMetadataLoader(m4Listener);
            pendingTask = task;
            task.execute(new String[]{item.uri});
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entries for the saved modes each time the menu is shown; any shuffle mode
   * other than SEQUENTIAL checks the on entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        int id = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The item id is the track index; -1 marks an item that is not from the track menu and goes to
   * the base class, as does an unknown group. Each branch looks the track up again in the current
   * playlist.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    int index = menuItem.getItemId();
    boolean handled = (index != -1);

    if (handled) {
      Intent intent = null;
      int groupId = menuItem.getGroupId();
      switch (groupId) {
        case AUDIO_INFO_CONTEXT_MENU_GROUP_ID:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
            }
          }
          break;
        case RINGTONE_CONTEXT_MENU_GROUP_ID:
          // Without the write-settings grant the settings-screen path runs first;
          // requestStorageAndSetAs is reached afterwards through onActivityResult.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetAs(REQUEST_SET_RINGTONE, index);
            } else {
              requestWriteSettingsAndSetAs(REQUEST_SET_RINGTONE, index);
            }
          }
          break;
        case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetAs(REQUEST_SET_NOTIFICATION, index);
            } else {
              requestWriteSettingsAndSetAs(REQUEST_SET_NOTIFICATION, index);
            }
          }
          break;
        case ALARM_CONTEXT_MENU_GROUP_ID:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetAs(REQUEST_SET_ALARM, index);
            } else {
              requestWriteSettingsAndSetAs(REQUEST_SET_ALARM, index);
            }
          }
          break;
        case SHARE_CONTEXT_MENU_GROUP_ID:
          if (shareMenuEnabled) {
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(index);
              if (selectedItem != null) {
                String sharedText = describeItem(selectedItem);
                // An empty description falls back to the station label from AppLabels.
                if (sharedText.length() == 0) {
                  sharedText = getString(R.string.listening_to, AppLabels.getLabel(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Downloads the track and lets the cache service start playback once done, through a
        // PendingIntent for AudioService's PLAY action. It carries the track index, playlist id,
        // manager action prefix, title and a PendingIntent that reloads the saved playlist.
        // Without a connected cache service, a DOWNLOAD intent carrying the same autoplay intent
        // is started instead.
        case CACHE_AND_PLAY_CONTEXT_MENU_GROUP_ID:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(index);
            if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
              // Each PendingIntent gets its own request code from RequestCodes.next; with flags 0
              // and a reused code the system would return an existing PendingIntent whose extras
              // still name an earlier track, because extras are not part of the match.
              int messageNumber = RequestCodes.next();
              Playlist playlist2 = playlist;
              String programTitle = selectedItem.title;
              Intent i2 = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
              i2.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", index);
              i2.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
              if (playlist2 != null) {
                i2.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_ID", playlist2.id);
              }
              String prefix = Audio279906_PlaylistManager.getActionPrefix();
              i2.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", prefix);
              if ((programTitle != null) && (!programTitle.isEmpty())) {
                i2.putExtra("com.pelverel.mp3suaraayamhutan.extra.TITLE", programTitle);
              }
              Intent loadIntent = Audio279906_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              i2.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, messageNumber, i2, 0);
              if (autoplayIntent != null) {
                if (cacheService != null) {
                  cacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                } else {
                  Intent intent2 = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", selectedItem.uri);
                  intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", true);
                  intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(intent2);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Download only, with autoplay false, for downloadable tracks that are not live streams.
        case CACHE_CONTEXT_MENU_GROUP_ID:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(index);
            if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
              if (cacheService != null) {
                cacheService.download(selectedItem.uri);
              } else {
                Intent intent2 = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", selectedItem.uri);
                intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
                startService(intent2);
              }
            }
          }
          break;
        case CACHE_REMOVE_CONTEXT_MENU_GROUP_ID:
          // Cancelling needs a connected cache service; without one this choice does nothing.
          if ((playlist != null) && (cacheService != null)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
              cacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        case CACHE_REMOVE_PERMANENT_CONTEXT_MENU_GROUP_ID:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(selectedItem.uri);
              } else {
                Intent intent2 = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", selectedItem.uri);
                startService(intent2);
              }
            }
          }
          break;
        case PLAYER_PLAY_CONTEXT_MENU_GROUP_ID:
        case PLAYER_PLAY_RELOAD_CONTEXT_MENU_GROUP_ID:
          playTrackAt(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only on the track the service is currently playing from this
        // playlist.
        case PLAYER_PAUSE_CONTEXT_MENU_GROUP_ID:
          if (audioService != null && playlist != null) {
            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
              audioService.playerType = 0;
              audioService.setResume(false);
              final Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent2);
            }
          }
          break;
        case PLAYER_STOP_CONTEXT_MENU_GROUP_ID:
          if (audioService != null && playlist != null) {
            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
              audioService.playerType = 0;
              audioService.setResume(false);
              final Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent2);
            }
          }
          break;
        // Restart from the beginning: for the current track of this playlist the service seeks to
        // 0, and the cache's stored progress for the track is reset to 0 whenever the cache
        // service is connected. The list is redrawn when either happened.
        case PLAYER_RESUME_CONTEXT_MENU_GROUP_ID:
          if (audioService != null && playlist != null) {
            boolean samePlaylist = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)));
            if (samePlaylist) {
              audioService.playerType = 0;
              audioService.setResume(false);

              final int trackNumber = 0;
              audioService.seekTo(trackNumber);
              if (cacheService != null) {
                cacheService.setProgress2(playlist.getUri(index), 0);
              }
            } else if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(index), 0);
              samePlaylist = true;
            }
            if (samePlaylist) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(menuItem);
          break;
      }
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * TRACK_INFO_DIALOG inflates its view into trackInfoView, which onPrepareDialog fills and
   * onSaveInstanceState reads for the scroll offset; closing it by OK or cancel clears
   * showingTrackInfo. Cancelling the progress dialog stops a running lookup and removes the
   * dialog, so the next request creates it afresh.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case GET_TRACK_INFO_PROGRESS_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share item is pinned as an action icon or removed, and the refresh item is kept only when
   * needRefreshAction is set. A spinner asked for before the menu existed is shown now that
   * refreshMenuItem is available.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Repeat choices need a playlist; shuffle choices leave handled false, so those items are also
   * passed to the base class after the mode is set.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        handled = true;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Share text prefers the service's now-playing text plus the shareable URI of its current
      // item, then the description of the playlist's current item, then the station label.
      // Example: a prepared service with now-playing text Morning and no shareable URI gives
      // listening_to formatted with Morning.
      case R.id.share:
        handled = true;
        String sharedText = "";
        if ((audioService != null) && (audioService.isPrepared())) {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
            sharedText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.hasShareableUri())) {
            if (sharedText.length() > 0) {
              sharedText += " ";
            }
            sharedText += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem selectedItem = playlist.getCurrentItem();
          sharedText = describeItem(selectedItem);
        }
        if (sharedText.length() == 0) {
          sharedText = getString(R.string.listening_to, AppLabels.getLabel(this, stationId));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(intent);
        break;
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // Saves the list position before the expansion replaces the playlist, so refreshList scrolls
      // back to it.
      case R.id.refresh:
        handled = true;
        savePlaylistState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }
    return handled;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Play hands the local playlist to the service and plays its current index, or 0 with no
   * playlist. Previous and next go through the service when it plays this playlist and otherwise
   * just move the local selection. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles
   * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewID = view.getId();
      if (viewID == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", index);
          intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewID == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewID == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewID == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewID == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewID == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewID == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Ends a stream info lookup: clears the pending fields, then on the handler removes the progress
   * dialog, fills the dialog fields and shows the track info dialog. With real info the stream's
   * song title is added below the track title after a blank line, and the stream info text lists
   * on-air state, listeners, peak, maximum and bitrate on separate lines. ShoutcastInfo.empty() is
   * compared by reference, so only that exact object counts as no info.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
          String shoutcastInfoString = "";
          if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            final String separator = System.getProperty("line.separator");
            String title = item.title;
            final String s = shoutcastInfo.getSongTitle();
            if (s.length() > 0) {
              title += separator + separator + shoutcastInfo.getSongTitle();
            }
            trackInfoTitle = title;
            // Any non-zero status counts as on air.
            final boolean onAir = shoutcastInfo.status != 0;
            shoutcastInfoString = getString(onAir ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastInfoString;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          hasNewHtml(item.uri);
        }
      });
    }
  }

}

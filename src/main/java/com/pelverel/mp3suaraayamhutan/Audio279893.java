/*
 * Runs a music player screen for one bundled playlist. The screen binds to AudioService and
 * AudioCacheService and listens for local broadcasts from the player, the ringtone service and the
 * playlist manager service. It copies player state into a seek bar, time labels, play/pause
 * buttons and a RecyclerView of tracks. The playlist is either loaded from saved JSON or expanded
 * from resource arrays by Audio279893_PlaylistManager; the result comes back as a broadcast and is
 * read from the manager's static shared-playlist slot. onStart binds the player and registers the
 * receivers, and onStop undoes both, so all player-dependent code must tolerate a null
 * audioService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own item click and item
 * menu listener for PlaylistAdapter. In the context menus, the menu group id selects the action
 * and the item id carries the track position, as onCreateItemContextMenu and onContextItemSelected
 * agree.
 */
public class Audio279893 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
private static boolean DEBUG = true;
/**
 * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it,
 * onCreate restores it, and onPrepareDialog reapplies it. It is reset to 0 whenever a fresh info
 * dialog is built.
 */
int trackInfoScrollY;
/**
 * The trackInfo* strings are the content of dialog 2. onPrepareDialog hides the heading, divider
 * and text of any section whose string is null or empty. All of them are saved and restored across
 * recreation.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Track whose metadata is being fetched for the progress dialog 3. A non-null value is saved as a
 * parcelable, so a recreated activity can run the fetch again, and it forces a fresh playlist load
 * in onCreate.
 */
AudioItem pendingInfoItem;
/**
 * The running metadata loader. It is cancelled when the progress dialog is cancelled and in
 * onDestroy, and cleared when its result is shown.
 */
AsyncLoader infoTask;
/**
 * URI of the last live stream whose metadata fetch returned nothing. isNewHtml compares against it
 * so that the stream is not queried again, and the value is kept across recreation under the key
 * LastBad7Html.
 */
volatile String lastBadHtml;
/**
 * Shared helper that isParentReachable consults to decide whether the toolbar offers navigation to
 * a parent screen.
 */
private static AndromoActivity.ActivityHelper toolbarHelper = new AndromoActivity.ActivityHelper();
/**
 * Dominant swatch colour from onToolbarSwatchReady, applied as the background of the music
 * controls bar.
 */
private int toolbarColor;

/**
 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
 * unregistered in onStop.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if (!"com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
    "com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR".equals(action);
  }
}
}

/**
 * Receiver for broadcasts sent by AudioService. Updates user interface to
 * reflect current player state, displays error messages, etc.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();

  // Every broadcast is dropped while the service plays some other playlist, so playback started
  // elsewhere never changes this screen's controls.
  if (!isPlayingThisPlaylist())
    return;

  if ("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
    String stateName = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.STATE");
    intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
    // Enum valueOf throws when the extra is missing or is not a constant name, so the service has
    // to send a valid STATE name with every STATE_CHANGED broadcast.
    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
    switch (state) {
    // A new track is starting, so the title is shown and the pause button appears before audio
    // begins. The position is reset to 0 because the previous track's progress no longer applies.
    case Preparing:
      if (audioService != null)
        setTrackTitle(audioService.getNowPlayingText());
      updatePlayPauseButtons(true);
      stopBlinking();
      if (seekBar != null)
        seekBar.setProgress(0);
      setCurrentTime("0:00");
      break;

    // The title is blanked on stop unless it already shows the no-track text; otherwise that text
    // would be replaced by an empty line.
    case Stopped:
      resetProgress();
      updatePlayPauseButtons(false);
      stopBlinking();
      if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        setTrackTitle("");
      }
      break;

    case Playing:
      updatePlayerUi();
      updatePlayPauseButtons(true);
      stopBlinking();
      break;

    // While paused, the play button returns and the current-time label starts blinking through the
    // BlinkTimer runnable below.
    case Paused:
      updatePlayPauseButtons(false);
      startBlinking();
      break;

    default:
      break;
    }
    // Every state change redraws all rows, so the adapter can show which row is playing, paused or
    // stopped.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
  else if ("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
    if (seekBar != null) {
      // The service reports the position with each tick. The same value drives both the seek bar
      // and the formatted current-time label.
      int seekPosition = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.SEEK_POSITION", 0);
      seekBar.setProgress(seekPosition);
      setCurrentTime(TimeFormatter.format(seekPosition));
    }
  }
  else if ("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    String text = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.NOW_PLAYING_TEXT");
    // Empty text falls back to the no-track string. A non-empty text that arrives while the
    // service is stopped blanks the title, unless the title already reads no-track. For example,
    // "Track A" arriving after a stop, with the label still showing "Track A", gives "".
    if (text == null || text.length() == 0) {
      text = getString(R.string.no_track);
    }
    else if (audioService != null) {
      if (audioService.getState() == AudioService.PlaybackState.Stopped) {
        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
      }
    }
    setTrackTitle(text);
  }
  else if ("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
  }
  else if ("com.pelverel.mp3suaraayamhutan.broadcast.ERROR".equals(action)) {
    // Player errors are shown in place of the track title. A null message leaves the title
    // unchanged.
    String message = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");
    if (message != null) {
      setTrackTitle(message);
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
 * Receiver for broadcasts sent by the playlist manager. Applies a loaded or
 * expanded playlist and hands it to the player if it is playing this list.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
/**
 * Handles answers from the playlist manager. LOADED and EXPANDED install the shared playlist,
 * NOT_LOADED starts an expansion, and an ERROR status only matters when expansion failed.
 */
@Override
public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();

  boolean isCurrent;
  Playlist newList;
  Playlist.RepeatMode repeatMode;
  Playlist.ShuffleMode shuffleMode;

  if ("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    // isCurrent is computed before the playlist field is replaced, because it compares the
    // service's list with the old playlist. It is also true when the service has no playlist yet,
    // so a fresh service gets the new list.
    isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
    // Shuffle and repeat modes come from preferences and overwrite the modes stored in the loaded
    // file, so the user's last choice is kept across reloads.
    repeatMode = getRepeatMode();
    shuffleMode = getShuffleMode();
    newList = Audio279893_PlaylistManager.getSharedPlaylist();
    if (newList != null) {
      playlist = newList;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      // mergePlaylist carries the service's current index and playback state onto the new list
      // before the adapter and indicators are refreshed from it.
      mergePlaylist(playlist);
      refreshList();
      updateModeIndicators();
      // The loaded list is written straight back, with the modes from preferences applied.
      savePlaylist();
      if (isCurrent) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
      }
      updatePlayerUi();
      // A list swapped in while paused needs the blinking restarted, because updatePlayerUi calls
      // stopBlinking only on its not-playing-this-list path and never starts blinking.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
    }
  }
  else if ("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    // No saved playlist yet: expand it from the resources
    expandPlaylist();
  }
  else if ("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    // Same installation as for a loaded list, without saving here; the expand request already asks
    // the manager to save after expanding.
    isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
    repeatMode = getRepeatMode();
    shuffleMode = getShuffleMode();
    newList = Audio279893_PlaylistManager.getSharedPlaylist();
    if (newList != null) {
      playlist = newList;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      mergePlaylist(playlist);
      refreshList();
      updateModeIndicators();
      if (isCurrent) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
      }
    }
    // The refresh spinner stops whether or not a playlist arrived, so a failed expansion does not
    // leave it spinning.
    stopRefreshAnimation();
  }
  else if ("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
  }
  else if ("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.ERROR".equals(action)) {
    String statusName = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS");
    if (statusName != null) {
      // valueOf throws on an unknown status name. Of the known statuses, only ERROR_EXPANDING
      // needs the spinner stopped; load and save errors change nothing on screen.
      PlaylistStatus status = PlaylistStatus.valueOf(statusName);
      switch (status) {
      case ERROR_EXPANDING:
        stopRefreshAnimation();
        break;

      case ERROR_LOADING:
        break;

      case ERROR_SAVING:
        break;

      default:
        break;
      }
    }
  }
}
}

/**
 * Set audio service connected/disconnected state flag.
 */
private ServiceConnection playerConnection = new ServiceConnection() {
@Override
public void onServiceConnected(ComponentName className, IBinder service) {
  // The binder exposes the service through serviceRef, and the service fields are used only after
  // this callback has run.
  audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
  serviceBound = true;
  updatePlayerUi();
  if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
    startBlinking();
  }
  // If the service already holds this same playlist with at least one track, its instance is
  // adopted, so the activity and the service share one object and one current index. If the
  // service has no list or an empty one, it takes ours. A different non-empty list is left
  // playing.
  if (playlist != null && audioService != null) {
    Playlist svcList = audioService.getPlaylist();
    if (svcList != null && svcList.size() != 0) {
      if (playlist.isSamePlaylist(svcList)) {
        playlist = svcList;
        audioService.playerType = 0;
        audioService.setResume(false);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(svcList);
        }
      }
    }
    else {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setResume(false);
    }
    // An explicit track from the launching intent wins over the generic auto-play of track 0. As in
    // refreshList, a paused track of this list is not restarted. Both are cleared so auto-play
    // happens at most once per launch.
    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    // && binds tighter than ||, so auto-play happens when the player is stopped, or when it is
    // paused on another playlist. For example, paused on this list gives mayAutoPlay false, and
    // the paused track is kept.
    boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isThisPlaylist;
    if (autoPlayTrack >= 0) {
      if (mayAutoPlay) {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
      autoPlayPending = false;
    }
    else if (autoPlayPending) {
      if (mayAutoPlay) {
        playTrackAt(0);
      }
      autoPlayPending = false;
    }
  }
  // The indicators are redrawn here because the service's modes are available only after binding.
  updateModeIndicators();
}

@Override
public void onServiceDisconnected(ComponentName className) {
  // Only the flag is cleared; audioService keeps its last reference until onDestroy, so null
  // checks alone do not prove that the service is connected.
  serviceBound = false;
}
};

/**
 * Set audio cache service connected/disconnected state flag.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
@Override
public void onServiceConnected(ComponentName className, IBinder service) {
  audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
  cacheBound = true;
  // switchCache selects the shared cache file before mergeCache brings in this screen's own cache
  // file.
  audioCacheService.switchCache("audio_cache.dat");
  audioCacheService.mergeCache("Audio279893_cache.dat");
}

@Override
public void onServiceDisconnected(ComponentName className) {
  cacheBound = false;
  // Disconnecting drops the cached state along with the flag.
  cacheState = null;
}
};

/**
 * Callback used to periodically toggle visibility of current playback time
 * display while paused.
 */
private BlinkTimer blinker = new BlinkTimer(new Runnable() {
// Each BlinkTimer tick flips the current-time label between visible and invisible. blinkVisible
// holds the state that the next tick will apply.
@Override
public void run() {
  if (currentTimeView != null) {
    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
    blinkVisible = !blinkVisible;
  }
}
});

/**
 * Builds the "listening to" text: title, optional context in parentheses and,
 * for web files, the track URL.
 */
private String formatListeningTo(AudioItem track) {
  // Builds "title (context)" from track.artist, track.album and track.year, which fill
  // contextSource, contextTitle and contextAlbum, joined with ", ". Example: title "Song", artist
  // empty, album "B", year "C" gives "Song (B, C)". With no title, the URI alone is used. Empty
  // input returns "".
  String value = "";
  if (track != null) {
    String title = track.title;
    if (title != null && title.length() > 0) {
      String contextSource = track.artist;
      String contextTitle = track.album;
      String contextAlbum = track.year;
      boolean hasSource = contextSource != null && contextSource.length() > 0;
      boolean hasTitle = contextTitle != null && contextTitle.length() > 0;
      boolean hasAlbum = contextAlbum != null && contextAlbum.length() > 0;

      if (hasSource || hasTitle || hasAlbum) {
        String text = title + " (";
        if (hasSource) {
          text = text + contextSource;
          if (hasTitle) {
            text = text + ", " + contextTitle;
          }
          if (hasAlbum) {
            text = text + ", " + contextAlbum;
          }
        }
        else if (!hasTitle) {
          if (hasAlbum) {
            text = text + contextAlbum;
          }
        }
        else {
          text = text + contextTitle;
          if (hasAlbum) {
            text = text + ", " + contextAlbum;
          }
        }
        title = text + ")";
      }
      // A shareable URI is appended after a single space. A track with no context keeps the bare
      // title, for example "Song http-uri".
      value = track.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
    }
    else {
      String url = track.uri;
      if (url != null && url.length() > 0) {
        value = track.uri;
      }
    }
  }
  // The listening_to resource wraps the value. An empty value returns "", which callers treat as
  // the signal to use the fallback app label.
  return value.length() == 0 ? "" : getString(R.string.listening_to, value);
}

/**
 * Polls the service once a second to move the seek bar. It reschedules itself only while the
 * service reports playing, so pausing or stopping ends the loop without an explicit removal.
 */
private Runnable progressUpdater = new Runnable() {
@Override
public void run() {
  if (audioService == null)
    return;
  if (seekBar == null)
    return;
  int seekPosition = audioService.getCurrentPosition();
  // -1 means the position is not known. The bar still receives -1, which ProgressBar clamps to its
  // minimum, and the label shows 0:00.
  if (seekPosition != -1) {
    seekBar.setProgress(seekPosition);
    setCurrentTime(TimeFormatter.format(seekPosition));
  }
  else {
    seekBar.setProgress(seekPosition);
    setCurrentTime("0:00");
  }
  if (audioService.isPlaying()) {
    seekBar.postDelayed(progressUpdater, 1000L);
  }
}
};

/**
 * Checks the storage permission and sets the ringtone, or asks for the
 * permission first.
 *
 * @param permissionType
 * @param permissionIndex
 */
private void checkPermissionAndSetRingtone(int permissionType, int permissionIndex) {
  // The request is remembered so that the permission dialogs, onRequestPermissionsResult and
  // onActivityResult can finish it later. -1 in both fields means nothing is pending.
  pendingPermissionType = permissionType;
  pendingPermissionIndex = permissionIndex;

  if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    // When the system says a rationale is due, the user first confirms a dialog. Cancel or dismiss
    // clears the pending request, and OK asks for the permission with permissionType as the
    // request code.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            ActivityCompat.requestPermissions(Audio279893.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
            break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionType = -1;
          pendingPermissionIndex = -1;
        }
      });
    }
    else {
      // permissionType doubles as the request code, so cases 1 to 3 in onRequestPermissionsResult
      // map back to ringtone, notification and alarm.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
    }
  }
  else {
    // With the permission already granted, type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
    // and 3 to TYPE_ALARM. Any other value does nothing, and the pending request is cleared either
    // way.
    switch (permissionType) {
    case 1:
      setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
      break;

    case 2:
      setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case 3:
      setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
      break;

    default:
      break;
    }
    pendingPermissionType = -1;
    pendingPermissionIndex = -1;
  }
}

/**
 * Label id from AppLabels, looked up once in onCreate. Share actions use it when a track yields no
 * listening-to text.
 */
int fallbackIndex = -1;

private int pendingPermissionType = -1;
private int pendingPermissionIndex = -1;

private CacheSyncTask cacheSyncTask;
private AudioCacheService audioCacheService;
private boolean cacheBound;
private View trackInfoView;
private boolean playlistExpandable;
private boolean configChanging;
/**
 * Set when the playlist can be expanded, that is refreshed; onCreateOptionsMenu keeps the refresh
 * item only while this is true.
 */
private boolean refreshNeeded;
private MenuItem refreshItem;
/**
 * Remembers that the refresh spinner was requested before the menu item existed.
 * onCreateOptionsMenu applies it once the item is created, and it survives recreation.
 */
private boolean progressPending;

private TextView currentTimeView;
private SeekBar seekBar;
private TextView totalTimeView;
private TextView titleView;
boolean showingTrackInfo;
private ImageButton playButton;
private ImageButton pauseButton;
private PlayerType streamType = PlayerType.STREAM;
private Toast toast = null;
/**
 * Placeholder colours, replaced by applyToolbarColors from onCreate and onToolbarSwatchReady
 * before the indicators use them.
 */
private int defaultColor = -536870913;
private int accentColor = -536870913;

private AudioService audioService;
/**
 * True between a bind request and onStop. It stops onStart from binding twice before the
 * connection arrives, and it makes onStop unbind even when onServiceConnected never ran.
 */
private boolean serviceStarting = false;
private boolean serviceBound = false;
private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;

private LocalBroadcastManager broadcastManager;

private boolean ringtoneEnabled = true;
private boolean notificationEnabled = true;
private boolean alarmEnabled = true;
private boolean shareEnabled = true;
private boolean shareMenuEnabled = true;
/**
 * True on a fresh launch that did not come from the notification. The first refreshList or service
 * connection that sees it may start track 0, and then clears it.
 */
private boolean autoPlayPending;

private boolean blinkVisible = false;

private int rotation = -1;
/**
 * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
 * autoPlayPending and is cleared after one attempt.
 */
private int autoPlayTrack = -1;

// Playlist
protected RecyclerView recyclerView;
private Playlist playlist;
protected LinearLayoutManager layoutManager;
private CacheManager cacheState;

/**
 * Mirror of the text last put in the title view, kept even when the view is missing. Other methods
 * read it to decide whether the title may be overwritten, and it is restored after recreation.
 */
private String statusText;

private boolean isNewHtml(String html) {
  // Example: with lastBadHtml "u1", "u2" gives true and "u1" gives false. A null URI always gives
  // false.
  return html != null && !html.equals(lastBadHtml);
}

private void loadPlaylist(long maxAgeMillis) {
  // Asks the manager service to load the saved JSON only if it is no older than maxAgeMillis. The
  // answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
  // PlaylistManagerReceiver.
  Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.action.LOAD", null, this, Audio279893_PlaylistManager.class);
  intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279893_playlist.json");
  intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
  startService(intent);
}

/**
 * Created while the activity is constructed on the main thread. Runnables posted from loader
 * callbacks therefore run on the UI thread, where dialogs can be shown.
 */
private final Handler handler = new Handler();

private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
  // Both buttons share one listener, so each caller tells OK from Cancel through the which
  // argument.
  new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
}

private void requestWriteSettingsPermission(int permissionType, int permissionIndex) {
  // Used on API 23 and later when canWriteSettings is false. OK opens the system write-settings
  // screen with request code 50, and onActivityResult resumes the pending request from there.
  this.pendingPermissionType = permissionType;
  this.pendingPermissionIndex = permissionIndex;
  showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:com.pelverel.mp3suaraayamhutan"));
        startActivityForResult(intent, 50);
        break;

      case DialogInterface.BUTTON_NEGATIVE:
      default:
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
        break;
      }
    }
  }, new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialog) {
      pendingPermissionType = -1;
      pendingPermissionIndex = -1;
    }
  });
}

/**
 * Convenience method to show a toast message.
 *
 * @param message
 *          The message to toast.
 */
private void showToast(String message) {
  // One Toast instance is reused, so a new message replaces the text on screen instead of queueing
  // behind earlier toasts. Null or empty messages are ignored.
  if (message != null && message.length() > 0) {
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
 * SHUFFLE is drawn in the full text colour and SEQUENTIAL in the dimmer accent colour, so the
 * highlighted icon shows the mode that is on. Without the button nothing happens.
 */
private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
  ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
  if (imageButton != null) {
    int color;
    switch (mode) {
    case SEQUENTIAL:
      imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = accentColor;
      break;

    case SHUFFLE:
      color = defaultColor;
      break;

    default:
      imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
}

private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
  if (playlist != null) {
    // The local list is reshuffled on every switch to SHUFFLE; switching to SEQUENTIAL only
    // records the mode.
    playlist.shuffleMode = mode;
    if (mode == Playlist.ShuffleMode.SHUFFLE) {
      playlist.shuffle();
    }
  }
  Playlist servicePlaylist;
  if (audioService != null) {
    servicePlaylist = audioService.getPlaylist();
  }
  else {
    servicePlaylist = null;
  }
  if (servicePlaylist != null) {
    servicePlaylist.shuffleMode = mode;
    // The service list is shuffled only when hasSameOrder reports that its order differs from the
    // local list, as when it is a separate copy. When there is no local playlist, it is always
    // shuffled.
    if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
      servicePlaylist.shuffle();
    }
  }
  updateShuffleIndicator(mode);
  SharedPreferences prefs = getPrefs();
  if (prefs != null) {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      // The mode is stored under PLAYLIST_MODE. getShuffleMode reads it from there, so it is the
      // source of truth for later loads and menu checks; commit writes synchronously.
      editor.putString("PLAYLIST_MODE", mode.name());
      editor.commit();
    }
  }
  if (message != null && message.length() > 0) {
    showToast(message);
  }
}

/**
 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the full text
 * colour and OFF with the accent colour, which mirrors the shuffle indicator.
 */
private void updateRepeatIndicator(Playlist.RepeatMode mode) {
  ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
  if (imageView != null) {
    int color;
    switch (mode) {
    case OFF:
      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = accentColor;
      break;

    case ONE_TRACK:
      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = defaultColor;
      break;

    case ALL_TRACKS:
      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      color = defaultColor;
      break;

    default:
      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
}

private void setRepeatMode(Playlist.RepeatMode mode, String message) {
  if (audioService != null) {
    // The service is told directly, because it applies repeat mode at the end of a track whichever
    // list instance it holds. The local list and preferences are updated as well.
    audioService.setRepeatMode(mode);
  }
  if (playlist != null) {
    playlist.repeatMode = mode;
  }
  updateRepeatIndicator(mode);
  SharedPreferences prefs = getPrefs();
  if (prefs != null) {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putString("REPEAT_MODE", mode.name());
      editor.commit();
    }
  }
  if (message != null && message.length() > 0) {
    showToast(message);
  }
}

private void updateModeIndicators() {
  // Both modes come from preferences, not from the playlist, so the indicators match the stored
  // choice.
  updateShuffleIndicator(getShuffleMode());
  updateRepeatIndicator(getRepeatMode());
}

private void startBlinking() {
  if (blinker != null) {
    blinker.start();
  }
}

private void stopBlinking() {
  // Blinking stops only when the time view has been found. The view is then made visible, so a
  // stop in mid-blink cannot leave the time hidden.
  if (blinker == null || currentTimeView == null)
    return;

  blinker.stop();
  currentTimeView.setVisibility(View.VISIBLE);
}

private void resetProgress() {
  // The seek bar is looked up lazily, because onStop drops the cached reference.
  if (seekBar == null) {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
  }
  if (seekBar != null) {
    seekBar.setProgress(0);
  }
  setCurrentTime("0:00");
}

private void applyToolbarColors(int toolbarTextColor) {
  // -1 means no swatch colour: the text colour comes from the toolbar theme attribute. accentColor
  // is the theme's inactive variant of that colour and is used for the mode indicators. Example:
  // onCreate passes -1, and onToolbarSwatchReady passes the swatch foreground.
  if (toolbarTextColor == -1) {
    int playerBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (playerBarTheme != 0) {
      defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, playerBarTheme));
    }
  }
  else {
    defaultColor = toolbarTextColor;
  }

  accentColor = defaultColor;
  int playerBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
  if (playerBarTheme != 0) {
    accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, playerBarTheme), defaultColor);
  }

  ImageView imageView = (ImageView) findViewById(R.id.play);
  if (imageView != null) {
    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
  }
  imageView = (ImageView) findViewById(R.id.pause);
  if (imageView != null) {
    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
  }
  TextView textView = (TextView) findViewById(R.id.track_title);
  if (textView != null) {
    textView.setTextColor(defaultColor);
  }
  textView = (TextView) findViewById(R.id.time_current);
  if (textView != null) {
    textView.setTextColor(defaultColor);
  }
  imageView = (ImageView) findViewById(R.id.prev);
  if (imageView != null) {
    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
  }
  imageView = (ImageView) findViewById(R.id.next);
  if (imageView != null) {
    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
  }
  imageView = (ImageView) findViewById(R.id.indicator_shuffle);
  if (imageView != null) {
    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }
  imageView = (ImageView) findViewById(R.id.indicator_repeat);
  if (imageView != null) {
    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }
  textView = (TextView) findViewById(R.id.time_total);
  if (textView != null) {
    textView.setTextColor(defaultColor);
  }
}

private void setRingtone(int position, int ringtoneType) {
  // The checks run in order: storage mounted, playlist present, valid index, not a live stream,
  // and telephony for ringtones. The first check that fails shows a long toast and ends the
  // request.
  if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    return;
  }
  if (playlist == null) {
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    return;
  }
  AudioItem track;
  if (playlist.isValidIndex(position)) {
    track = playlist.getItem(position);
  }
  else {
    track = null;
  }
  if (track == null) {
    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    return;
  }
  if (track.type.isLiveStream()) {
    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    return;
  }
  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    return;
  }
  // The work is done by SetRingtoneService, which receives the track, the playlist folder and the
  // RingtoneManager type. It reports back through the RINGTONE_SET and ERROR broadcasts.
  Intent intent = new Intent(this, SetRingtoneService.class);
  intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_ITEM", track);
  intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
  intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
  startService(intent);
}

/**
 * Brings the cache states of the playlist's tracks in line with the player
 * and the files on storage.
 */
final class CacheSyncTask extends AsyncTask {
  /**
   * Brings each tracked track's cache record in line with the files on disk and the player's
   * state. activity must be assigned before execute, because doInBackground reads its playlist and
   * services.
   */
  Audio279893 activity;

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    Playlist currentPlaylist = activity.playlist;
    boolean changed = false;
    if (currentPlaylist != null && activity.audioCacheService != null) {
      // When storageReady is false, every downloaded file counts as missing. connected gates the
      // start of queued downloads.
      boolean storageReady = NetworkState.isAvailable();
      boolean connected = NetworkState.isConnected();

      if (activity.audioService != null) {
        boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        // AudioItem.empty() stands in when another list is playing, so isSameAs matches no real
        // track and no row gets a playing mark.
        AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int trackCount = activity.playlist.size();

        for (int i = 0; i < trackCount && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) {
            continue;
          }
          String url = audioItem.uri;
          boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
          if (activity.audioCacheService.isTracked(url)) {
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
            // A record marked downloaded whose file is gone is marked not downloaded. A record in
            // DOWNLOADED state without the flag gets the flag back if the file exists, and
            // otherwise drops to NONE.
            if (cacheItem.downloaded) {
              if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                activity.audioCacheService.setDownloaded(url, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                activity.audioCacheService.setDownloaded(url, true);
              }
              else {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
            CacheItem.CacheState status = cacheItem.state;
            // Queued items start downloading once the network is connected, but only if they can
            // be downloaded and are not live streams.
            if (connected && status == CacheItem.CacheState.QUEUED) {
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                activity.audioCacheService.download(audioItem.uri);
              }
            }
            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                && (!isPlayingThisPlaylist || !isCurrentTrack)) {
              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
              changed = true;
            }
          }
          // The current track is marked STREAMING or PLAYING while playing, and PAUSED while
          // paused. In any other state it is left as is and does not count as a change.
          if (isPlayingThisPlaylist && isCurrentTrack) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
              }
              else {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
              }
            }
            else {
              if (!activity.audioService.isPaused()) {
                continue;
              }
              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
            }
            changed = true;
          }
        }
      }
      else {
        // Without a bound player, only the file reconciliation runs. Untracked URIs and consistent
        // records are skipped, and each correction sets changed.
        int trackCount = activity.playlist.size();

        for (int i = 0; i < trackCount && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) {
            continue;
          }
          String url = audioItem.uri;
          if (!activity.audioCacheService.isTracked(url))
            continue;

          CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

          if (cacheItem.downloaded) {
            if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
              continue;
            }
            activity.audioCacheService.setDownloaded(url, false);
          }
          else {
            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
              continue;
            }
            if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
              activity.audioCacheService.setDownloaded(url, true);
            }
            else {
              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
            }
          }
          changed = true;
        }
      }
    }
    else if (activity.playlist != null) {
      AudioCacheService service = activity.audioCacheService;
    }
    return new Boolean(changed);
  }

  @Override
  protected final void onPostExecute(Object param) {
    Boolean changed = (Boolean) param;
    if (!isCancelled() && changed && activity.recyclerView != null) {
      RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}

private boolean isCachedFileAvailable(String fileName) {
  // True only with a bound cache service, a non-empty file name and an existing file at the
  // service's cache path for that name.
  return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
}

/**
 * Carries the player's current track and state over to a newly loaded
 * playlist and hands that playlist to the player.
 */
private void mergePlaylist(Playlist newList) {
  // Without a service or a new list nothing happens. Otherwise the new list always ends up in the
  // service, with the service's playback state when the service had a list.
  if (audioService == null || newList == null)
    return;

  Playlist svcList = audioService.getPlaylist();
  if (svcList != null) {
    Playlist.sync();
    // When the service list matches the activity's current playlist, no index is carried over.
    // Otherwise a list that is a different playlist ends the method, and the service keeps its own
    // list.
    if (!svcList.matches((Object) playlist)) {
      if (!svcList.isSamePlaylist(newList)) {
        return;
      }
      int index = svcList.getCurrentIndex();
      // The service's current index is trusted only while it still points at the playing item.
      // Otherwise the item is searched in the new list, first by identity and then by URI; -1
      // means not found.
      if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null) {
          index = newList.indexOf(currentItem);
          if (index == -1) {
            index = newList.indexOfUri(currentItem.uri);
          }
        }
        else {
          index = -1;
        }
      }
      // An index that is invalid for the new list, such as -1, leaves its current index unchanged.
      if (newList.isValidIndex(index)) {
        newList.setCurrentIndex(index);
      }
    }
    newList.playbackState = audioService.getState();
  }
  audioService.setPlaylist(newList);
  audioService.playerType = 0;
}

private void setTrackInfo(AudioItem track, ShoutcastInfo metadata) {
  String shoutcastText;
  // Stream metadata counts only when it is not the empty sentinel. The song title then follows the
  // track title after a blank line, and the Shoutcast block gives status, listeners, peak, maximum
  // and bitrate on one line each.
  if (metadata != null && metadata != ShoutcastInfo.empty()) {
    String nl = System.getProperty("line.separator");
    trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + nl + nl + metadata.getSongTitle() : track.title;
    shoutcastText = new StringBuilder()
        .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
        .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(nl)
        .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(nl)
        .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(nl)
        .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
  }
  else {
    trackInfoTitle = track.title;
    shoutcastText = "";
  }
  trackInfoShoutcast = shoutcastText;
  // Streams carry no tags, so the artist, album and year sections are emptied and onPrepareDialog
  // hides them.
  trackInfoArtist = "";
  trackInfoAlbum = "";
  trackInfoYear = "";
  trackInfoDescription = track.description;
}

private void showTrackInfo(final AudioItem track, final ShoutcastInfo metadata) {
  // Task state is cleared at once. The swap from the progress dialog 3 to the info dialog 2 is
  // posted to the main-thread handler, because loader callbacks may not run on the UI thread.
  infoTask = null;
  pendingInfoItem = null;
  if (handler != null) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        setTrackInfo(track, metadata);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        isNewHtml(track.uri);
      }
    });
  }
}

@Override
public final void onItemClick(int index) {
  // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
  if (index < 0)
    return;
  playTrackAt(index);
  getEventName();
  getActivityTitleForAnalytics();
}

@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position) {
  if (playlist == null)
    return;
  if (!playlist.isValidIndex(position))
    return;

  AudioItem track = playlist.getItem(position);
  if (track != null) {
    menu.setHeaderTitle(track.title);
    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
  }
  else {
    menu.setHeaderTitle(R.string.audio_context_menu_title);
  }
  if (ringtoneEnabled && hasTelephony()) {
    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
  }
  if (notificationEnabled) {
    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
  }
  if (alarmEnabled) {
    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
  }
  if (shareEnabled) {
    menu.add(4, position, 0, R.string.audio_context_menu_share);
  }
}

@Override
protected String getActivityTitleForAnalytics() {
  return getString(R.string.Audio279893_activity_title);
}

@Override
protected boolean getHandleCustomWindowColor() {
  return false;
}

@Override
public String[] getParentClassNamesArray() {
  return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected String getActivityTypeForAnalytics() {
  return "Audio";
}

private static String getEventName() {
  // Evaluates to "audio_event".
  return "Audio".toLowerCase() + "_event";
}

private String getRingtoneTypeName(int ringtoneType) {
  // Only the three RingtoneManager types used by setRingtone are accepted; any other value throws
  // IllegalArgumentException.
  int resId;
  switch (ringtoneType) {
  case RingtoneManager.TYPE_ALARM:
    resId = R.string.alarm_sound;
    break;

  case RingtoneManager.TYPE_NOTIFICATION:
    resId = R.string.notification_sound;
    break;

  case RingtoneManager.TYPE_RINGTONE:
    resId = R.string.ringtone;
    break;

  default:
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }
  return getString(resId);
}

private void setTrackTitle(String title) {
  // statusText is updated before the view lookup, so it stays correct while the layout lacks the
  // title view.
  statusText = title;
  if (titleView == null)
    titleView = (TextView) findViewById(R.id.track_title);
  if (titleView != null) {
    titleView.setText(title);
  }
}

private void refreshList() {
  // The adapter is created on the first call and later only given the new playlist. The list then
  // scrolls back to the position that savePlaybackState stored under listIndex.
  if (recyclerView == null)
    return;

  if (recyclerView.getAdapter() == null) {
    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio279893));
  }
  else {
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setPlaylist(playlist);
    }
  }
  SharedPreferences settings = getPreferences(MODE_PRIVATE);
  if (settings != null) {
    int savedIndex = settings.getInt("listIndex", 0);
    if (layoutManager != null) {
      layoutManager.scrollToPosition(savedIndex);
    }
  }
  // Auto-play is attempted only once a service is bound. An explicit autoPlayTrack beats track 0
  // from autoPlayPending, and a track paused on this list is not restarted.
  if (playlist != null && audioService != null) {
    if (autoPlayTrack >= 0) {
      boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else {
      if (!autoPlayPending) {
        return;
      }
      boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
        playTrackAt(0);
      }
    }
    autoPlayPending = false;
  }
}

private void expandPlaylist() {
  // A playlist with path, modes and owner but no tracks is placed in the shared slot. The manager
  // fills it from the four resource arrays, saves it to the JSON file and broadcasts
  // PLAYLIST_EXPANDED.
  Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279893_PlaylistManager.class);
  Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
  expander.path = "Audio279893/playlist_765276_495624_279893";
  expander.folderMode = Playlist.FolderMode.AUTOMATIC;
  expander.shuffleMode = getShuffleMode();
  expander.repeatMode = getRepeatMode();
  expander.ownerClassName = getClass().getName();
  Audio279893_PlaylistManager.setSharedPlaylist(expander.build());
  intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279893_track_files);
  intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279893_track_titles);
  intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279893_track_descriptions);
  intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279893_track_types);
  intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279893_playlist.json");
  intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  startService(intent);

  // The spinner shows now, or is deferred until the menu exists.
  updateRefreshState();
}

private SharedPreferences getPrefs() {
  // Named preferences hold the shuffle and repeat modes. getPreferences, which is private to the
  // activity, holds the scroll position and playback state.
  return getSharedPreferences("com.pelverel.mp3suaraayamhutan.AudioActivity", MODE_PRIVATE);
}

private Playlist.RepeatMode getRepeatMode() {
  Playlist.RepeatMode recentMode = null;
  SharedPreferences prefs = getPrefs();
  if (prefs != null) {
    // With preferences present, the stored name is used, or OFF when none is stored, so the
    // fallback chain runs only when getPrefs returns null. valueOf throws on an unknown stored
    // name.
    recentMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }
  if (recentMode == null) {
    if (playlist != null) {
      recentMode = playlist.repeatMode;
    }
    else if (audioService != null) {
      recentMode = audioService.getRepeatMode();
    }
    else {
      recentMode = Playlist.RepeatMode.OFF;
    }
  }
  return recentMode;
}

private Playlist.ShuffleMode getShuffleMode() {
  Playlist.ShuffleMode recentMode = null;
  SharedPreferences prefs = getPrefs();
  if (prefs != null) {
    // Same rules as getRepeatMode, with SEQUENTIAL as the default stored name.
    recentMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
  }
  if (recentMode == null) {
    if (playlist != null) {
      recentMode = playlist.shuffleMode;
    }
    else if (audioService != null) {
      recentMode = audioService.getShuffleMode();
    }
    else {
      recentMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
  }
  return recentMode;
}

private void playTrackAt(int position) {
  if (playlist != null) {
    // The playlist cursor moves even when playback cannot start, so the highlighted row follows
    // the tap.
    playlist.setCurrentIndex(position);
  }
  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
  // The track is looked up through the adapter, so position is an adapter position. A missing
  // adapter, track or service ends the call.
  AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;

  if (track == null || audioService == null) {
    return;
  }
  audioService.setPlaylist(playlist);
  audioService.playerType = 0;
  audioService.setResume(false);
  // The service gets the list and is then told to play the given index. If it is not yet bound, it
  // is bound here as well; otherwise the UI is refreshed immediately.
  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
  intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", position);
  startService(intent);
  // The title view is dropped so that the next setTrackTitle looks it up again.
  titleView = null;
  if (!serviceBound) {
    serviceStarting = true;
    bindService(intent, playerConnection, BIND_AUTO_CREATE);
  }
  else {
    updatePlayerUi();
  }
}

private void setCurrentTime(String text) {
  if (currentTimeView == null) {
    currentTimeView = (TextView) findViewById(R.id.time_current);
  }
  if (currentTimeView != null)
    currentTimeView.setText(text);
}

private void savePlaybackState() {
  if (layoutManager == null)
    return;

  // The first fully visible row is stored, or row 0 when none is. refreshList scrolls back to it
  // under listIndex.
  int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
  if (savedPosition == RecyclerView.NO_POSITION) {
    savedPosition = 0;
  }
  SharedPreferences preferences = getPreferences(MODE_PRIVATE);
  if (preferences == null)
    return;

  SharedPreferences.Editor editor = preferences.edit();
  if (editor != null) {
    editor.putInt("listIndex", savedPosition);
    if (playlist != null) {
      // Playback state name and current index are saved only when a playlist exists.
      editor.putString("playerState", playlist.playbackState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
  }
}

private void savePlaylist() {
  Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.action.SAVE", null, this, Audio279893_PlaylistManager.class);
  intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279893_playlist.json");
  // The manager saves whatever sits in the shared slot, so the slot must be set before the service
  // starts.
  Audio279893_PlaylistManager.setSharedPlaylist(playlist);
  startService(intent);
}

private boolean isPlayingThisPlaylist() {
  // Compares this list with the service's list through isSamePlaylist. It is false without a
  // service or a playlist.
  return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}

private boolean canWriteSettings() {
  // Before API 23 there is no separate write-settings grant, so true is returned.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    return Settings.System.canWrite(this);
  }
  return true;
}

private boolean hasTelephony() {
  TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
  // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports a device
  // without a radio.
  return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}

private void updateRefreshState() {
  // If the refresh item exists, its spinner layout is shown. If not, progressPending is set, so
  // onCreateOptionsMenu shows the spinner once the item is created.
  boolean pending = true;
  if (refreshItem != null) {
    MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    pending = false;
  }
  progressPending = pending;
}

private void stopRefreshAnimation() {
  if (refreshItem != null) {
    MenuItemCompat.setActionView(refreshItem, (View) null);
  }
  progressPending = false;
}

private void updatePlayerUi() {
  // The seek bar is looked up again on each call, because onStop drops it. With the bar missing,
  // nothing is updated.
  seekBar = (SeekBar) findViewById(R.id.seekbar);
  if (seekBar != null) {
    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.isPrepared()) {
        // The bar's maximum is the track duration, so progress values are positions in the same
        // unit. The title is filled in only when none is shown or it reads no-track.
        seekBar.setMax(audioService.getDuration());
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getCurrentPosition();
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int totalTime = audioService.getDuration();
        setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
        // The position poll is started only while playing; progressUpdater then keeps itself
        // going.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek, and only while this list is playing. Programmatic setProgress
          // calls from the poll or from broadcasts are ignored.
          if (!fromUser || audioService == null)
            return;
          if (isPlayingThisPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    }
    else {
      // Another list is playing, or no service is bound: controls are reset to a disabled,
      // no-track state and the rows are redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}

private void setTotalTime(String text) {
  if (totalTimeView == null) {
    totalTimeView = (TextView) findViewById(R.id.time_total);
  }
  if (totalTimeView != null)
    totalTimeView.setText(text);
}

private void updatePlayPauseButtons(boolean playing) {
  // The pause button shows only when playing and this list is the one being played. Otherwise the
  // play button shows, so exactly one of the two is visible.
  boolean playingThisStation = playing && isPlayingThisPlaylist();

  if (playButton == null)
    playButton = (ImageButton) findViewById(R.id.play);
  if (playButton != null) {
    if (playingThisStation) {
      playButton.setVisibility(View.GONE);
    }
    else {
      playButton.setVisibility(View.VISIBLE);
    }
  }

  if (pauseButton == null)
    pauseButton = (ImageButton) findViewById(R.id.pause);
  if (pauseButton != null) {
    if (playingThisStation) {
      pauseButton.setVisibility(View.VISIBLE);
    }
    else {
      pauseButton.setVisibility(View.GONE);
    }
  }
}

@Override
protected boolean isDetailActivity() {
  return false;
}

@Override
protected boolean isToolbarEnabled() {
  return true;
}

@Override
protected boolean isParentReachable() {
  return toolbarHelper.isParentReachable(this, "material");
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  // Request 50 is the write-settings screen. If the permission is now granted, the stored request
  // goes on to the storage check; otherwise it is dropped.
  if (requestCode == 50) {
    if (canWriteSettings()) {
      if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
        checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionIndex);
    }
    else {
      pendingPermissionType = -1;
      pendingPermissionIndex = -1;
    }
  }
  super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed() {
  super.onBackPressed();
}

@Override
public boolean onContextItemSelected(MenuItem item) {
  // The item id carries the track position. -1 marks items not built by this screen and defers to
  // the base class.
  int position = item.getItemId();
  if (position == -1) {
    return super.onContextItemSelected(item);
  }

  // Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 downloads and plays, 12 downloads, 13
  // cancels, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cache.
  switch (item.getGroupId()) {
  case 1:
    if (ringtoneEnabled) {
      // The write-settings grant comes first and the storage permission second. The group number
      // is passed on as the permission type.
      if (canWriteSettings()) {
        checkPermissionAndSetRingtone(1, position);
      }
      else {
        requestWriteSettingsPermission(1, position);
      }
    }
    break;

  case 2:
    if (notificationEnabled) {
      if (canWriteSettings()) {
        checkPermissionAndSetRingtone(2, position);
      }
      else {
        requestWriteSettingsPermission(2, position);
      }
    }
    break;

  case 3:
    if (alarmEnabled) {
      if (canWriteSettings()) {
        checkPermissionAndSetRingtone(3, position);
      }
      else {
        requestWriteSettingsPermission(3, position);
      }
    }
    break;

  case 4:
    if (shareEnabled) {
      Intent intent = null;
      if (playlist != null) {
        AudioItem itemSelected = playlist.getItem(position);
        if (itemSelected != null) {
          String text = formatListeningTo(itemSelected);
          if (text.length() == 0) {
            // A track that gives no text is shared as the app label.
            text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackIndex));
          }
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (intent != null) {
        startActivity(intent);
      }
      return true;
    }
    break;

  case 6:
    if (playlist != null) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        track.type.isLiveStream();
        // Dialog 3 starts the metadata fetch for pendingInfoItem from onPrepareDialog.
        pendingInfoItem = track;
        showDialog(3);
      }
    }
    return true;

  case 11:
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        // Separate request codes keep the play and load PendingIntents distinct, so they do not
        // replace each other. The play intent carries the playlist id, the manager prefix, the
        // title and a load intent, so playback can start once the download finishes.
        int reqCode = RequestCodes.next();
        Playlist currentPlaylist = playlist;
        String trackTitle = audioItem.title;
        Intent playIntent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
        if (currentPlaylist != null) {
          playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", Audio279893_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
          playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Audio279893_PlaylistManager.createLoadIntent(this, "Audio279893_playlist.json");
        playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
        if (pendingIntent != null) {
          // With the cache service bound, the call is direct. Otherwise a DOWNLOAD intent with
          // AUTOPLAY and the play PendingIntent is sent to start the service.
          if (audioCacheService != null) {
            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
          }
          else {
            Intent cacheIntent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(cacheIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        return true;
      }
    }
    break;

  case 12:
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        if (audioCacheService != null) {
          audioCacheService.download(audioItem.uri);
        }
        else {
          Intent cacheIntent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", audioItem.uri);
          cacheIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
          startService(cacheIntent);
        }
        return true;
      }
    }
    break;

  case 13:
    if (playlist != null) {
      // Cancelling works only through a bound cache service; otherwise the case falls through to
      // the final return.
      if (audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
    }
    break;

  case 14:
  case 15:
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
    return true;

  case 16:
    if (audioService != null && playlist != null) {
      // Pause and stop act only on the current track of the list that is playing. Any other row
      // falls through.
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 0;
        audioService.setResume(false);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
        return true;
      }
    }
    break;

  case 17:
    if (audioService != null && playlist != null) {
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 0;
        audioService.setResume(false);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        return true;
      }
    }
    break;

  case 18:
    boolean changed = false;
    if (audioService != null && playlist != null) {
      // For the playing track, the service seeks to 0 and the stored progress is reset. For other
      // tracks, only the stored progress is reset, which needs the cache service.
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 0;
        audioService.setResume(false);
        audioService.seekTo(0);
        if (audioCacheService != null) {
          audioCacheService.setProgress2(playlist.getUri(position), 0);
        }
        changed = true;
      }
      else if (audioCacheService != null) {
        audioCacheService.setProgress2(playlist.getUri(position), 0);
        changed = true;
      }
      if (changed) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return true;
      }
    }
    break;

  case 19:
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        if (audioCacheService != null) {
          audioCacheService.deleteCache(audioItem.uri);
        }
        else {
          Intent cacheIntent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", audioItem.uri);
          startService(cacheIntent);
        }
        return true;
      }
    }
    break;

  default:
    return super.onContextItemSelected(item);
  }

  // Groups that reach this line still count as handled, so a rejected action does not fall through
  // to the base class.
  return true;
}

@Override
public void onClick(View view) {
  if (view == null)
    return;

  switch (view.getId()) {
  case R.id.play:
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // Play resumes from the playlist cursor, or index 0 without a playlist.
      int num = playlist != null ? playlist.getCurrentIndex() : 0;
      intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", num);
      intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
      startService(intent);
      getEventName();
      getActivityTitleForAnalytics();
    }
    break;

  case R.id.pause:
    if (audioService != null) {
      Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
    }
    break;

  case R.id.stop:
    if (audioService != null) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }
    break;

  case R.id.prev:
    // While this list plays, the service moves between tracks. Otherwise only the local cursor
    // moves and the rows are redrawn, so the next play starts there.
    if (isPlayingThisPlaylist()) {
      // Handled by AudioService
      Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
      startService(intent);
    }
    else {
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    break;

  case R.id.next:
    if (isPlayingThisPlaylist()) {
      // Handled by AudioService
      Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
      startService(intent);
    }
    else {
      if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    break;

  case R.id.indicator_shuffle:
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    // Tapping toggles between SEQUENTIAL and SHUFFLE, and a toast confirms the new mode.
    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    }
    else {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    break;

  case R.id.indicator_repeat:
    Playlist.RepeatMode repeatMode = getRepeatMode();
    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    switch (repeatMode) {
    case OFF:
      setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
      break;

    case ONE_TRACK:
      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
      break;

    case ALL_TRACKS:
      setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      break;

    default:
      break;
    }
    break;

  default:
    break;
  }
}

/**
 * Creates menu options view from menu resource.
 */
@Override
public boolean onCreateOptionsMenu(android.view.Menu menu) {
  MenuInflater inflater = getMenuInflater();
  inflater.inflate(R.menu.audio_list_options_menu, menu);
  // The share item is pinned to the toolbar when enabled and removed otherwise.
  if (shareMenuEnabled) {
    MenuItem shareMenuItem = menu.findItem(R.id.share);
    if (shareMenuItem != null) {
      shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
  }
  else {
    menu.removeItem(R.id.share);
  }
  // The refresh item is kept only for expandable playlists. A spinner requested before the item
  // existed is applied now.
  if (refreshNeeded) {
    refreshItem = menu.findItem(R.id.refresh);
    if (progressPending) {
      updateRefreshState();
    }
  }
  else {
    refreshItem = null;
    menu.removeItem(R.id.refresh);
  }
  return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public void onCreate(Bundle savedInstanceState) {
  // Order matters: the controls stub is inflated before the buttons are looked up, and the
  // recycler is set up before any refreshList call can reach it.
  super.onCreate(savedInstanceState);
  broadcastManager = LocalBroadcastManager.getInstance(this);
  setToolbarTitle(R.string.Audio279893_activity_title);

  ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
  if (viewStub != null) {
    viewStub.setLayoutResource(R.layout.music_controls);
    viewStub.setInflatedId(View.NO_ID);
    if (viewStub.inflate() == null) {
      viewStub.setVisibility(View.GONE);
    }
  }
  if (playButton == null)
    playButton = (ImageButton) findViewById(R.id.play);
  if (playButton != null)
    playButton.setOnClickListener(this);
  if (pauseButton == null)
    pauseButton = (ImageButton) findViewById(R.id.pause);
  if (pauseButton != null)
    pauseButton.setOnClickListener(this);
  ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
  if (imageButton != null)
    imageButton.setOnClickListener(this);
  imageButton = (ImageButton) findViewById(R.id.next);
  if (imageButton != null)
    imageButton.setOnClickListener(this);
  imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
  if (imageButton != null)
    imageButton.setOnClickListener(this);
  imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
  if (imageButton != null)
    imageButton.setOnClickListener(this);

  // Set up and handle recycler view
  recyclerView = (RecyclerView) findViewById(R.id.recycler);
  recyclerView.setHasFixedSize(true);
  layoutManager = new LinearLayoutManager(this);
  recyclerView.setLayoutManager(layoutManager);
  // The fallback label id is looked up once and kept.
  if (fallbackIndex == -1) {
    fallbackIndex = AppLabels.getLabelId(this);
  }

  boolean isShowingInfo = false;
  // Saved state restores the info-dialog content, the title text and the refresh flags. A saved
  // pendingInfoItem means a fetch was in progress.
  if (savedInstanceState != null) {
    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    lastBadHtml = savedInstanceState.getString("LastBad7Html");
    pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    isShowingInfo = pendingInfoItem != null;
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
    progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
  }

  // Track to start playing, passed by the launching intent
  Intent intent = getIntent();
  boolean fromNotification = false;
  if (intent != null) {
    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    fromNotification = intent.getBooleanExtra("fromNotification", false);
  }
  // Auto-play is armed only on a fresh launch that did not come from the notification, so a
  // rotation or a tap on the notification does not restart playback.
  autoPlayPending = savedInstanceState == null && (!fromNotification);
  if (!Audio279893_PlaylistManager.isLoadingOrExpanding(this)) {
    // The playlist comes from the manager only when it is expandable. Otherwise it is built
    // synchronously from the resource arrays and shown at once.
    playlistExpandable = Playlist.isExpandable(this, R.array.Audio279893_track_types, R.array.Audio279893_track_files);
    if (playlistExpandable) {
      refreshNeeded = true;
      // Force a reload while a track info dialog is shown or about to be restored
      loadPlaylist((showingTrackInfo || isShowingInfo) ? 0L : 86400000L);
    }
    else {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio279893/playlist_765276_495624_279893";
      Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio279893_track_files, R.array.Audio279893_track_titles, R.array.Audio279893_track_descriptions, R.array.Audio279893_track_types);
      resourceExpander.folderMode = Playlist.FolderMode.AUTOMATIC;
      resourceExpander.shuffleMode = getShuffleMode();
      resourceExpander.repeatMode = getRepeatMode();
      resourceExpander.ownerClassName = getClass().getName();
      playlist = resourceExpander.build();
      refreshList();
    }
  }
  else {
    if (savedInstanceState == null) {
      // While the manager is busy, the expandable flag is computed only on a fresh start, because
      // saved state already restored it.
      refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio279893_track_types, R.array.Audio279893_track_files);
    }
    if (Audio279893_PlaylistManager.isExpanding(this)) {
      // If playlist is currently being expanded, update refresh menu view
      updateRefreshState();
    }
  }
  setVolumeControlStream(AudioManager.STREAM_MUSIC);
  AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  // Display rotation at creation time is recorded in the rotation field.
  if (display != null)
    rotation = display.getRotation();
  // -1 asks applyToolbarColors to take its colours from the toolbar theme until a swatch arrives.
  applyToolbarColors(-1);
}

@Override
protected Dialog onCreateDialog(int id) {
  switch (id) {
  case 2:
    // The inflated view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
    // read its scroll position.
    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

  case 3:
    ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.getting_track_info));
    progressDialog.setIndeterminate(true);
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Cancelling stops the running loader and forgets the pending item, so a recreated
        // activity does not start the fetch again.
        if (infoTask != null) {
          infoTask.cancel(true);
          infoTask = null;
          pendingInfoItem = null;
          removeDialog(3);
        }
      }
    };
    progressDialog.setOnCancelListener(cancelListener);
    return progressDialog;

  default:
    return super.onCreateDialog(id);
  }
}

@Override
public void onDelayedAdLoad() {
  super.onDelayedAdLoad();
  AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

@Override
protected void onDestroy() {
  // The loader is cancelled and the service reference dropped, so late callbacks have nothing to
  // act on.
  if (infoTask != null) {
    infoTask.cancel(true);
    infoTask = null;
  }
  pendingInfoItem = null;
  audioService = null;
  super.onDestroy();
}

@Override
public boolean onOptionsItemSelected(android.view.MenuItem item) {
  boolean handled = false;
  switch (item.getItemId()) {
  case R.id.shuffle_mode_off:
    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    break;

  case R.id.shuffle_mode_on:
    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    break;

  case R.id.repeat_mode_off:
    if (playlist != null) {
      setRepeatMode(Playlist.RepeatMode.OFF, null);
      handled = true;
    }
    break;

  case R.id.repeat_mode_single:
    if (playlist != null) {
      setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      handled = true;
    }
    break;

  case R.id.repeat_mode_all:
    if (playlist != null) {
      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      handled = true;
    }
    break;

  case R.id.stop:
    if (audioService != null) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }
    handled = true;
    break;

  case R.id.share:
    String text = "";
    // While a track is loaded, share its now-playing text; otherwise the
    // current playlist item
    if (audioService != null && audioService.isPrepared()) {
      String title = audioService.getNowPlayingText();
      if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        text = getString(R.string.listening_to, title);
      }
      AudioItem track = audioService.getCurrentItem();
      if (track != null && track.hasShareableUri()) {
        if (text.length() > 0) {
          text += " ";
        }
        text += track.uri;
      }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1) {
      text = formatListeningTo(playlist.getCurrentItem());
    }
    // When both sources give nothing, the app label is used, so the share text is never empty.
    if (text.length() == 0) {
      text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackIndex));
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(intent);
    handled = true;
    break;

  case R.id.refresh:
    // The scroll position is saved before the list is rebuilt from resources.
    savePlaybackState();
    expandPlaylist();
    getEventName();
    getActivityTitleForAnalytics();
    handled = true;
    break;

  case R.id.goto_current_track:
    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    handled = true;
    break;

  default:
    break;
  }
  // As a last resort, allow inherited options menu handling to occur
  if (!handled) {
    // Unhandled items go to the base class, whose result is returned when true.
    if (super.onOptionsItemSelected(item)) {
      return true;
    }
  }
  return handled;
}

@Override
protected void onPause() {
  super.onPause();
  // Scroll position and playback state are saved on each pause, so refreshList can restore them
  // later.
  savePlaybackState();
  configChanging = false;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
  super.onPrepareDialog(id, dialog);

  TextView textView;
  switch (id) {
  case 2:
    // The info view is filled only while showingTrackInfo is set and the view exists. A null or
    // empty title shows the no-title string.
    if (showingTrackInfo && trackInfoView != null) {
      textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
            : getString(R.string.track_has_no_title));
      }
    }
    else {
      return;
    }
    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = trackInfoView.findViewById(R.id.artist_line);
    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    // Artist, album, year, Shoutcast and description follow one rule: heading, divider and text
    // are shown only for a non-empty value and hidden otherwise.
    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoArtist);
        textView.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.GONE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    View albumLine = trackInfoView.findViewById(R.id.album_line);
    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.VISIBLE);
      }
      if (albumLine != null) {
        albumLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoAlbum);
        textView.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.GONE);
      }
      if (albumLine != null) {
        albumLine.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    View yearLine = trackInfoView.findViewById(R.id.year_line);
    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    if (trackInfoYear != null && trackInfoYear.length() > 0) {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.VISIBLE);
      }
      if (yearLine != null) {
        yearLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoYear);
        textView.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.GONE);
      }
      if (yearLine != null) {
        yearLine.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.VISIBLE);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoShoutcast);
        textView.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.GONE);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.VISIBLE);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(trackInfoDescription);
        textView.setVisibility(View.VISIBLE);
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          // The scroll is posted so that it runs after the new description text has been laid out;
          // an earlier scroll would be clamped to the old content height.
          scrollView.post(new Runnable() {
            @Override
            public void run() {
              scrollView.scrollTo(0, trackInfoScrollY);
            }
          });
        }
      }
    }
    else {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.GONE);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    break;

  case 3:
    final AudioItem itemPendingInfo = pendingInfoItem;
    if (itemPendingInfo != null) {
      // Live streams are asked for Shoutcast metadata unless their URI already returned nothing,
      // in which case the info shows without metadata.
      if (itemPendingInfo.type.isLiveStream()) {
        // Live stream: read the stream metadata unless the page is known to be bad
        if (isNewHtml(itemPendingInfo.uri)) {
          pendingInfoItem = itemPendingInfo;
          HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo metadata) {
              // A null or empty result records the URI as bad, so the next request skips the
              // fetch.
              if (metadata == null || metadata == ShoutcastInfo.empty()) {
                lastBadHtml = itemPendingInfo.uri;
              }
              showTrackInfo(itemPendingInfo, metadata);
            }

            @Override
            public void onError(String url, int code) {
            }
          });
          infoTask = htmlTask;
          htmlTask.execute(new String[] { itemPendingInfo.uri });
        }
        else {
          showTrackInfo(itemPendingInfo, ShoutcastInfo.empty());
        }
        break;
      }
      pendingInfoItem = itemPendingInfo;
      TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
          // A null result shows the playlist title. The artist, album and year sections then stay
          // hidden.
          final String title = info != null ? info.title : null;
          final String artist = info != null ? info.artist : null;
          final String album = info != null ? info.album : null;
          final String year = info != null ? info.year : null;
          infoTask = null;
          pendingInfoItem = null;
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                trackInfoTitle = title != null && title.length() > 0 ? title : itemPendingInfo.title;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = itemPendingInfo.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            });
          }
        }
      };
      // Bundled tracks are opened as asset file descriptors. Other URIs go to LocalMetadataLoader.
      if (itemPendingInfo.isAsset()) {
        // Track bundled in the assets
        AssetMetadataLoader assetTask = new AssetMetadataLoader(tagListener);
        infoTask = assetTask;
        try {
          String url = itemPendingInfo.uri;
          String folder = playlist.folder;
          // The playlist folder, when set, prefixes the asset path. Example: folder "f" and URI
          // "a.mp3" give "f/a.mp3".
          String urlPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
          assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(urlPath) });
        }
        catch (IOException e) {
          e.printStackTrace();
          infoTask = null;
          pendingInfoItem = null;
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                showTrackInfo(itemPendingInfo, null);
              }
            });
          }
        }
        break;
      }
      LocalMetadataLoader parseTask = new LocalMetadataLoader(tagListener);
      infoTask = parseTask;
      parseTask.execute(new String[] { itemPendingInfo.uri });
    }
    else {
      // Without a pending item, the progress dialog has nothing to wait for. Its removal is posted
      // so that it runs after the dialog being prepared has been shown.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
    break;

  default:
    break;
  }
}

@Override
public boolean onPrepareOptionsMenu(android.view.Menu menu) {
  MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
  if (shuffleMenuItem != null) {
    SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
    if (shuffleMenu != null) {
      // Check marks mirror the stored shuffle and repeat modes. Repeat defaults to the off item
      // for any other value.
      int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
      MenuItem checkedItem = shuffleMenu.findItem(checkedId);
      if (checkedItem != null) {
        checkedItem.setChecked(true);
      }
    }
  }
  MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
  if (repeatMenuItem != null) {
    SubMenu repeatMenu = repeatMenuItem.getSubMenu();
    if (repeatMenu != null) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      int checkedId = R.id.repeat_mode_off;
      switch (repeatMode) {
      case ONE_TRACK:
        checkedId = R.id.repeat_mode_single;
        break;

      case ALL_TRACKS:
        checkedId = R.id.repeat_mode_all;
        break;

      default:
        break;
      }
      MenuItem checkedItem = repeatMenu.findItem(checkedId);
      if (checkedItem != null) {
        checkedItem.setChecked(true);
      }
    }
  }
  return super.onPrepareOptionsMenu(menu);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  // The request codes are the permission types passed by checkPermissionAndSetRingtone. The
  // pending index is used only when the grant succeeded, and both pending fields are cleared in
  // every case.
  switch (requestCode) {
  case 1:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
    }
    break;

  case 2:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
    }
    break;

  case 3:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
    }
    break;

  default:
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    break;
  }
  pendingPermissionType = -1;
  pendingPermissionIndex = -1;
}

@Override
protected void onRestart() {
  super.onRestart();
  // On return to an expandable playlist, an EXPANDED status triggers a new expansion and a SAVED
  // status a load with a one-day maximum age. Other statuses leave the list as it is.
  if (playlistExpandable) {
    AdHelper.reset();
    PlaylistStatus playlistStatus = Audio279893_PlaylistManager.readStatus(this);
    if (playlistStatus == PlaylistStatus.EXPANDED) {
      expandPlaylist();
      return;
    }
    if (playlistStatus == PlaylistStatus.SAVED) {
      loadPlaylist(86400000L);
    }
  }
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
  super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onResume() {
  super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
  // Marks that the activity is being recreated for a configuration change; onPause clears the
  // flag.
  configChanging = true;
  return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
  // The keys written here are the ones onCreate reads. The scroll offset is captured from the live
  // dialog just before saving.
  if (pendingInfoItem != null) {
    outState.putParcelable("GettingTrackInfo", pendingInfoItem);
  }
  outState.putString("LastBad7Html", lastBadHtml);
  outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
  if (showingTrackInfo && trackInfoView != null) {
    View scrollView = trackInfoView.findViewById(R.id.scrollview);
    if (scrollView != null) {
      trackInfoScrollY = scrollView.getScrollY();
      outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    }
  }
  outState.putString("TrackInfoTitle", trackInfoTitle);
  outState.putString("TrackInfoAlbum", trackInfoAlbum);
  outState.putString("TrackInfoArtist", trackInfoArtist);
  outState.putString("TrackInfoYear", trackInfoYear);
  outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
  outState.putString("TrackInfoDescription", trackInfoDescription);
  outState.putBoolean("StartProgressWhenActionReady", progressPending);
  outState.putBoolean("NeedRefreshAction", refreshNeeded);
  outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
  outState.putString("StatusText", statusText);
}

@Override
protected void onStart() {
  super.onStart();
  // The player type is read from preferences on each start.
  streamType = PodcastPreferences.getPlayerType(this);
  // START is only bound, not started. Binding with BIND_AUTO_CREATE creates the service if needed,
  // and serviceStarting blocks a second bind until onStop.
  if (!serviceBound && !serviceStarting) {
    serviceStarting = true;
    Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.START", null, this, AudioService.class);
    intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
    bindService(intent, playerConnection, BIND_AUTO_CREATE);
  }
  // Each receiver is registered at most once per start, because onStop unregisters it and sets the
  // field back to null.
  if (audioReceiver == null) {
    IntentFilter audioFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED");
    audioFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
    audioFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED");
    audioFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED");
    audioFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.ERROR");
    audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
    audioReceiver = new AudioServiceReceiver();
    if (audioReceiver != null) {
      broadcastManager.registerReceiver(audioReceiver, audioFilter);
    }
  }
  if (ringtoneReceiver == null) {
    IntentFilter ringtoneFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET");
    ringtoneFilter.addAction("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR");
    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
    ringtoneReceiver = new SetRingtoneReceiver();
    if (ringtoneReceiver != null) {
      broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
  }
  if (playlistReceiver == null) {
    IntentFilter playlistFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.PLAYLIST_LOADED");
    playlistFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    playlistFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.PLAYLIST_SAVED");
    playlistFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    playlistFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.broadcast.ERROR");
    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

    // Register local broadcast receiver for playlist manager service
    playlistReceiver = new PlaylistManagerReceiver();
    if (playlistReceiver != null) {
      broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }
  }
  // The controls are refreshed at once; if the service is not bound yet, onServiceConnected calls
  // updatePlayerUi again.
  updatePlayerUi();
}

@Override
protected void onStop() {
  super.onStop();
  // Save playlist unless playlist service is still working
  if (playlistExpandable && !Audio279893_PlaylistManager.isSavingOrExpanding(this)) {
    savePlaylist();
  }
  if (cacheSyncTask != null) {
    cacheSyncTask.cancel(true);
    cacheSyncTask = null;
  }
  stopBlinking();
  // Unbinding covers a bind still in progress, and both flags are reset so that the next onStart
  // binds again.
  if (serviceBound || serviceStarting) {
    unbindService(playerConnection);
    serviceBound = false;
    serviceStarting = false;
  }
  if (audioReceiver != null) {
    broadcastManager.unregisterReceiver(audioReceiver);
    audioReceiver = null;
  }
  if (ringtoneReceiver != null) {
    broadcastManager.unregisterReceiver(ringtoneReceiver);
    ringtoneReceiver = null;
  }
  if (playlistReceiver != null) {
    broadcastManager.unregisterReceiver(playlistReceiver);
    playlistReceiver = null;
  }
  // Cached views are dropped, so the next access looks them up again after a restart.
  titleView = null;
  seekBar = null;
  stopRefreshAnimation();
}

@Override
protected void onToolbarSwatchReady(int dominantColor, int foregroundColor) {
  // -1 means there is no dominant colour, and the controls keep their background. The foreground
  // colour always goes to applyToolbarColors.
  if (dominantColor != -1) {
    toolbarColor = dominantColor;
    LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setBackgroundColor(toolbarColor);
    }
  }
  applyToolbarColors(foregroundColor);
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void setContentView() {
  setContentView(R.layout.audio_main);
}

}

/*
 * Drives a screen that lists audio tracks and offers player controls, handing actual playback to
 * AudioService over a bound connection and learning its state through local broadcasts. The track
 * list comes either straight from resource arrays or from Audio279889_PlaylistManager, which
 * loads, expands and saves it in the background and reports back through PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop undoes both.
 * onServiceConnected and showPlaylist each reconcile the activity's playlist with the service's
 * and run any pending auto-play once both are present. Per-track context actions set sounds,
 * share, download or show a track-info dialog, and the sound actions carry the chosen action and
 * track in pendingPermissionCode and pendingPermissionArg across permission prompts until a result
 * callback resumes them.
 */
package com.pelverel.mp3suaraayamhutan;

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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and, being passed three times to the
 * PlaylistAdapter built in showPlaylist, as that adapter's item-click and item-menu listener, so
 * row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio279889 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; here it is only used by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Starts at -1 as "not set"; onCreate replaces it with AppLabels.getLabelId once, and the
     * share actions pass it to AppLabels.getLabel to get fallback text when a track yields no
     * description.
     */
    int defaultAccentColor = -1;
    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing; it is saved
     * in instance state and compared with the no_track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * The activity's own track list; onServiceConnected may swap it for the service's instance
     * when both hold the same data, after which both sides share one object and its current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Views are looked up lazily and cached; onStop and playTrackAt set titleView (and onStop
     * seekBar) to null so the next use looks them up again in the current layout.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the
     * visible one instead of queueing another toast behind it.
     */
    private Toast toast = null;
    // Service
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop; together with serviceBound it keeps onStart
     * and playTrackAt from binding a second time while a bind is still in flight.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; most
     * methods check it for null because it is absent until the first connection arrives.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; the context-menu download actions use it directly when present
     * and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // View
    private int toolbarColor;
    // Preferences
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh create that did not come from a notification; it asks for the first
     * track to play once playlist and service are both ready, and is cleared after the first
     * attempt.
     */
    private boolean autoPlayPending;
    /**
     * These menu flags all start true; onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu read them to add or honour the matching ringtone, notification, alarm
     * and share actions.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingConfig;
    // Playlist
    private boolean playlistExpandable;
    /**
     * Pending request type (1 ringtone, 2 notification, 3 alarm) and its track index, kept while a
     * permission dialog or the system settings screen is open; -1 in either means nothing is
     * pending, and every completion or refusal path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Background cache check that onStop cancels and drops so it cannot post results to a stopped
     * activity.
     */
    private CacheSync cacheTask;
    // Menu
    private boolean needsRefresh;
    /**
     * Records that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can show it once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed because no refresh is needed.
     */
    private MenuItem refreshItem;
    // Track info dialog
    private View trackInfoView;
    // Restored state
    int trackInfoScrollY;// Changed inside dialog
    /**
     * Texts shown by the track-info dialog; they are filled by showTrackInfo or the tag loader,
     * saved in instance state and read back in onCreate so a recreated activity can show the same
     * dialog again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    // Track info dialog
    boolean showingTrackInfo;// Changed inside dialog
    /**
     * Item whose details are being fetched; it is saved as a parcelable so that a recreated
     * activity knows a fetch was under way and forces a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    AsyncLoader trackInfoTask; // Only really used for canceling an AsyncTask
    /**
     * Volatile because the HtmlFetchTask listener may write it off the main thread; it holds the
     * last station URL that should not be fetched again, and isNewTrackHtml compares against it.
     */
    volatile String lastHtml;
    // Time string blinking
    private BlinkTimer blinker;
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from loader
     * callbacks run where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    // Used to update the progress bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report, so the label shows 0:00
                // instead of a formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the callback to that view, which onStop
                    // drops from the field.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    // Display rotation at creation
    private int lastRotation = -1;

    /**
     * Everything the lifecycle callbacks need before any view exists is built here: the blink
     * timer and both service connections, so onStart can bind straight away.
     */
    public Audio279889() {
        super();

        // Each tick applies the current flag and then flips it, so starting with timeBlinkOn false
        // the first tick hides the time, the next shows it, and so on.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkOn
                            ? View.VISIBLE
                            : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });

        // Receives the player service once bound and reconciles the activity's state with whatever
        // the service is already doing.
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast requires the service's onBind to return a ServiceBinder; any other
                // binder type throws ClassCastException here.
                ServiceBinder binder = (ServiceBinder) iBinder;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                // The UI is refreshed before the playlist reconciliation below, so controls
                // already reflect the service's current track and state.
                updatePlayerUi();
                // A service paused on this same list resumes the time blinking that a rebuilt
                // activity would otherwise lose.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
                // Check if the service's playlist has the same data, update and set in service if necessary
                if (playlist != null && audioService != null) {
                    // A null or empty service list means the service has nothing worth keeping, so
                    // the else branch below gives it ours.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Same data: adopting the service's object keeps its current index and
                        // shuffle order, and the adapter is pointed at it so the highlighted row
                        // matches what plays.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Same data, use the version in the service
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Set our playlist in the service and reset it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setResume(false);
                    }
                    // Check if we have to play now: only when the service is stopped, or is
                    // paused on a different track list
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                    // An explicit track from the intent takes precedence over the generic
                    // first-track request, and both flags are cleared even when playback was not
                    // allowed, so auto-play is tried at most once.
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay)
                            playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay)
                            playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // Indicators are drawn from the stored preferences, which getShuffleMode and
                // getRepeatMode read first.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag changes here; onStart binds again after the next stop and
                // start.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ServiceBinder binder = (ServiceBinder) iBinder;
                // The cast relies on the cache service also returning a ServiceBinder; the cache
                // files are selected with switchCache before mergeCache is called with this
                // activity's file.
                cacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeCache("Audio279889_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing infoLoader alongside the flag leaves no reference to data from the lost
                // cache connection.
                cacheBound = false;
                infoLoader = null;
            }
        };
    }
    private CacheManager infoLoader;
    /**
     * ARGB defaults for the control tints; applyColorTheme replaces both once theme colors are
     * known.
     */
    private int playingColor = 0xdfffffff, pausedColor = 0xdfffffff;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds share text as "title (artist, album, year)" plus a shareable URI, skipping empty
     * parts, then wraps it in the listening_to string; with no title it uses the URI alone, and
     * with nothing at all it returns "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist empty, album "Live", year "1999" gives "Song
                // (Live, 1999)"; with only an artist "A" it gives "Song (A)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    // The title is non-empty in this branch, so a space always separates it from
                    // the appended URI.
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                // Without a title the URI stands alone, with no metadata and no shareability
                // check.
                final String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }
        // Empty when nowPlayingText is, so the caller falls back to the app's label.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request before checking, because if permission must be asked for,
     * onRequestPermissionsResult later reads the index from pendingPermissionArg, receiving type
     * back as the request code. Type 1, 2 or 3 maps to ringtone, notification or alarm.
     */
    private void saveAudioWhenPermitted(int type, int index) {
        // Save it for later in case we need to ask for permission
        pendingPermissionCode = type;
        pendingPermissionArg = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true after an earlier denial without "don't ask again", so an
            // explanation dialog is shown first and the request only goes out if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                setChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons of setChoiceDialog, so which
                                // tells them apart; a negative answer clears the pending pair.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] requestPermission = {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // The request code is the stored type (1, 2 or 3), which
                                        // is what onRequestPermissionsResult switches on to choose
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Audio279889.this,
                                                requestPermission,
                                                pendingPermissionCode);
                                        return;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
                // Returning here keeps the pending pair alive for the permission callback or
                // clears it through the listeners above.
                return;
            }
            // No explanation needed, so the system prompt is shown directly with type as its
            // request code.
            String[] requestPermission = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, requestPermission, type);
            return;
        }
        // Permission already granted
        switch (type) {
            case 1: // Ringtone
                setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification
                setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm
                setAudioAs(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; a file older than
     * maxAgeMs is treated as not loaded. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and 86400000 ms is 24 hours.
     */
    private void loadPlaylistFromFile(final long maxAgeMs) {
        Intent loadIntent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.action.LOAD", null, Audio279889.this, Audio279889_PlaylistManager.class);
        loadIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279889_playlist.json");
        loadIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * Called from loader callbacks, so the fetch bookkeeping is cleared at once and the dialog
     * work is posted to the main-thread handler, where the loading dialog 3 is discarded and
     * dialog 2 is filled and shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);
                    String shoutcast = "";

                    // != compares references, so only the shared ShoutcastInfo.empty() instance
                    // counts as no metadata.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        // A stream's current song is placed under the station title after a blank
                        // line, e.g. "Station", empty line, "Song"; without a song title only the
                        // station title is shown.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // Shoutcast metadata
                        shoutcast += getString((metadata.status != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked because streams have no such tags, which
                    // makes onPrepareDialog hide those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Make sure the dialog starts from the top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Calls onPrepareDialog

                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; every other mode reloads
     * the shuffle drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(pausedColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(pausedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list separately, since they may be
     * different objects; the choice is stored under PLAYLIST_MODE and an optional toast confirms
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when there is no local list or its order differs
            // from the just-shuffled local one, so a shared object is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * True only for a non-null URL that differs from lastHtml; onPrepareDialog uses it to skip
     * fetching a station page already recorded as not worth asking for.
     */
    private boolean isNewTrackHtml(String url) {
        boolean isNew = (url != null && !url.equals(lastHtml));
        return isNew;
    }

    /**
     * Picks the drawable by mode: ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS
     * end up tinted with playingColor, while OFF and any other value use pausedColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button == null)
            return;

        switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(pausedColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(pausedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter and the local list through its field; the
     * choice is persisted under REPEAT_MODE so getRepeatMode and the menus read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Builds an OK/Cancel dialog that routes both buttons to one click listener; the cancel
     * listener handles back-press or tapping outside, which the button listener does not see.
     */
    private void setChoiceDialog(final String text,
                                 final DialogInterface.OnClickListener clickListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible; playing counts only when the service plays this
     * list, so a service busy with another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * WRITE_SETTINGS cannot be granted through the runtime prompt, so after the user agrees this
     * opens the system settings page for this package with request code 50, which onActivityResult
     * picks up to continue.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Save it for later
        pendingPermissionCode = type;
        pendingPermissionArg = index;
        setChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelverel.mp3suaraayamhutan"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same data
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list; when the service has no list, the
        // new one is simply handed over below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service list no longer matches the current one, its position is carried
                // into the new list only if both hold the same data; a different data set returns
                // without handing the list over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only if it still points at the item actually
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // the same item and then by URI. Example: index 3 names another item, and the
                    // playing one sits at 5 in the new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the playback state lets rows drawn from the new list show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty text is ignored so no blank toast appears.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text color; otherwise the given color is used. If the theme
     * attribute is missing with -1, playingColor keeps its previous value.
     */
    private void applyColorTheme(int accentColor) {
        if (accentColor == -1) {
            int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
                playingColor = accentColor;
            }
        } else {
            playingColor = accentColor;
        }
        // pausedColor starts equal to playingColor and becomes the theme's inactive variant of it
        // when the toolbar theme resolves.
        pausedColor = playingColor;
        int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            pausedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrResId), playingColor);
        }

        // Play, pause, title, current time, previous, next and total time take the playing color;
        // the shuffle and repeat indicators start with the paused color until their update methods
        // retint them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(playingColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(playingColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(pausedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(pausedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(playingColor);
        }
    }

    /**
     * Checks each precondition in turn, storage mounted, a valid item, not a live stream,
     * telephony for ringtones, and shows a toast for the first that fails; otherwise
     * SetRingtoneService does the work and answers with broadcasts to SetRingtoneReceiver.
     */
    private void setAudioAs(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need telephony; notification and alarm sounds are allowed on
                // devices without a phone.
                if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Order matters: the playlist's current index is set first, then the service gets that
     * playlist and a play intent carrying the index, and finally the service is bound if needed.
     * Without a service only the index changes; recyclerView must already exist.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // Set the current track in the playlist
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // Make sure that the service has our playlist and is reset
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio279889.this, audioService.getClass());
            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitleText look it up again.
            titleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI once the connection arrives.
            if (!serviceBound) {
                // Service is not bound; bind it and start playing when it is
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already bound; refresh UI
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event" built from the activity type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is updated even when no title view exists, so a later lookup and saved state
     * still carry the text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds a playlist shell with the stored shuffle and repeat modes, stores it as the manager's
     * current playlist, then sends the resource array ids so the manager can expand it and, with
     * SAVE_AFTER_EXPANDING, save it. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio279889_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio279889/playlist_765276_495624_279889";
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio279889_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279889_track_files);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279889_track_titles);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279889_track_descriptions);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279889_track_types);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279889_playlist.json");
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter only once and afterwards only swaps its playlist, then restores the
     * scroll position savePlaybackState stored. Auto-play is tried here as well because the
     * playlist may arrive after the service connected; whichever comes second starts it.
     */
    private void showPlaylist() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio279889));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences(0) is this activity's private file, separate from the getPrefs file used
        // for shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // As in onServiceConnected, playback starts here only when the service is stopped, or is
        // paused on a different track list. A paused session of this same list is therefore not
        // restarted. The flags are cleared either way.
        if (playlist != null && audioService != null) {
            // The explicit track wins over the generic first-track request, and both flags are
            // cleared even when playback is not allowed, as in onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file holding the PLAYLIST_MODE and REPEAT_MODE choices; mode 0 is private.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelverel.mp3suaraayamhutan.AudioActivity", 0);
    }

    /**
     * The stored name wins and defaults to OFF when missing; the list and service fallbacks run
     * only if getPrefs returns null, and a stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE: SEQUENTIAL when unset, list or service only
     * without preferences, and an unknown stored name throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row for showPlaylist to restore, and the playlist's playback
     * state and current index; nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save first visible item index in the list
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely visible, for example with an empty
            // list, and is stored as 0.
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0; // 0 seems like a reasonable default

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * "This playlist" means the service holds the same data, whether it is playing, paused or
     * stopped; both a service and a local list are required.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null)
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                return true;
        return false;
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so ringtone options then stay
     * available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu built, the refresh item's icon is replaced by the progress layout; otherwise
     * the request is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady too stops a later onCreateOptionsMenu from bringing back a
     * spinner no longer wanted.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Rebinds all player controls to the service's current state; controls are enabled only when
     * the service plays this list, and otherwise reset to zero times and the no_track title.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are asked for only once the player is prepared; before
                // that the bar just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text was set, or it still reads no_track, so an error message already shown
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1
                            ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop, which keeps itself going only while
                    // the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set anew on each refresh; user drags seek the service only when
                // it still plays this list, while the time label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable UI
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static holder before the SAVE intent is sent;
     * the PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        // Save the current playlist
        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.action.SAVE", null,
                this, Audio279889_PlaylistManager.class);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279889_playlist.json");
        Audio279889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping the blinker alone could leave the time hidden mid-blink, so the text is made
     * visible again.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
            return;

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each action is added with its group id naming the action and its item id carrying the row
     * position, which onContextItemSelected reads back; group 6 is track info, 1 to 3 set sounds,
     * 4 shares.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Add options for a specific track
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row resolves to an item; otherwise a
                    // generic header is used.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone needs telephony, the same rule setAudioAs applies, so the option is
                // hidden on phone-less devices.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio279889_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionArg != -1)
                    saveAudioWhenPermitted(pendingPermissionCode, pendingPermissionArg);
            } else {
                // Don't bother them again
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Unlike playTrackAt, this play path hands the playlist over without resetting
                // resume and without binding.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio279889.this, audioService.getClass());
                // The current index may be -1 when nothing is selected; the service receives it
                // unchanged.
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio279889.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio279889.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is busy elsewhere, only the local current index moves and the rows
            // are redrawn, so nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio279889.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio279889.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        Intent i = null;

        switch (item.getGroupId()) {
            case 1: // Set ringtone
                // Sound actions first need WRITE_SETTINGS, then the storage permission, and only
                // then does setAudioAs run; each step can pause the flow and resume it from a
                // callback.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWhenPermitted(1, position);
                    } else {
                        // Request WRITE_SETTINGS if we don't have it
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWhenPermitted(2, position);
                    } else {
                        // Request WRITE_SETTINGS if we don't have it
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Set as alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWhenPermitted(3, position);
                    } else {
                        // Request WRITE_SETTINGS if we don't have it
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share audio
                // Share text comes from buildNowPlayingText, falling back to the app label when
                // the item yields nothing; a missing list or item shows an error toast instead.
                if (shareMenuEnabled) {
                    String shareMessage = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, defaultAccentColor));
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            shareMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        shareMessage = getString(R.string.error_no_playlist);
                    }
                    if (shareMessage != null)
                        Toast.makeText(this, shareMessage,
                                Toast.LENGTH_LONG).show();
                    if (i != null) {
                        startActivity(i);
                        return true;
                    }
                }
                break;
            case 6: // Show info
                // Stores the item and shows the loading dialog 3; its onPrepareDialog starts the
                // actual fetch.
                AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    // Calls onCreateDialog(), and then onPrepareDialog()
                    showDialog(3);
                }
                break;
            // Builds a play intent for this track, wraps it in a PendingIntent and hands it to the
            // cache service so playback can start once the download completes; downloadable,
            // non-stream items only.
            case 11: // Download audio
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes, so the
                        // play intent and the playlist-load intent do not stand in for each other.
                        int downloadRequestId = RequestCodes.next();
                        Playlist sourcePlaylist = playlist != null
                                ? playlist : null;
                        String playlistId = sourcePlaylist != null
                                ? sourcePlaylist.id : null;
                        String playlistTitle = audioItem.title;
                        i = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.PLAY", null,
                                Audio279889.this, AudioService.class);
                        i.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", position);
                        i.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
                        if (playlistId != null)
                            i.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_ID", playlistId);
                        i.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", Audio279889_PlaylistManager.getKeyPrefix());
                        if (playlistTitle != null && !playlistTitle.isEmpty())
                            i.putExtra("com.pelverel.mp3suaraayamhutan.extra.TITLE", playlistTitle);
                        // The load PendingIntent lets the service reload this activity's saved
                        // playlist file when it starts playback without the activity present.
                        i.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        Audio279889_PlaylistManager.createLoadIntent(this, "Audio279889_playlist.json"), 0));
                        // Plays the track once the download completes
                        PendingIntent downloadIntent = PendingIntent.getService(this,
                                downloadRequestId, i, 0);
                        // Without a PendingIntent there is nothing to run after the download, so
                        // an error toast replaces the download.
                        if (downloadIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download starts directly; otherwise a
                        // DOWNLOAD intent carries the URI, AUTOPLAY true and the play
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, downloadIntent);
                        } else {
                            i = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", true);
                            i.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT", downloadIntent);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12: // Download without playing
                // Same checks as the download-and-play case but with AUTOPLAY false and no play
                // intent.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        i = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", audioItem.uri);
                        i.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
                        startService(i);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start the chosen row through playTrackAt.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15: // Play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                // Pause acts only when the service plays this list and the chosen row is its
                // current track; otherwise the item is consumed without effect.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setResume(false);
                        i = new Intent(audioService.getPauseAction(), null,
                                Audio279889.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setResume(false);
                        i = new Intent(audioService.getStopAction(), null,
                                Audio279889.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            case 18: // Reset playback position
                // For the current track the player seeks to 0 and the cached position is cleared;
                // for another track only the cached position is cleared, which requires the cache
                // service.
                boolean contextChanged = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        contextChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        contextChanged = true;
                    }
                    if (contextChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // Delete downloaded audio
                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // when it is not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        i = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", audioItem.uri);
                        startService(i);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio279889_activity_title);

        // The player controls are inflated from a stub; -1 keeps the inflated layout's own id, and
        // a failed inflate hides the stub.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(-1);
            View inflatedView = playerStub.inflate();
            if (inflatedView == null)
                playerStub.setVisibility(View.GONE);
        }
        // Each control is wired to onClick if present in the layout, so layouts without some
        // controls still work.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaced only while still -1, so an existing value is kept.
        if (defaultAccentColor == -1)
            defaultAccentColor = AppLabels.getLabelId(this);

        // Set when track info was shown or being fetched
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Restores the URL skip marker under the "LastBad7Html" key written by
            // onSaveInstanceState.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again right away, before the service reconnects.
            if (statusText != null)
                setTrackTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean activityLaunch = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track; fromNotification marks a launch that must not trigger
            // auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            activityLaunch = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only for a fresh create not opened from a notification; a recreation
        // after rotation has saved state and does not restart playback.
        autoPlayPending = savedInstanceState == null && !activityLaunch;

        // Check if we have a playlist
        if (!Audio279889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio279889_track_types,
                    R.array.Audio279889_track_files);
            if (playlistExpandable) {
                // Load playlist (from file, and refresh)
                needsRefresh = true;
                // 0 makes any saved file too old, forcing a refresh while track info is involved;
                // otherwise a file up to 24 hours old is reused.
                long maxAgeMs = showingTrackInfo || trackInfoPending
                        ? 0 // Force a refresh if showing track info
                        : 86400000L;
                loadPlaylistFromFile(maxAgeMs);
            } else {
                // Not expandable: the list is built synchronously from the four resource arrays
                // and shown at once, so auto-play waits for the service connection if it is not
                // bound yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio279889/playlist_765276_495624_279889";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio279889_track_files,
                        R.array.Audio279889_track_titles,
                        R.array.Audio279889_track_descriptions,
                        R.array.Audio279889_track_types);
                tracks.folderMode = Playlist.FolderMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                showPlaylist();
            }
        } else {
            // On first start during a running load the refresh item is still wanted; on recreation
            // the restored needsRefresh value is kept.
            if (savedInstanceState == null) {
                // First start
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio279889_track_types,
                        R.array.Audio279889_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio279889_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may call this again
        // with a swatch color.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so onSaveInstanceState stops
                                // asking for the dialog to return.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Loading info
                // Indeterminate loading dialog while track details are fetched; cancelling it
                // stops the running task and forgets the item.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // Show Share as action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide Share action
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean done = true;
        if (id == R.id.refresh) {
            // The scroll position is saved before expanding so showPlaylist can restore it when
            // the expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String message = "";
            // A prepared service supplies its own now-playing text plus any shareable URI;
            // otherwise text is built from the list's current item, and the app label is the last
            // fallback.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, title);
                // Check if we should add a URL
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (message.length() > 0)
                        message = message + " ";
                    message = message + audioItem.uri;
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        message = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (message.length() == 0)
                message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultAccentColor));
            Intent shareItem = new Intent(Intent.ACTION_SEND);
            shareItem.setType("text/plain");
            shareItem.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareItem);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio279889.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.goto_current_track) {
            // This action always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle choices apply silently and still reach super with done false.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            done = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            done = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                done = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                done = false;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                done = false;
        } else {
            done = false;
        }
        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track info

            if (!showingTrackInfo || trackInfoView == null)
                return; // Don't update the dialog if not needed

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title shows the track_has_no_title string instead.
                String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleTextView.setText(text);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section follows the same pattern: a non-empty value shows heading, line and
            // text, and an empty or null one hides all three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout; trackInfoScrollY is 0 for a
                    // new fetch and the saved offset after recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Try to get info
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A URL already recorded in lastHtml is not fetched again and the dialog opens
                // without station data.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        HtmlFetchTask.Listener htmlParseHandler = new HtmlFetchTask.Listener() {
                            @Override
                            public void onError(String url, int code) {
                                // A page that is no status page (-1) or an HTTP error (-3) is
                                // not asked for again; an I/O error (-2) may pass.
                                if (code == -1 || code == -3)
                                    lastHtml = url;
                            }

                            @Override
                            public void onShoutcastInfo(ShoutcastInfo metadata) {
                                // showTrackInfo posts its work to the main-thread handler, so this
                                // callback needs no thread of its own.
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // Get cached or fresh data
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlParseHandler);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Tag reading is used for every non-stream item, either from an app asset or
                    // from the item's URI.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener trackInfoHandler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // info is null when no tags could be read.
                            String title = info != null ? info.title : null, artist = info != null ? info.artist : null;
                            String album = info != null ? info.album : null, year = info != null ? info.year : null;
                            // The fetch is finished, so the task and item are cleared before the
                            // loading dialog is removed and the info dialog is shown.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            // Tag title wins when present; otherwise the playlist's title is
                            // shown.
                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        // Local asset
                        AssetMetadataLoader assetInfoTask = new AssetMetadataLoader(trackInfoHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist.folder;
                            // The playlist folder prefixes the asset path; e.g. folder "sounds"
                            // and uri "a.mp3" open "sounds/a.mp3", and an empty folder leaves the
                            // path as is.
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // URL
                        LocalMetadataLoader parseTask = new LocalMetadataLoader(trackInfoHandler);
                        trackInfoTask = parseTask;
                        parseTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to load, the loading dialog is removed on the next main-loop turn,
                // after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up shuffle mode menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int currentItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioButton = submenu.findItem(currentItem);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        // Set up repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Select a button
                Playlist.RepeatMode mode = getRepeatMode();
                // Defaults to the off item in case the mode matches none of the cases.
                int currentItem = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        currentItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem radioButton = submenu.findItem(currentItem);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand playlists
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus expandState = Audio279889_PlaylistManager.readStatus(this);
            if (expandState == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (expandState == PlaylistStatus.SAVED)
                loadPlaylistFromFile(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Check for pending info loading
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Track info handler state
        outState.putString("LastBad7Html", lastHtml);

        // Track info dialog contents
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start the player service if not already running
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type 0 accompany the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are set to null in onStop, so each start registers them again and no receiver
        // stays registered while the activity is stopped.
        if (audioReceiver == null) {
            // Initialize and register broadcast receiver
            IntentFilter filter = new IntentFilter("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            // Initialize and register broadcast receiver
            IntentFilter filter = new IntentFilter("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Initialize and register broadcast receiver
            IntentFilter filter = new IntentFilter("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio279889_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        stopTimeBlink();
        // Unbinds when a bind was requested even if the connection never arrived, and resets both
        // flags so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            // Unbind from the service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Views may belong to a different layout after the activity returns, so these are looked
        // up again on next use.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int popupColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(popupColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives results from playlist-related services
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the playlist and refresh the view
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences and applied to the loaded list, so the user's
                // choices win over whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio279889_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    showPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save the playlist
                    savePlaylist();
                    // A service already using this data gets the new object directly, in addition
                    // to syncPlaylistWithService.
                    if (isCurrentPlaylist) {
                        // The service is using this playlist, so update it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    // Reflect current state
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources; PLAYLIST_EXPANDED
                // will follow.
                expandPlaylist();
            } else if ("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but no save follows because the expansion was requested
                // with SAVE_AFTER_EXPANDING, and the spinner is hidden even when no list came
                // back.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio279889_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    showPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        // The service is using this playlist, so update it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            } else if ("com.pelverel.mp3suaraayamhutan.Audio279889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, since it is the only case that
                // started a spinner.
                String statusName = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException on a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Background pass that checks each cached track against its file and the player state, and
     * redraws the rows if anything changed; activity must be set before execute because
     * doInBackground dereferences it at once.
     */
    final class CacheSync extends AsyncTask {
        Audio279889 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean isUpdated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Files are checked only when NetworkState.isAvailable is true; otherwise
                // downloaded stays false, so entries marked downloaded are cleared and DOWNLOADED
                // entries reset to NONE.
                boolean preferWifi = NetworkState.isAvailable();
                boolean isConnected = NetworkState.isConnected();
                // Without a player service only download flags are checked; the else branch also
                // resumes queued downloads and syncs playing states.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        // Just check for downloads
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            // The flag claims a download, so it is cleared when the file cannot be
                            // confirmed.
                            if (item.downloaded) {
                                boolean downloaded = false;
                                if (preferWifi) {
                                    File file = activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            ? new File(activity.cacheService.getCachePath(item.fileName)) : null;
                                    if (file != null) {
                                        downloaded = file.exists();
                                    }
                                }
                                if (!downloaded) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    isUpdated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = false;
                                if (preferWifi) {
                                    File file = activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            ? new File(activity.cacheService.getCachePath(item.fileName)) : null;
                                    if (file != null) {
                                        downloaded = file.exists();
                                    }
                                }
                                if (downloaded) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isUpdated = true;
                            }
                        }
                    }
                } else {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentPlaylistItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentPlaylistItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            if (item.downloaded) {
                                boolean downloaded = false;
                                if (preferWifi) {
                                    File file = activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            ? new File(activity.cacheService.getCachePath(item.fileName)) : null;
                                    if (file != null) {
                                        downloaded = file.exists();
                                    }
                                }
                                if (!downloaded) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    isUpdated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = false;
                                if (preferWifi) {
                                    File file = activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            ? new File(activity.cacheService.getCachePath(item.fileName)) : null;
                                    if (file != null) {
                                        downloaded = file.exists();
                                    }
                                }
                                if (downloaded) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isUpdated = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // A queued download resumes only while connected and only for
                            // downloadable, non-stream items.
                            if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                // Resume download
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // Only the service's current track may stay marked playing or
                                // streaming; every other such entry is set to STOPPED.
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isUpdated = true;
                                }
                            }
                        }
                        // The current track's status is written from the service even when its URI
                        // is not tracked by the cache.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // Sync service state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                isUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                isUpdated = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox it as the change flag.
            return new Boolean(isUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean isUpdated = (Boolean) result;
            if (!isCancelled() && isUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives notifications from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.STATE");
                intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Stopped:
                        // Stopped: bar and time reset, play button shown, blinking stopped, and
                        // the title blanked unless it already reads no_track.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Preparing:
                        // Preparing shows the pause button and the new track's text before audio
                        // starts, so the controls react at once.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi reloads duration and position and restarts the progress
                        // loop for the newly playing track.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time display.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
                // Only a seek bar already cached is moved; the label shows the same position
                // formatted.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped and a real title showing,
                // new text is replaced by "" so the title clears.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitleText(text);
            } else if ("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
                // Track has changed
            } else if ("com.pelverel.mp3suaraayamhutan.broadcast.ERROR".equals(action)) {
                // Error occurred
                String message = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a missing message leaves the title as
                // it was.
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService; it
     * takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes no action on any broadcast and is not among the receivers onStart registers.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

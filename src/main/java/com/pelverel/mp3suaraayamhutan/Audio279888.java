/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio279888_PlaylistManager. The manager's results arrive as local broadcasts, and
 * updateServicePlaylist hands each new playlist to the service; the service's state changes come
 * back as broadcasts handled by AudioServiceReceiver. Row context menus start ringtone, share,
 * track-info, download and playback actions. Setting a sound passes through a write-settings step
 * and then a storage-permission step, which carry the request in pendingPermissionType and
 * pendingPermissionTrack. Binding and receiver registration happen in onStart and are undone in
 * onStop, and shuffle and repeat modes live in shared preferences so the indicators, the menus and
 * both playlists agree.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Activity that is its own click, row-click and row-menu listener, so onClick, onItemClick and
 * onCreateItemContextMenu all receive events from the buttons and from the PlaylistAdapter it
 * creates in refreshList.
 */
public class Audio279888 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
	/**
	 * Last swatch colour from onToolbarSwatchReady, used as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle. It is compared against the no_track string to decide
	 * whether the service's title may replace it, and it is saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every control
	 * checks it for null because the screen can be drawn and used before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, the download and delete actions start AudioCacheService with intents
	 * instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when dialog 2 is created and filled again in each onPrepareDialog;
	 * onSaveInstanceState reads its scroll view offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track info dialog between fetching and showing
	 * it, and they survive recreation through the saved instance state so the dialog can be
	 * refilled.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. It is saved as GettingTrackInfo,
	 * so a recreated activity knows a fetch was under way, and it is cleared once the result or a
	 * failure is handled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata or status fetch, kept so that cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	AsyncLoader trackInfoTask;
	/**
	 * URI of the stream whose status page fetch last failed with code -1 or -3; a later request
	 * for that same URI skips the fetch and shows empty status. Volatile, so a write made on
	 * another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources can be expanded by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification. It is consumed once, by
	 * whichever of onServiceConnected or refreshList first has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration change retains state and reset in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and kept null while the menu has no
	 * refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that progress was requested before the menu existed, so onCreateOptionsMenu can show
	 * it later; saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance when both describe the same playlist, so that screen and service then share one
	 * object.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheManager pendingTask;
	/**
	 * View references looked up lazily on first use; seekBar and titleView are dropped in onStop
	 * and found again afterwards.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means unset; onCreate fills it from AppLabels.getLabelId, and the share fallback passes
	 * it to AppLabels.getLabel.
	 */
	int accentColor = -1;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) of a sound request waiting for a permission
	 * answer, or -1. Together with pendingPermissionTrack it carries the request across the
	 * dialogs, the settings screen and the permission callback.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the same toast instead
	 * of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Both colours are recomputed by applyThemeColors; highlightColor is the inactive tint used by
	 * the shuffle and repeat indicators when their mode is off.
	 */
	private int normalColor = ((int)0xdfffffff);
	private int highlightColor = ((int)0xdfffffff);
	/**
	 * bindingRequested keeps onStart from binding twice while a bind is pending; onStop unbinds if
	 * either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * These flags decide which rows appear in a track's context menu and which of those selections
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Toggled on each blinker tick to flash the current time while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 if none; when set it takes precedence
	 * over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connects to AudioService and reconciles the service's playlist with the one on screen, then
	 * runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			// Unwraps the service from its binder; the steps that follow check it for null before
			// using it.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;
			// Redraws the controls now that position, duration and state can be read from the
			// service.
			refreshPlaybackUi();
			// A service paused on this playlist makes the current time blink, just as a Paused
			// broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// playback is paused
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// service playlist is empty
					audioService.setPlaylist(playlist);
					// Same hand-over settings that playTrackAt uses before starting playback.
					audioService.playerType = 0;
					audioService.setResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// service playlist matches current playlist; use it instead
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setResume(false);
					// The adapter is switched to the service's instance so the rows reflect that
					// object's current index and state.
					final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// Autoplay waits for the service because playTrackAt needs it. An explicit track
				// from the launching intent wins over the first-track autoplay. As in refreshList,
				// it runs only when the service is stopped, or paused on a different playlist. Both
				// flags are cleared so it runs once. With no playlist yet, the flags stay set and
				// refreshList handles them after loading.
				final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: a service paused on another playlist gives true, so this screen may
				// start its own track; paused on this playlist gives false, so the paused track is
				// left alone.
				final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && playingCurrentPlaylist == false);
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// play the first song
					if (mayAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			// The indicators are drawn from the saved preferences, so they are right even while
			// the playlist is still loading.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag is cleared; onStart uses it, with bindingRequested, to decide whether
			// to bind again.
			serviceBound = false;
		}
	};

	/**
	 * Connects to AudioCacheService, selects the shared cache file and then merges this screen's
	 * own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio279888_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Runs on each BlinkTimer tick while paused; stopTitleBlink stops it and forces the time view
	 * visible again, so the time is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling tick that updates the seek bar and the current time. It posts itself again
	 * only while the service is playing, so it ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				final int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none; it is passed to the seek bar
				// unchanged and the text is forced to 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0" + ":" + "00");
				}
				if (audioService.isPlaying()) {
					// Posted on the seek bar, so the next tick runs on the UI thread one second
					// later.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text from an item's tags: the title alone, or the title with whichever of
	 * artist, album and year are present in brackets. Example: title T, album B, year Y and no
	 * artist give "T (B, Y)". The result is wrapped by the listening_to string, or is empty when
	 * the item is null or has neither title nor URI.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (!hasArtist && !hasAlbum && !hasYear) {
					nowPlayingText = title;
				}
				else {
					String titleAlbum = title + " (";
					if (hasArtist) {
						titleAlbum += artist;
						if (hasAlbum) {
							titleAlbum += ", " + album;
						}
						if (hasYear) {
							titleAlbum += ", " + year;
						}
					}
					else if (hasAlbum) {
						titleAlbum += album;
						if (hasYear) {
							titleAlbum += (", " + year);
						}
					}
					else if (hasYear) {
						titleAlbum = (titleAlbum + year);
					}
					titleAlbum += ")";
					nowPlayingText = titleAlbum;
				}

				// The URI is appended only to titled items and only when the item reports it as
				// shareable.
				if (audioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			else {
				// Without a title the URI is used alone, whether or not it is shareable.
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Second step of setting a sound. It records the request, asks for storage write permission
	 * when missing (after a rationale dialog when the platform suggests one), and otherwise starts
	 * the ringtone service at once. The menu group doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back.
	 */
	private void checkStoragePermissionAndSet(final int permission, final int trackNum) {
		pendingPermissionType = permission;
		pendingPermissionTrack = trackNum;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field rather than the parameter because the answer arrives
							// later; both hold the same group at this point.
							ActivityCompat.requestPermissions(Audio279888.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// keep track of negative responses
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
				);
				// Returns with the request still pending; a negative answer or cancel clears it,
				// and a positive one leads to onRequestPermissionsResult.
				return;
			}
			// Pending fields stay set here so onRequestPermissionsResult can find the track; it
			// clears them afterwards.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permission);
			return;
		}
		else {
			// Groups map to ringtone types: 1 to 1, 2 to 2 and 3 to 4. Example: the alarm row,
			// group 3, calls startSetRingtone with type 4, which getTypeLabel labels alarm_sound.
			switch (permission) {
			case 1:
				startSetRingtone(trackNum, 1);
				break;
			case 2:
				startSetRingtone(trackNum, 2);
				break;
			case 3:
				startSetRingtone(trackNum, 4);
				break;
			default:
				break;
			}
		}
		// Reached only when permission was already granted, so the request is finished and the
		// pending fields are cleared.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with ms as the maximum
	 * age allowed. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(final long ms) {
		final Intent playlistIntent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.action.LOAD", null, this, Audio279888_PlaylistManager.class);
		playlistIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279888_playlist.json");
		playlistIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
		startService(playlistIntent);
	}

	/**
	 * Final step of the track info flow for streams. It clears the pending fetch, then on the
	 * handler removes progress dialog 3, fills the trackInfo fields and shows dialog 2. When a
	 * song title is reported it is added to the stream title after two line breaks, and the status
	 * lines come from the ShoutcastInfo counters.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastString = "";
					// Compares with != against ShoutcastInfo.empty(), so this branch is skipped
					// only when empty() returns the very instance that was passed in.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						final String NEWLINE = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + NEWLINE + NEWLINE + shoutcastInfo.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						shoutcastString = (
							getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + NEWLINE +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + NEWLINE +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NEWLINE +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)
						);
					}
					else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastString;
					// Stream info carries no tags, so artist, album and year are blanked and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the shuffle icon with normalColor; SEQUENTIAL and any other value reset the
	 * icon and use the inactive highlightColor to show shuffle is off.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's playlist, updates the
	 * indicator, stores the mode and optionally shows msg. The service's playlist is shuffled only
	 * when there is no screen playlist or hasSameOrder reports it differs from the just-shuffled
	 * screen playlist.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored by enum name; getShuffleMode reads it back with valueOf.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes before returning, so the next getShuffleMode call already sees the
				// new mode.
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OFF shows the repeat icon in highlightColor, ONE_TRACK the repeat-one icon in normalColor,
	 * and ALL_TRACKS the repeat icon in normalColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through its setter; the screen playlist, the
	 * indicator and the REPEAT_MODE preference follow, and msg is shown when given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One listener handles both OK and Cancel, telling them apart by the button constant;
	 * cancelListener covers dismissal without a button.
	 */
	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows one of play or pause: pause only when show is true and the service is playing this
	 * screen's playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(final boolean show) {
		final boolean showPause = (show && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True when html is non-null and differs from the URI recorded as failing; with lastBadHtml
	 * null every non-null value counts as different.
	 */
	private boolean isDifferentFromLastHtml(final String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * First step of setting a sound when the app cannot write system settings. It records the
	 * request and, after confirmation, opens the system write-settings screen for this package
	 * with request code 50; onActivityResult continues from there.
	 */
	private void requestSettingsPermissionAndSet(final int permission, final int trackNum) {
		pendingPermissionType = permission;
		pendingPermissionTrack = trackNum;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.pelverel.mp3suaraayamhutan"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// keep track of negative responses
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		);
	}

	// brings the service's current track over into the new playlist and hands it to the service
	private void updateServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service already holds the screen's playlist, its index is kept as it
				// is. Otherwise only a service playlist describing the same list as newPlaylist
				// carries its current track over, and any unrelated playlist makes the method
				// return without handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only while it still points at the item the
					// service is playing. Otherwise the playing item is looked up in the new list
					// by equality and then by URI; example: an item now at index 2 of the new list
					// gives position 2.
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						final AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							position = newPlaylist.indexOf(nowPlaying);
							if (position == -1) {
								position = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						}
						else {
							position = -1;
						}
					}
					// A position of -1 or out of range leaves the new playlist's own current
					// index.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new playlist takes over the service's playback state before it is handed
				// over.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service has no playlist, which then simply adopts the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void showToast(final String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * A swatchColor of -1 means no swatch: normalColor then comes from the toolbar theme's text
	 * colour, or keeps its previous value when there is no toolbar theme. highlightColor is the
	 * theme's inactive variant of normalColor, or equal to it. Transport buttons, title and times
	 * get normalColor and both indicators highlightColor, until updateShuffleIndicator or
	 * updateRepeatIndicator redraws them.
	 */
	private void applyThemeColors(final int swatchColor) {
		if (swatchColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			normalColor = swatchColor;
		}
		highlightColor = normalColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			highlightColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	/**
	 * Checks everything before starting SetRingtoneService: storage must be mounted, the playlist
	 * and item must exist, live streams are refused, and type 1 needs telephony. Each failure
	 * shows a long toast, mostly naming the sound type; success hands the item, the playlist
	 * folder and the type to the service.
	 */
	private void startSetRingtone(final int position, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						// Type 1 is the ringtone; notification and alarm sounds are allowed on
						// devices without telephony.
						if (hasTelephony() == false && ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes pos current on the screen playlist, hands that playlist to the service and starts the
	 * play action with the index. The item is read through the adapter, so nothing plays before
	 * the adapter exists or while the service is not connected. An unbound service is bound again;
	 * a bound one gets its controls refreshed at once.
	 */
	private void playTrackAt(final int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		// recyclerView is set in onCreate, so this is only safe after it.
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(pos) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setResume(false);
			final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", pos);
			startService(audioIntent);
			// Dropping the cached view lets refreshPlaybackUi replace the title with the service's
			// text, since it does so only when titleView is null or the title shows no_track.
			titleView = null;
			if (serviceBound == false) {
				bindingRequested = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their labels; any other value throws
	 * IllegalArgumentException, so callers must pass a ringtone type, not a menu group.
	 */
	private String getTypeLabel(final int ringtoneType) {
		final int labelid;
		switch (ringtoneType) {
		case 1:
			labelid = R.string.ringtone;
			break;
		case 2:
			labelid = R.string.notification_sound;
			break;
		case 4:
			labelid = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelid);
	}

	/**
	 * statusText is recorded even when the view cannot be found, so onSaveInstanceState still
	 * saves the text.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds a playlist description with the saved modes and this activity as owner, registers it
	 * as the manager's current playlist and asks the manager to expand it from the track resource
	 * arrays and save the result. Progress shows on the refresh item until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		final Intent playlistIntent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279888_PlaylistManager.class);
		final Playlist.PlaylistExpander screenPlaylistExpander = new Playlist.PlaylistExpander(this);
		screenPlaylistExpander.path = "Audio279888/playlist" + "_765276_495624_279888";
		screenPlaylistExpander.folderMode = Playlist.FolderMode.AUTOMATIC;
		screenPlaylistExpander.shuffleMode = getShuffleMode();
		screenPlaylistExpander.repeatMode = getRepeatMode();
		screenPlaylistExpander.ownerClassName = getClass().getName();
		Audio279888_PlaylistManager.setCurrentPlaylist(screenPlaylistExpander.build());
		playlistIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279888_track_files);
		playlistIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279888_track_titles);
		playlistIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279888_track_descriptions);
		playlistIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279888_track_types);
		playlistIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279888_playlist.json");
		playlistIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or gives it the current playlist, scrolls back to the row
	 * saved by savePlaylistState, then runs any pending autoplay once a service is connected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio279888));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// restore to previous position
		final SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			final int i = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// play requested track
				final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playingCurrentPlaylist == false)) {
					playTrackAt(autoPlayTrack);
				}
				// Cleared even when playback was not started, so a later refresh never starts the
				// track again.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// play the first song
				final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playingCurrentPlaylist == false)) {
					// service is stopped, or paused with a different playlist
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Mode preferences shared under the AudioActivity name, unlike getPreferences(0), which
	 * belongs to this activity alone and holds the list position and saved state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelverel.mp3suaraayamhutan.AudioActivity", 0);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default; the fallback chain runs only when prefs is null.
	 * valueOf throws on a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = ((prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = ((prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row as listIndex for refreshList, using 0 when none is fully
	 * visible. When a playlist exists, its playback state and current track are stored too, all in
	 * this activity's own preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}
			final SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				final SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", i);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Gate used by the controls and the service receiver: false without a service or playlist, or
	 * when the service holds a different playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the answer there is always
	 * true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE disables the ringtone
	 * option.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Swaps the refresh item for a progress view. Without a menu yet it only sets
	 * refreshInProgress, which onCreateOptionsMenu reads to call back here.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else {
			// menu not created yet; show the progress once it is
			refreshInProgress = true;
		}
	}

	/**
	 * Restores the plain refresh icon when the menu exists and always clears the deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Re-reads the seek bar and either resets everything to the no-track state (no service, or
	 * another playlist playing) or loads max, position, duration and title from a prepared
	 * service. It starts the one-second progress ticks while playing and attaches a seek listener.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || isPlayingCurrentPlaylist() == false) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0" + ":" + "00");
			setTotalTimeText("0" + ":" + "00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			// redraw entire list
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				// titleView is null, or we are overriding "No track" string
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0" + ":" + "00");
			}
			position = audioService.getDuration();
			// A duration of -1 shows 0:00.
			setTotalTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}
		// A new listener is set on each refresh and replaces the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int value, final boolean b) {
				// b is true only for changes made by the user, so the progress updater's own
				// setProgress calls never seek; dragging while another playlist plays only moves
				// the time text.
				if (b && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(value);
					}
					setCurrentTimeText(TimeFormatter.format(value));
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands the current playlist to the manager through setCurrentPlaylist before starting the
	 * save, so the manager writes this object to the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.action.SAVE", null, this, Audio279888_PlaylistManager.class);
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279888_playlist.json");
		Audio279888_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until currentTimeView has been found, because the blink runs on that view.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores negative positions; any other tap plays that row.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		final String eventName = getAnalyticsEventName();
		final String label = getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id the row, which onContextItemSelected
	 * decodes: 6 track info, 1 ringtone (only with telephony), 2 notification sound, 3 alarm
	 * sound, 4 share. Rows outside the playlist get no entries.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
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
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio279888_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. The result code is not used; the grant is
	 * checked again with canWriteSettings.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings() == false) {
				// user did not grant permission, keep track of negative responses
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			else {
				// user granted permission; resume pending request
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play restarts the service at the playlist's current index, or 0 without a playlist. Prev and
	 * next go through the service only while it plays this playlist; otherwise they just move the
	 * screen playlist's index and redraw. Shuffle toggles between its two modes, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Handing the playlist over first makes the play action act on this screen's
					// list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					final String eventName = getAnalyticsEventName();
					final String label = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (id == R.id.prev) {
				// Uses the service only for this playlist; otherwise prev just changes which row
				// is current.
				if (isPlayingCurrentPlaylist()) {
					final Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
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
				}
			}
		}
	}

	/**
	 * The item id is the row position set by onCreateItemContextMenu. Every listed group returns true
	 * even when it did nothing; only unknown groups and NO_POSITION reach super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings() == false) {
						requestSettingsPermissionAndSet(1, position);
					}
					else {
						checkStoragePermissionAndSet(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings() == false) {
						requestSettingsPermissionAndSet(2, position);
					}
					else {
						checkStoragePermissionAndSet(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings() == false) {
						requestSettingsPermissionAndSet(3, position);
					}
					else {
						checkStoragePermissionAndSet(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					final Intent shareIntent;
					if (playlist != null) {
						// Unlike the ringtone groups, share reads the item without an index check.
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							String extraText = buildNowPlayingText(audioItem);
							// Falls back to the app label text when the item gives no text.
							if (extraText.length() == 0) {
								extraText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
							}
							shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
						}
						else {
							shareIntent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						shareIntent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						final boolean shoutcast = audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						// Showing dialog 3 is what starts the fetch: onPrepareDialog reads
						// pendingTrackItem and picks the loader.
						showDialog(3);
					}
				}
				break;
			// Play now, only for downloadable items that are not live streams. A play intent
			// carrying index, playlist id, manager prefix, title and a pending intent that reloads
			// the saved playlist is wrapped in a PendingIntent. A download with autoplay through
			// it is then started, directly or by intent when the cache service is not connected.
			case 11:
				// "Play now"
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						final int j = RequestCodes.next();
						final Playlist audioPlaylist = playlist;
						final String itemTitle = audioItem.title;
						final Intent intent2 = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
						intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", position);
						intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null) {
							intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_ID", audioPlaylist.id);
						}
						intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", Audio279888_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.TITLE", itemTitle);
						}
						final Intent loadIntent = Audio279888_PlaylistManager.createLoadIntent(this, "Audio279888_playlist.json");
						intent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent downloadPendingIntent = PendingIntent.getService(this, j, intent2, 0);
						if (downloadPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, downloadPendingIntent);
							}
							else {
								final Intent audioCacheIntent2 = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								audioCacheIntent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", audioItem.uri);
								audioCacheIntent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", true);
								audioCacheIntent2.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT", downloadPendingIntent);
								startService(audioCacheIntent2);
							}
							final String eventName = getAnalyticsEventName();
							final String label = getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: same checks as play now, without autoplay.
			case 12:
				// "Download"
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							final Intent audioCacheIntent3 = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent3.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", audioItem.uri);
							audioCacheIntent3.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
							startService(audioCacheIntent3);
						}
					}
				}
				break;
			// Cancelling needs the connected cache service; no intent is sent when it is missing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups play the row.
			case 14:
			case 15:
				// "Play"
				playTrackAt(position);
				final String eventName3 = getAnalyticsEventName();
				final String label3 = getActivityTitleForAnalytics();
				break;
			// Pause acts only when the row is the service's current track on this playlist.
			case 16:
				// "Pause"
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setResume(false);
					final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			// Stop has the same condition as pause.
			case 17:
				// "Stop"
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setResume(false);
					final Intent audioIntent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent2);
				}
				break;
			// For the current track this seeks to 0 and resets its cached progress; for other rows
			// only the cached progress is reset, which needs the cache service. The list redraws
			// only when b shows something changed.
			case 18:
				// "Restart"
				if (audioService != null && playlist != null) {
					boolean b = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						b = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						b = true;
					}
					if (b) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, directly or through a DELETE intent.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						}
						else {
							final Intent audioCacheIntent4 = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent4.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", audioItem.uri);
							startService(audioCacheIntent4);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the music controls, wires the buttons to onClick, sets up the list and restores
	 * dialog and refresh state from the bundle before deciding how to get a playlist. When no load
	 * is running, an expandable playlist is requested from the saved JSON and any other is built
	 * straight from resources. When a load is running, only the refresh flags and progress are
	 * restored.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio279888_activity_title);
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id, which
			// onToolbarSwatchReady looks up.
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppLabels.getLabelId(this);
		}
		// Local copies shadow the fields and choose the maximum age passed to requestPlaylistLoad
		// below.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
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
		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is wanted only on a fresh start not launched from the notification; a recreated
		// activity or a notification tap keeps whatever is playing.
		autoPlayPending = (savedInstanceState == null && (fromNotification == false));
		if (!Audio279888_PlaylistManager.isLoading(this)) {
			// no previous playlist; try to expand if possible
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio279888_track_types, R.array.Audio279888_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day is allowed normally; track info being shown or fetched asks for maximum
				// age 0 instead.
				requestPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else {
				// cannot expand playlist; load playlist from resources
				final Playlist.PlaylistExpander screenPlaylistExpander = new Playlist.PlaylistExpander(this);
				screenPlaylistExpander.path = "Audio279888/playlist" + "_765276_495624_279888";
				final Playlist.PlaylistExpander resourceExpander = screenPlaylistExpander.fromResources(this, R.array.Audio279888_track_files, R.array.Audio279888_track_titles, R.array.Audio279888_track_descriptions, R.array.Audio279888_track_types);
				resourceExpander.folderMode = Playlist.FolderMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// Built synchronously, so the list fills at once; autoplay then waits in
				// refreshList or onServiceConnected until the service is connected.
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			final boolean configChanged = (savedInstanceState != null);
			if (!configChanged) {
				// new activity; check whether the playlist is expandable
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio279888_track_types, R.array.Audio279888_track_files);
			}
			if (Audio279888_PlaylistManager.isExpanding(this)) {
				// there was a pending action during the last activity, show the progress again
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the theme colours until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view, built once and refilled by onPrepareDialog; dialog 3 is the
	 * indeterminate progress shown during a fetch. Cancelling dialog 3 while a fetch runs cancels
	 * it and removes the dialog, so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// With the flag false onPrepareDialog leaves the view alone and
					// onSaveInstanceState records the dialog as closed.
					Audio279888.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					Audio279888.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			final ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDlg;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Pins share as an action or removes it, and keeps the refresh item only when
	 * needRefreshAction is set; a progress request made before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the references to the pending item and the service before
	 * the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items are applied and still passed to super, and repeat items reach super only when
	 * there is no playlist. For anything passed on, super's answer becomes the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		final int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			// This item only reports no_current_track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		// Prefers the prepared service's now-playing text plus a shareable URI. Otherwise it
		// builds text from the playlist's current item, and with nothing found it falls back to
		// the app label.
		case R.id.share:
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += (" " + audioItem.uri);
					}
					else {
						nowPlayingText = audioItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem audioItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(audioItem);
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			break;
		// Saves list position and state before expanding again, so refreshList can scroll back
		// once PLAYLIST_EXPANDED arrives.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			final String eventName = getAnalyticsEventName();
			final String label = getActivityTitleForAnalytics();
			break;
		default:
			handled = false;
			break;
		}
		// handled false means super decides: its false is returned, its true becomes true.
		if (handled == false) {
			if (super.onOptionsItemSelected(item) != true) {
				return false;
			}
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Saving here records the list position each time the screen is paused; refreshList
		// scrolls back to it.
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 shows the title and each of artist, album, year, stream status and description with
	 * heading and divider only when non-empty; the description also restores the saved scroll
	 * offset. Dialog 3 starts the fetch for pendingTrackItem: a status page fetch for live
	 * streams, an asset reader for bundled files and a local reader otherwise. Without a pending
	 * item the progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title falls back to the track_has_no_title string.
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the new description text has been laid
						// out.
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
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Each prepare of dialog 3 starts a new fetch for the pending item.
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				if (item.type.isLiveStream()) {
					// A URI that failed last time skips the fetch and shows empty status at once.
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackItem = item;
						final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
							@Override
							public void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
								if (shoutcastInfo == null) {
									// the fetch failed; onError came first
									showTrackInfo(item, ShoutcastInfo.empty());
									return;
								}
								// A successful fetch clears the recorded failing URI.
								lastBadHtml = null;
								showTrackInfo(item, shoutcastInfo);
							}

							@Override
							public void onError(final String url, final int code) {
								// -1: not a status page, -3: an HTTP error
								if (code == -1 || code == -3) {
									lastBadHtml = item.uri;
								}
							}
						});
						trackInfoTask = htmlFetchTask;
						// The task is kept in trackInfoTask so cancelling the progress dialog can
						// cancel it.
						htmlFetchTask.execute(new String[] { item.uri });
					}
					else {
						final ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
						showTrackInfo(item, shoutcastInfo);
					}
				}
				else {
					pendingTrackItem = item;
					final TrackInfoListener client = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo metadata) {
							// As in $17: the tags read fill artist, album and year, blank when none were read.
							removeDialog(3);
							trackInfoTask = null;
							pendingTrackItem = null;
							trackInfoTitle = item.title;
							trackInfoArtist = (metadata != null) ? metadata.artist : "";
							trackInfoAlbum = (metadata != null) ? metadata.album : "";
							trackInfoYear = (metadata != null) ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						final AssetMetadataLoader assetTask = new AssetMetadataLoader(client);
						trackInfoTask = assetTask;
						try {
							String assetFile = item.uri;
							// Asset paths are relative to the playlist folder when it has one;
							// example: folder f and uri a.mp3 open f/a.mp3.
							final String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetFile = folder + "/" + assetFile;
							}
							final AssetFileDescriptor fd = getAssets().openFd(assetFile);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e) {
							// An unreadable asset still shows the dialog, with only title and
							// description filled in.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else {
						final LocalMetadataLoader fileTask = new LocalMetadataLoader(client);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null) {
				// With no pending item the progress dialog is removed on a later main-loop pass.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the radio items matching the saved shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final MenuItem radioMenuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (radioMenuItem != null) {
					radioMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int repeatItem = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case OFF:
					repeatItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItem = R.id.repeat_mode_all;
					break;
				}
				final MenuItem radioMenuItem2 = subMenu.findItem(repeatItem);
				if (radioMenuItem2 != null) {
					radioMenuItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu groups: a grant for 1, 2 or 3 sets ringtone type 1, 2 or 4 for
	 * the stored track. Denials and other requests just end the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantresults) {
		switch (requestCode) {
		case 1:
			if (grantresults.length > 0 && grantresults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				startSetRingtone(pendingPermissionTrack, 1);
			}
			break;
		case 2:
			if (grantresults.length > 0 && grantresults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				startSetRingtone(pendingPermissionTrack, 2);
			}
			break;
		case 3:
			if (grantresults.length > 0 && grantresults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				startSetRingtone(pendingPermissionTrack, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantresults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status expands again from resources, a
	 * SAVED one reloads the JSON, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			final PlaylistStatus status = Audio279888_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist, allowing it to be up to a day old
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is saved only while it is
	 * showing; otherwise no offset is stored and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is bound or binding, registers the three local receivers
	 * if not yet registered and refreshes the controls; onStop reverses each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && bindingRequested == false) {
			bindingRequested = true;
			final Intent audioServiceIntent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentfilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter intentfilter2 = new IntentFilter("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET");
			intentfilter2.addAction("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentfilter2);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter intentfilter2 = new IntentFilter("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
			}
		}
		// Draws the no-track state until the service connects and calls this again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is running, cancels the cache sync, stops the
	 * blink, unbinds, unregisters the receivers and forgets cached views, so onStart can redo all
	 * of it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio279888_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		stopTitleBlink();
		if (serviceBound || bindingRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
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
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int swatchExcludingBlackAndWhite) {
		// -1 means no swatch: the controls keep their background, but the colours are still
		// applied.
		if (swatch != -1) {
			toolbarColor = swatch;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchExcludingBlackAndWhite);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; registered in onStart and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist with the saved modes, sync it into the service and redraw; LOADED also saves it and
	 * restores the paused blink, while EXPANDED ends the refresh progress. NOT_LOADED falls back
	 * to expanding, and an ERROR_EXPANDING status ends the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the
				// previous screen playlist: true when the service has none or holds the same one.
				final boolean playTrack = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio279888_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playTrack) {
						// Skipped when the service was on an unrelated playlist, so playback from
						// elsewhere keeps its own list.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// playback is paused
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist; expand it again
				expandPlaylist();
			}
			else if ("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for LOADED, again made before playlist is replaced.
				final boolean playTrack = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio279888_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// stop refresh progress
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Mirrors the service's broadcasts into the controls, but only while the service plays this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist() == false) {
				// ignore broadcasts while another playlist is playing
				return;
			}
			if ("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.STATE");
				final int playerType = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws on null or an
				// unknown name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows the new title and the pause button and resets the position
				// before the track is ready.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0" + ":" + "00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				// Paused keeps the position and flashes the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0" + ":" + "00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// Clears the title after a stop, but leaves the no_track text as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// refresh list to update playback state icon
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Text arriving after a stop is blanked so the stopped screen shows no title,
					// unless it already shows no_track.
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.pelverel.mp3suaraayamhutan.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles AudioCacheService records with the files
	 * on disk and with the service's playback, returning whether anything changed so onPostExecute
	 * redraws the list. activity must be set before execute, since every step reads it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio279888 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updateUi = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// A cached file counts as present only when isAvailable() is true and the file
				// exists under the cache path.
				final boolean wifiConnected = NetworkState.isAvailable();
				final boolean networkConnected = NetworkState.isConnected();
				if (activity.audioService != null) {
					final boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, items are compared with AudioItem.empty()
					// instead of the service's current item.
					final AudioItem nowPlaying = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
							if (activity.audioCacheService.isTracked(uri)) {
								// audioItem is in the cache
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Example: an item flagged downloaded whose file is missing loses
								// the flag. An item in DOWNLOADED state gets the flag when its
								// file is present, or falls back to NONE when it is not.
								if (cacheItem.downloaded) {
									// check that the cached file exists locally
									final boolean isRemoteAvailable = (wifiConnected &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
									);
									if (!isRemoteAvailable) {
										// cached file is missing; clear the flag
										activity.audioCacheService.setDownloaded(uri, false);
										updateUi = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// file is marked as downloaded; check that it exists
									final boolean isRemoteAvailable = (wifiConnected &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
									);
									if (isRemoteAvailable) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items restart downloading while the network is connected.
								if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
									// audioItem is marked as queued; restart download
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING marks on items the service is not
									// playing from this playlist become STOPPED.
									if (!playingCurrentPlaylist || !isNowPlaying) {
										// audioItem is marked as playing but media player not in the current playlist or not playing; set as stopped
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updateUi = true;
									}
								}
							}
							// Runs for the playing item whether or not the cache tracks it.
							if (playingCurrentPlaylist && isNowPlaying) {
								// sync the current item with the playback state of the media player
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updateUi = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the file checks run.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								// audioItem is in the cache
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// check that the cached file exists locally
									final boolean isRemoteAvailable = (wifiConnected &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
									);
									if (!isRemoteAvailable) {
										// cached file is missing; clear the flag
										activity.audioCacheService.setDownloaded(uri, false);
										updateUi = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// file is marked as downloaded; check that it exists
									final boolean isRemoteAvailable = (wifiConnected &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
									);
									if (isRemoteAvailable) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(updateUi);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updateUi = (Boolean)result;
			// A cancelled task never redraws the list.
			if (!isCancelled()) {
				if (updateUi) {
					if (activity.recyclerView != null) {
						// redraw entire list
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}

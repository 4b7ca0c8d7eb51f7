/*
 * Drives a screen that lists one fixed audio playlist, plays it through a bound AudioService and
 * keeps the on-screen controls in step with that service. The playlist is built straight from
 * resource arrays or, when expandable, loaded and expanded by Audio279897_PlaylistManager, whose
 * results arrive as local broadcasts and are copied into currentPlaylist and the RecyclerView
 * adapter. Button clicks and menu choices either change currentPlaylist directly or send action
 * intents to AudioService, which reports state, position and now-playing text back through
 * AudioServiceReceiver. Context-menu entries route a track to SetRingtoneService after a
 * write-settings then storage permission chain, to the cache service for downloads, or into a
 * two-dialog track-info flow fed by background loaders. Binding and receiver registration happen
 * in onStart and are undone in onStop, so broadcasts reach this screen only between those calls.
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
 * Serves as the click listener for every transport and indicator button wired in onCreate and as
 * the row tap and row context-menu listener for its PlaylistAdapter, so user input enters through
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio279897
		extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemMenuListener {
	/**
	 * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
	 * them, so it must exist before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	/**
	 * Set true when a non-configuration instance is handed over and reset to false in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the material theme.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	private static boolean enabled = true;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so a null field means that receiver is not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The playlist shown in the list. It may or may not be the service's playlist; isSamePlaylist
	 * comparisons between the two decide whether controls act on the service or only move this
	 * copy's current index.
	 */
	private Playlist currentPlaylist;

	/**
	 * Set by cacheConnection. Context-menu cache actions call it directly when present and
	 * otherwise start AudioCacheService with an equivalent intent.
	 */
	private AudioCacheService cacheService;

	private boolean cacheServiceBound;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheManager pendingServiceTask;

	/**
	 * Background reconciliation of cache entries; onStop cancels it and drops the reference, and
	 * its loops check isCancelled on every item.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
	 * the scroll offset of the description.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Holds the value from AppLabels.getLabelId, -1 until onCreate sets it; it is passed back to
	 * AppLabels.getLabel to build the fallback share text.
	 */
	int defaultAccentColor = -1;
	/**
	 * Track-info dialog contents, filled by showTrackInfo or the metadata listener before
	 * showDialog, and saved and restored with the instance state so the dialog can be rebuilt
	 * after a restart.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; saved under
	 * GettingTrackInfo so a restart reopens the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata or stream-info loader; cancelled when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	AsyncLoader pendingTask;

	/**
	 * isNewHtml compares against it: a live-stream uri equal to it skips the network fetch and
	 * opens the dialog without listener stats. Saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open or about to open; its OK and cancel handlers clear
	 * it, and onCreate uses the restored value to choose a max age of 0 for the playlist reload.
	 */
	boolean showingTrackInfo;
	/**
	 * The refresh menu item, kept only when refreshNeeded; its action view is swapped for a
	 * progress layout while the playlist expands.
	 */
	private MenuItem refreshItem;

	/**
	 * -1 means no request is pending. They carry the chosen sound request code and track index
	 * across the permission dialogs and the settings-screen round trip, and the exits of that flow
	 * reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Managed dialog ids: onCreateDialog builds each dialog once and onPrepareDialog fills it or
	 * starts its work on every showDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the
	 * sound-setting flow only for this code.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Keys in the getPrefs file; the stored values are enum names read back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private AudioService audioService;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These views are looked up lazily by their setters; onStop nulls seekBar and trackTitleView
	 * so the next updatePlaybackUi finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private Toast toast = null;

	/**
	 * Active tint for enabled controls and active indicators, inactive tint for idle shuffle and
	 * repeat indicators; applyToolbarTheme recomputes both from the toolbar theme or title color.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; compared with the
	 * no_track string to decide whether the title may be replaced.
	 */
	private String statusText;

	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * serviceBound is true between onServiceConnected and disconnect or unbind. bindRequested
	 * marks a bind already issued, which stops onStart from binding twice and tells onStop to
	 * unbind even if the connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag gates both adding the matching context-menu entry and acting on it when selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Read in onCreateOptionsMenu to pin the share item to the toolbar or remove it.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * True when the track resources need the playlist manager to expand them; saved across
	 * restarts and checked in onRestart and onStop before asking the manager to expand or save.
	 */
	private boolean playlistExpandable;

	/**
	 * Requests playback of track 0 once both the service and the playlist are ready; cleared after
	 * the first attempt, whether or not it played.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Whether the refresh animation should be showing; saved so onCreateOptionsMenu can start it
	 * once the menu item exists.
	 */
	private boolean progressActive;

	/**
	 * Whether the refresh menu item is kept; set when the playlist is expandable.
	 */
	private boolean refreshNeeded;

	/**
	 * Visibility the next blink tick applies to the current-time label; flipped on each tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created on the UI thread, so runnables posted to it run there; loader callbacks use it for
	 * dialog and toast work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launch intent extra AutoPlayTrack, -1 for none; it takes precedence
	 * over autoPlayOnStart and is reset to -1 after the first attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, shares or pushes a playlist between screen and service, refreshes the controls,
	 * restarts the paused blink and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef; the checks below guard against a
			// null result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes seek bar, buttons and title before any auto-play so the screen shows the
			// service's current state.
			updatePlaybackUi();

			// The paused blink applies only when the service is paused on this screen's playlist.
			if ((audioService != null) &&
					(isPlayingPlaylist()) &&
					(audioService.getState() == AudioService.PlaybackState.Paused) &&
					(blinkHelper != null)) {
				blinkHelper.start();
			}

			// Settles which playlist object the service uses before auto-play, because playTrackAt
			// pushes currentPlaylist.
			if ((currentPlaylist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean overridePlaylist = false;

				// An absent or empty service playlist is replaced with this one; a different
				// non-empty playlist is left in place so playback started elsewhere keeps going.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					overridePlaylist = true;
				}
				else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
					currentPlaylist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Pushed the same way playTrackAt does it: player type 0 and resume off.
				if (overridePlaylist) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					audioService.setResume(false);
				}

				// Auto-play starts only if the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && (!currentPlaylist.isSamePlaylist(servicePlaylist)));

				// An explicit track wins over plain auto-play, and both flags are cleared whether
				// or not play started. For example autoPlayTrack 3 with the service stopped plays
				// track 3; with another playlist playing nothing starts and the request is
				// dropped.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}

			// The indicators show the saved preference modes, not the service's own.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
		// it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at the shared file audio_cache.dat and then merges this
	 * screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Audio279897_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also drops pendingServiceTask.
			cacheServiceBound = false;
			pendingServiceTask = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label's visibility, so it can be left invisible between ticks;
			// stopTitleBlink therefore forces it visible after stopping.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes seek bar and current time once, then reposts itself every 1000 ms while the
	 * service is playing.
	 */
	private Runnable progressUpdater =
			new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// A position of -1 means none is available; the label then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The chain ends once the service is no longer playing; updatePlaybackUi
					// restarts it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item, wrapped in the listening_to string; returns an empty
	 * string when the item has neither a title nor a uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String info = "";

		if (item != null) {
			String title = item.title;

			// Non-empty artist, album and year are appended in parentheses, separated by commas
			// and skipping empty ones. For example title Rain, artist A, no album and year 1999
			// give Rain (A, 1999).
			if ((title != null) && (title.length() > 0)) {
				String val1 = item.artist;
				String val2 = item.album;
				String val3 = item.year;

				boolean hasVal1 = ((val1 != null) && (val1.length() > 0));
				boolean hasVal2 = ((val2 != null) && (val2.length() > 0));
				boolean hasVal3 = ((val3 != null) && (val3.length() > 0));

				if (hasVal1 || hasVal2 || hasVal3) {
					title += " (";

					if (hasVal1) {
						title += val1;

						if (hasVal2) {
							title += ", " + val2;
						}
						if (hasVal3) {
							title += ", " + val3;
						}
					}
					else if (hasVal2) {
						title += val2;
						if (hasVal3) {
							title += ", " + val3;
						}
					}
					else if (hasVal3) {
						title += val3;
					}

					title += ")";
				}

				// A shareable uri follows after a space, e.g. Rain (A, 1999) then the uri.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				info = title;
			}
			else {
				// Without a title, the uri alone is used when present.
				String itemUri = item.uri;

				if ((itemUri != null) && (itemUri.length() > 0)) {
					info = item.uri;
				}
			}
		}

		// Callers test for the empty result and substitute a message built from the app label.
		return (info.length() == 0) ? "" : getString(R.string.listening_to, info);
	}

	/**
	 * Remembers the request so onRequestPermissionsResult can finish it, asks for storage access
	 * if missing, and sets the sound straight away when it is already granted.
	 */
	private void requestStoragePermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck =
				ContextCompat.checkSelfPermission(
						this, "android.permission.WRITE_EXTERNAL_STORAGE");

		// Any result other than 0, PackageManager.PERMISSION_GRANTED, means the permission is
		// missing.
		if (permissionCheck != 0) {
			boolean showAlert =
					ActivityCompat.shouldShowRequestPermissionRationale(
							this, "android.permission.WRITE_EXTERNAL_STORAGE");

			// When the system says a rationale should be shown, a confirm dialog explains the need
			// before the system prompt appears.
			if (showAlert) {
				String message =
						getString(R.string.file_save_permission_request);

				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code passed is the pending sound code 1, 2
										// or 3, so the result callback can map it to the sound
										// type.
										ActivityCompat.requestPermissions(
												Audio279897.this,
												new String[] {
														"android.permission.WRITE_EXTERNAL_STORAGE" },
												pendingRequestCode);
										break;

									// The cancel button abandons the request and clears the
									// pending values.
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				// No rationale is needed, so the system prompt is shown directly with the sound
				// request code.
				ActivityCompat.requestPermissions(
						this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}
		}
		else {
			// Request codes 1, 2 and 3 map to the sound types 1, 2 and 4.
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, 1);
					break;

				case 2:
					setTrackAsSound(trackIndex, 2);
					break;

				case 3:
					setTrackAsSound(trackIndex, 4);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than the given
	 * age in milliseconds; onCreate and onRestart pass 86400000 (one day), and onCreate passes 0
	 * when track info is being restored. The outcome returns as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.action.LOAD", null, this,
				Audio279897_PlaylistManager.class);

		intent.putExtra(
				"com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME",
				"Audio279897_playlist.json");

		intent.putExtra(
				"com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Clears the fetch markers right away so onSaveInstanceState stops saving an in-flight fetch,
	 * then swaps the progress dialog for the info dialog on the UI thread through the handler.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog opens.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo;

					// ShoutcastInfo.empty() is compared by identity as the no-data marker; with
					// real info the stream's song title is appended and a stats block is built.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						String listSeparator =
								System.getProperty("line.separator");

						// For example item title Radio and song title Now gives Radio, two line
						// separators, then Now; an empty song title keeps the item title alone.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle =
									item.title + listSeparator + listSeparator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						int statusResId = R.string.metadata_status_offline;

						// A non-zero status selects the online label, zero the offline one.
						if (info.status != 0) {
							statusResId = R.string.metadata_status_online;
						}

						String statusString = getString(statusResId);

						// The stats block holds five lines joined by the system line separator:
						// status, current and unique listeners, peak, maximum and bitrate.
						shoutcastInfo = statusString + listSeparator;
						shoutcastInfo += getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) + listSeparator;
						shoutcastInfo += getString(
								R.string.metadata_peak_listeners, info.peakListeners) + listSeparator;
						shoutcastInfo += getString(
								R.string.metadata_max_listeners, info.maxListeners) + listSeparator;
						shoutcastInfo += getString(
								R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year come only from file metadata, so stream items clear
					// them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag is set before showDialog because onPrepareDialog returns early
					// without it.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Recolors the shuffle indicator for a mode; does nothing when the indicator view is absent.
	 */
	private void updateShuffleIndicator(
			Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			// SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other
			// mode reset the shuffle icon and tint it inactive.
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(
							activeTint, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(
							inactiveTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(
							inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the displayed playlist and the service's playlist, then
	 * updates the indicator, stores the mode and shows the toast if one is given.
	 */
	private void setPlaylistMode(
			Playlist.ShuffleMode shuffleMode, String toastString) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist mediaPlaylist = null;

		if (audioService != null) {
			mediaPlaylist = audioService.getPlaylist();
		}

		// The service copy is reshuffled only when hasSameOrder says it differs from the freshly
		// shuffled display copy, so a playlist shared with the screen is not shuffled a second
		// time.
		if (mediaPlaylist != null) {
			mediaPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean resetPlaylist = true;

				if (currentPlaylist != null) {
					resetPlaylist =
							(!mediaPlaylist.hasSameOrder(currentPlaylist));
				}

				if (resetPlaylist) {
					mediaPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(
						PREF_PLAYLIST_MODE, shuffleMode.name());

				// commit writes synchronously, so getSavedShuffleMode reads the new value straight
				// after.
				editor.commit();
			}
		}

		if ((toastString != null) && (toastString.length() > 0)) {
			showToast(toastString);
		}
	}

	/**
	 * Picks the repeat icon and tint for a mode; does nothing when the indicator view is absent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator =
				(ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (repeatMode) {
				// ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat
				// icon and differ in tint, active versus inactive.
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(
							activeTint, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(
							activeTint, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							inactiveTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the displayed playlist, updates the indicator,
	 * stores the mode and shows the toast if one is given; menu choices pass null to skip the
	 * toast.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((toastString != null) && (toastString.length() > 0)) {
			showToast(toastString);
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; back or
	 * outside-touch dismissal goes to the cancel listener instead.
	 */
	private void showConfirmDialog(
			String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this);

		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, listener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
		dialogBuilder.setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * Shows pause only when playing and the service holds this screen's playlist, otherwise play;
	 * exactly one of the two buttons is visible when both are found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton =
				(isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton =
					(ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton =
					(ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewHtml(String uri) {
		boolean result = false;

		if ((uri != null) && (!uri.equals(lastBadHtml))) {
			result = true;
		}

		return result;
	}

	/**
	 * Since API 23, writing system settings needs the user to grant it on a system screen; this
	 * records the request and asks the user to open that screen.
	 */
	private void requestWriteSettingsPermission(
			int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message =
				getString(R.string.write_settings_permission_request);

		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the write-settings page for this package; the result
								// returns to onActivityResult under
								// REQUEST_CODE_MANAGE_WRITE_SETTINGS, which checks the grant again
								// and continues with the storage step.
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.parse("package:com.pelverel.mp3suaraayamhutan"));
								startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Reuses one Toast, so rapid toggles replace its text instead of queuing separate toasts;
	 * empty or null text shows nothing.
	 */
	private void showToast(String toastString) {
		if ((toastString != null) && (toastString.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * Looks the total-time view up on first use and skips silently when it is absent.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView =
					(TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the tints from a title color, or from the toolbar theme when given -1, then applies
	 * them to every control found. onCreate passes -1 and onToolbarSwatchReady passes the swatch's
	 * title color.
	 */
	private void applyToolbarTheme(int titleColor) {
		int themeResId;

		if (titleColor != -1) {
			activeTint = titleColor;
		}
		else {
			themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}

		// The inactive tint starts equal to the active one and is derived from it through the
		// toolbar theme when one resolves.
		inactiveTint = activeTint;

		themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeTint);
		}

		// Transport controls, title and times take the active tint; the shuffle and repeat
		// indicators take the inactive tint until their update methods retint them by mode.
		ImageView playIcon = (ImageView) findViewById(R.id.play);

		if (playIcon != null) {
			playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);

		if (prevIcon != null) {
			prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);

		if (nextIcon != null) {
			nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle =
				(ImageView) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat =
				(ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * Validates the track and hands it to SetRingtoneService for sound type 1 (ringtone), 2
	 * (notification) or 4 (alarm).
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid index, a non-live
		// item and, for ringtones, telephony; each failure shows a long toast and returns.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG)
					.show();

			return;
		}
		else {
			if (currentPlaylist == null) {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();

				return;
			}

			AudioItem audioItem = null;

			if (currentPlaylist.isValidIndex(trackIndex)) {
				audioItem = currentPlaylist.getItem(trackIndex);
			}

			if (audioItem == null) {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
						.show();

				return;
			}

			// Live streams are refused for every sound type.
			if (audioItem.type.isLiveStream()) {
				String message =
						getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type));

				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			// Only type 1, the ringtone, needs telephony; notification and alarm sounds proceed on
			// devices without a phone radio.
			if (!hasTelephony()) {
				if (type == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}

			// The service receives the item, the playlist folder and the numeric type; its outcome
			// returns as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
			Intent intent =
					new Intent(this, SetRingtoneService.class);

			intent.putExtra(
					"com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_ITEM",
					audioItem);

			intent.putExtra(
					"com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_FOLDER",
					currentPlaylist.folder);

			intent.putExtra(
					"com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_TYPE",
					type);

			startService(intent);
		}
	}

	/**
	 * Looks the current-time view up on first use and caches it for the blink and progress
	 * updates.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Makes position the current index, pushes this playlist to the service and starts playback
	 * there, binding first when the service is not yet connected.
	 */
	private void playTrackAt(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		// The adapter item confirms the position is playable; nothing is sent when it is missing
		// or the service is null.
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 0;
			audioService.setResume(false);

			// Starting the service with the play action, not only binding, lets playback carry on
			// after onStop unbinds.
			Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;

			// Without a live binding the connection callback refreshes the UI; with one it is
			// refreshed here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Evaluates to the string audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Sound types: 1 ringtone, 2 notification, 4 alarm.
	private String getSoundTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);

			case 2:
				return getString(R.string.notification_sound);

			case 4:
				return getString(R.string.alarm_sound);
		}

		// Any other type throws, so callers pass only 1, 2 or 4.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Records the text in statusText even when the view is missing, so it survives in the instance
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist through the playlist manager: seeds its static slot with path, folder
	 * mode, saved modes and owner, then asks it to expand from the track resource arrays and save
	 * the JSON file. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent(
						"com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio279897_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.path = "Audio279897/playlist_765276_495624_279897";
		expander.folderMode = Playlist.FolderMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The manager reads the playlist from this static slot, so it is filled before the service
		// starts.
		Audio279897_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio279897_track_files);
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio279897_track_titles);
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio279897_track_descriptions);
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio279897_track_types);

		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279897_playlist.json");
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Stopped again by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restores the saved scroll
	 * position, then runs any pending auto-play when the service is available.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		// On first use the activity itself serves as context and both row listeners; later calls
		// keep that adapter.
		if (adapter == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this, this, currentPlaylist,
							R.layout.audio_list_row_audio279897));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(currentPlaylist);
			}
		}

		// getPreferences is private to this activity and separate from the getPrefs file;
		// saveListPosition writes the listIndex read here.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// Auto-play needs both the playlist and the service; without the service the flags stay
		// set for onServiceConnected to use.
		if ((currentPlaylist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = false;

				if (autoPlayTrack >= 0) {
					Playlist mediaPlaylist =
							audioService.getPlaylist();

					samePlaylist =
							currentPlaylist.isSamePlaylist(mediaPlaylist);
				}

				// Plays only when the service is stopped or paused on another playlist; a pause on
				// this playlist is kept.
				if (audioService.isStopped() ||
						(audioService.isPaused() && (!samePlaylist))) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean samePlaylist = false;

				Playlist mediaPlaylist = audioService.getPlaylist();

				samePlaylist =
						currentPlaylist.isSamePlaylist(mediaPlaylist);

				if (audioService.isStopped() ||
						(audioService.isPaused() && (!samePlaylist))) {
					playTrackAt(0);
				}
			}
			else {
				// No auto-play was requested, so nothing remains to clear.
				return;
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Named preferences file holding the repeat and shuffle modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.pelverel.mp3suaraayamhutan.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF when none is stored; an unrecognized stored name makes
	 * valueOf throw. The fallback chain is reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(
							prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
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
	 * Same rule as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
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
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index, in the activity-private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int position =
				layoutManager.findFirstCompletelyVisibleItemPosition();

		if (position == -1) {
			position = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", position);

				if (currentPlaylist != null) {
					editor.putString(
							"playerState", currentPlaylist.playbackState.name());
					editor.putInt(
							"currentTrack", currentPlaylist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when the service exists and holds the same playlist as the screen; most UI updates
	 * and broadcast handling are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlaying = false;

		if (audioService != null) {
			if (currentPlaylist != null) {
				isPlaying =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			}
		}

		return isPlaying;
	}

	/**
	 * Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means the
	 * device has no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		boolean hasTelephony =
				(telephonyManager == null ||
						telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasTelephony;
	}

	/**
	 * With the menu item present, shows the progress action view and marks no start as pending;
	 * before the menu exists it sets progressActive so onCreateOptionsMenu starts it. E.g. an
	 * expand started in onCreate sets the flag, and the menu build then shows the animation and
	 * clears it.
	 */
	private void startRefreshAnimation() {
		boolean animationStarted = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			animationStarted = false;
		}

		progressActive = animationStarted;
	}

	/**
	 * Restores the normal refresh icon and clears the pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressActive = false;
	}

	/**
	 * Rebuilds the playback area from the service: disabled and reset when the screen's playlist
	 * is not playing, otherwise filled with duration, position, times and title, with a live seek
	 * listener.
	 */
	private void updatePlaybackUi() {
		seekBar =
				(SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Idle state: empty bar, play button, 0:00 times, the no_track title, the blink
			// stopped and rows redrawn.
			if ((audioService == null) || (!isPlayingPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				boolean showPauseButton = false;

				updatePlayPauseButtons(showPauseButton);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);

				// Until the service is prepared, duration and position are not read and the bar
				// stays at 0.
				if (!audioService.isPrepared()) {
					seekBar.setProgress(0);
				}
				else {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is shown yet or it reads no_track, so
					// text set by a broadcast is kept.
					if ((trackTitleView == null) ||
							(statusText == null) ||
							(statusText.equals(
									getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeText = "";
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					timeText = "";
					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
						timeText = TimeFormatter.format(totalTime);
					}
					else {
						timeText = "0:00";
					}

					setTotalTimeText(timeText);

					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				// User drags seek the service only while this playlist is the one playing, but the
				// time label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(
									SeekBar seekBar, int progress, boolean userInitiated) {
								if (userInitiated && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}

									String timeText = TimeFormatter.format(progress);

									setCurrentTimeText(timeText);
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						});

				boolean showPauseButton = audioService.isPlaying();

				updatePlayPauseButtons(showPauseButton);
			}
		}
	}

	/**
	 * Puts the playlist in the manager's static slot, then asks the manager service to write it to
	 * the JSON file.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent(
						"com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.action.SAVE",
						null,
						this,
						Audio279897_PlaylistManager.class
				);

		intent.putExtra(
				"com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME",
				"Audio279897_playlist.json"
		);

		Audio279897_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Skips when the time view was never found; otherwise stops the blink and leaves the label
	 * visible.
	 */
	private void stopTitleBlink() {
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; otherwise the row plays.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. The group id selects the action and the item id carries the row
	 * position, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((currentPlaylist == null) ||
				(!(currentPlaylist.isValidIndex(position)))) {
			return;
		}

		AudioItem audioItem = currentPlaylist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);

			// Group 6 opens the track-info flow and is offered only when the row has an item.
			menu.add(
					6,
					position,
					0,
					R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the flag and telephony, matching the check in
		// setTrackAsSound.
		if (ringtoneMenuEnabled) {
			if (hasTelephony()) {
				menu.add(
						1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationMenuEnabled) {
			menu.add(
					2,
					position,
					0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(
					3,
					position,
					0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(
					4,
					position,
					0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio279897_activity_title);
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

	/**
	 * Reachable unless themeChecker reports otherwise for the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean reachable = true;

		if (!themeChecker.isParentReachable(this, "material")) {
			reachable = false;
		}

		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		boolean enabled = true;

		return enabled;
	}

	/**
	 * On return from the write-settings screen, continues to the storage step with the saved code
	 * and track if the grant now holds, otherwise forgets the request.
	 */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) &&
							(pendingTrackIndex != -1)) {
						requestStoragePermission(
								pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes every registered button: play, pause and stop become service intents; prev and next
	 * move the track; the indicators cycle shuffle and repeat modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		// Play hands this playlist to the service first, so it plays the screen's list even if the
		// service held another.
		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}

			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 0;

			Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			// Plays the display playlist's current index, or 0 without a playlist.
			int position = 0;

			if (currentPlaylist != null) {
				position = currentPlaylist.getCurrentIndex();
			}

			intent.putExtra(
					"com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX",
					position);
			intent.putExtra(
					"com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE",
					0);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent intent =
					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

			startService(intent);
		}
		else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}

			Intent intent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());

			startService(intent);
		}
		else if (viewId == R.id.prev) {
			// While this playlist is in the service, prev and next go to the service; otherwise
			// they only move the display playlist's index and redraw the rows, without sound.
			if (isPlayingPlaylist()) {
				Intent intent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();

					return;
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else {
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();

					return;
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggle: SEQUENTIAL becomes SHUFFLE and any other saved mode becomes SEQUENTIAL, each
			// with a toast.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				String toastString =
						getString(R.string.audio_shuffle_is_on);

				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastString);
			}
			else {
				String toastString =
						getString(R.string.audio_shuffle_is_off);

				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastString);
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();

			switch (repeatMode) {
				case ALL_TRACKS:
					String toastString = getString(R.string.repeat_is_off);

					setRepeatMode(Playlist.RepeatMode.OFF, toastString);
					break;

				case ONE_TRACK:
					toastString = getString(R.string.repeating_all_songs);

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastString);
					break;

				case OFF:
					toastString = getString(R.string.repeating_current_song);

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastString);
					break;
			}
		}
	}

	/**
	 * Dispatches a context-menu choice by group id, using the item id as the playlist position;
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		int position = item.getItemId();

		// An item id of -1 carries no row, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Marks the item as pending and shows the progress dialog; onPrepareDialog then starts
			// the matching loader.
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);

					if (audioItem != null) {
						audioItem.type.isLiveStream();

						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Groups 1 to 3 share one flow: the write-settings grant first, then the storage
			// grant, then setTrackAsSound; the group number becomes the request code.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}

				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}

				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}

				break;

			// Shares the row's text through a plain-text send chooser, falling back to the app
			// label message when the item yields no text.
			case 4:
				if (shareMenuEnabled) {
					String shareLabel = "";

					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null) {
							shareLabel = buildNowPlayingText(audioItem);

							if (shareLabel.length() == 0) {
								String appName = AppLabels.getLabel(this, defaultAccentColor);
								shareLabel = getString(R.string.listening_to, appName);
							}

							Intent intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareLabel);
							startActivity(intent);
						}
						else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					}
					else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}

				break;

			// Download then play: builds a pending play intent for the row and hands it to the
			// cache service with the download; downloadable non-live items only.
			case 11: {
				if (currentPlaylist == null) {
					break;
				}

				AudioItem audioItem = currentPlaylist.getItem(position);

				if (audioItem == null) {
					break;
				}

				if ((audioItem != null) &&
						(audioItem.isDownloadable() &&
								(!audioItem.type.isLiveStream()))) {
					// Distinct request codes from RequestCodes.next keep these pending intents
					// from matching and reusing earlier ones built from the same intent.
					int requestCode = RequestCodes.next();

					Playlist playlist = currentPlaylist;

					String autoPlayTitle = audioItem.title;

					Intent autoPlayIntent =
							new Intent(
									"com.pelverel.mp3suaraayamhutan.audio.action.PLAY", null,
									this, AudioService.class);

					autoPlayIntent.putExtra(
							"com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX",
							position);

					autoPlayIntent.putExtra(
							"com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE",
							0);

					if (playlist != null) {
						autoPlayIntent.putExtra(
								"com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_ID",
								playlist.id);
					}

					autoPlayIntent.putExtra(
							"com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX",
							Audio279897_PlaylistManager.getPlaylistManagerPreferenceName());

					if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
						autoPlayIntent.putExtra(
								"com.pelverel.mp3suaraayamhutan.extra.TITLE",
								autoPlayTitle);
					}

					// The play intent also carries the playlist id, the manager's preference name
					// and a pending load of the saved playlist file.
					Intent loadIntent =
							Audio279897_PlaylistManager.createLoadIntent(
									this, "Audio279897_playlist.json");

					PendingIntent loadAction =
							PendingIntent.getService(
									this, RequestCodes.next(), loadIntent, 0);

					autoPlayIntent.putExtra(
							"com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
							loadAction);

					PendingIntent autoPlayAction =
							PendingIntent.getService(
									this, requestCode, autoPlayIntent, 0);

					if (autoPlayAction == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();

						return true;
					}

					// With a bound cache service the download starts directly; otherwise a
					// DOWNLOAD intent with the same uri and pending play intent starts the cache
					// service.
					if (cacheService != null) {
						cacheService.startDownload(
								audioItem.uri, false, true, autoPlayAction);
					}
					else {
						Intent intent =
								new Intent(
										"com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

						intent.putExtra(
								"com.pelverel.mp3suaraayamhutan.extra.FROM_URI",
								audioItem.uri);

						intent.putExtra(
								"com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", true);

						intent.putExtra(
								"com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT",
								autoPlayAction);

						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}

				break;
			}

			// Download only, with auto-play off; downloadable non-live items only.
			case 12: {
				if (currentPlaylist == null) {
					break;
				}

				AudioItem audioItem = currentPlaylist.getItem(position);

				if (audioItem == null) {
					break;
				}

				if ((audioItem != null) &&
						(audioItem.isDownloadable() &&
								(!audioItem.type.isLiveStream()))) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					}
					else {
						Intent intent =
								new Intent(
										"com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

						intent.putExtra(
								"com.pelverel.mp3suaraayamhutan.extra.FROM_URI",
								audioItem.uri);

						intent.putExtra(
								"com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);

						startService(intent);
					}
				}

				break;
			}

			// Cancelling needs a bound cache service; there is no intent fallback here.
			case 13:
				if ((currentPlaylist != null) && (cacheService != null)) {
					AudioItem audioItem = currentPlaylist.getItem(position);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Groups 16 and 17 pause or stop only when the row is the current track of the
				// playlist the service is playing; other rows are ignored.
				if ((audioService == null) ||
						(currentPlaylist == null)) {
					break;
				}

				boolean isCurrentPlaylist =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				boolean isCurrentItem =
						isCurrentPlaylist && currentPlaylist.isCurrentIndex(position);

				if ((isCurrentPlaylist) && (isCurrentItem)) {
					audioService.playerType = 0;
					audioService.setResume(false);

					Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}

				break;

			case 17:
				if ((audioService == null) ||
						(currentPlaylist == null)) {
					break;
				}

				isCurrentPlaylist =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				isCurrentItem = isCurrentPlaylist && currentPlaylist.isCurrentIndex(position);

				if ((isCurrentPlaylist) && (isCurrentItem)) {
					audioService.playerType = 0;
					audioService.setResume(false);

					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				break;

			case 18:
				if ((audioService == null) ||
						(currentPlaylist == null)) {
					break;
				}

				// Restart: for the current track, seek to 0 and reset its stored progress; for any
				// other row, reset stored progress only, which needs the cache service. Rows
				// redraw only when something changed.
				boolean processed = false;

				isCurrentPlaylist =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				isCurrentItem = isCurrentPlaylist && currentPlaylist.isCurrentIndex(position);

				if ((isCurrentPlaylist) && (isCurrentItem)) {
					audioService.playerType = 0;
					audioService.setResume(false);
					audioService.seekTo(0);
					processed = true;

					if (cacheService != null) {
						cacheService.setProgress2(
								currentPlaylist.getUri(position), 0);
					}
				}
				else if (cacheService != null) {
					cacheService.setProgress2(
							currentPlaylist.getUri(position), 0);
					processed = true;
				}

				if (processed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				break;

			case 19:
				// Deletes the row's cached file, through the bound cache service or a DELETE
				// intent.
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						}
						else {
							Intent intent =
									new Intent(
											"com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);

							intent.putExtra(
									"com.pelverel.mp3suaraayamhutan.extra.FROM_URI",
									audioItem.uri);

							startService(intent);
						}
					}
				}

				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Builds the screen: inflates the controls, wires the listeners, restores dialog and menu
	 * state, reads the launch intent and obtains the playlist either at once from resources or
	 * through the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio279897_activity_title);

		// The controls stub is inflated only when the layout has one; a null inflate result hides
		// the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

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

		// The size flag lets RecyclerView skip relayout of the view itself when rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultAccentColor == -1) {
			defaultAccentColor =
					AppLabels.getLabelId(this);
		}

		// True when track info was showing or being fetched before the restart.
		boolean restoringTrackInfo = false;

		// Restores the track-info state; an open dialog or an in-flight fetch both count as
		// restoring track info.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");

			// A restored title is shown at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActive = savedState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		// A notification launch never auto-plays, so tapping it does not restart playback.
		boolean launchingFromNotification = false;

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			launchingFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play runs only on a fresh start: a rotation brings savedState and gives false.
		autoPlayOnStart =
				(savedState == null && (!launchingFromNotification));

		// When the manager is idle the playlist is obtained now; otherwise its pending broadcast
		// delivers it.
		if (!Audio279897_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio279897_track_types,
							R.array.Audio279897_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// Expandable playlists load the saved file, accepting one up to a day old, or with
				// age 0 while track info is being restored.
				loadPlaylistFile(!showingTrackInfo && (!restoringTrackInfo) ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.path = "Audio279897/playlist_765276_495624_279897";

				expander = expander.fromResources(
						this,
						R.array.Audio279897_track_files,
						R.array.Audio279897_track_titles,
						R.array.Audio279897_track_descriptions,
						R.array.Audio279897_track_types);

				expander.folderMode = Playlist.FolderMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.ownerClassName = getClass().getName();

				currentPlaylist = expander.build();

				setupAdapter();
			}
		}
		else {
			// With the manager busy, the expandable flag is recomputed only on a fresh start,
			// since a restored state already holds it.
			if (savedState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio279897_track_types,
								R.array.Audio279897_track_files);

				refreshNeeded = playlistExpandable;
			}

			// An expansion in progress shows the refresh animation; its end arrives as a
			// broadcast.
			if (Audio279897_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad layout is filled now and again in onDelayedAdLoad.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, layout);

		WindowManager windowManager =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme derive the tint from the toolbar theme; onToolbarSwatchReady
		// replaces it later.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the managed dialogs once; removeDialog discards them, so the progress dialog is
	 * rebuilt for each fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder dialogBuilder =
						new AlertDialog.Builder(this);

				dialogBuilder.setTitle(R.string.audio_context_menu_track_info);
				dialogBuilder.setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so a later restart does not
								// reopen the dialog.
								showingTrackInfo = false;
							}
						});

				dialogBuilder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = dialogBuilder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running loader and forgets the pending
				// item.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with a share icon when enabled, otherwise
		// removed.
		if (shareActionEnabled) {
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

		// The refresh item stays only when refresh is needed, and a pending animation starts now
		// that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressActive) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	/**
	 * Stops any running loader and drops the service reference before teardown.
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
	 * Handles options-menu choices; anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;

		switch (itemId) {
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
						.show();

				break;

			case R.id.share:
				String message = "";

				// Share text prefers the service's now-playing text plus a shareable uri, falls
				// back to the screen's current item, then to the app label message.
				if ((audioService != null) && (audioService.isPrepared())) {
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track)))) {
						message =
								getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && (audioItem.hasShareableUri())) {
						if (message.length() > 0) {
							message += " ";
						}

						message += audioItem.uri;
					}
				}
				else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
					message = buildNowPlayingText(currentPlaylist.getCurrentItem());
				}

				if (message.length() == 0) {
					String appName = AppLabels.getLabel(this, defaultAccentColor);

					message =
							getString(R.string.listening_to, appName);
				}

				Intent intent =
						new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;

			// Shuffle choices skip the toast, and because handled is false they also reach the
			// superclass handler.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode =
						Playlist.ShuffleMode.SEQUENTIAL;

				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// Without a playlist the repeat choice is not applied and goes to the superclass.
				if (currentPlaylist != null) {
					Playlist.RepeatMode repeatMode =
							Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
					break;
				}

				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					Playlist.RepeatMode repeatMode =
							Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
					break;
				}

				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					Playlist.RepeatMode repeatMode =
							Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
					break;
				}

				break;

			case R.id.refresh:
				// The scroll position is saved first so setupAdapter restores it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}

				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills the track-info dialog from the stored fields, or starts the fetch for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View layout;
		TextView textView;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Without the flag or an inflated view there is nothing to fill.
				if (!showingTrackInfo) {
					return;
				}

				if (trackInfoView == null) {
					return;
				}

				// An empty title shows the track_has_no_title string.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					}
					else {
						String untitledString =
								getString(R.string.track_has_no_title);

						textView.setText(untitledString);
					}
				}

				// Each section below (artist, album, year, stream stats, description) shows
				// heading, divider and text together when its value is non-empty and hides all
				// three otherwise.
				layout =
						trackInfoView.findViewById(R.id.artist_heading);

				View layout2 =
						trackInfoView.findViewById(R.id.artist_line);

				textView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				layout =
						trackInfoView.findViewById(R.id.album_heading);

				layout2 =
						trackInfoView.findViewById(R.id.album_line);

				textView =
						(TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				layout =
						trackInfoView.findViewById(R.id.year_heading);

				layout2 =
						trackInfoView.findViewById(R.id.year_line);

				textView =
						(TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				layout =
						trackInfoView.findViewById(R.id.shoutcast_heading);

				layout2 =
						trackInfoView.findViewById(R.id.shoutcast_line);

				textView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				layout =
						trackInfoView.findViewById(R.id.description_heading);

				layout2 =
						trackInfoView.findViewById(R.id.description_line);

				textView =
						(TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the text has been laid
						// out.
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (layout2 != null) {
						layout2.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				break;

			// Starts the fetch for pendingItem: stream stats for live streams, file metadata for
			// the rest.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = pendingItem;

				// With no pending item, for example a restored dialog with no fetch, the dialog is
				// removed in a posted runnable rather than during its own preparation.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(
								new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
					}

					break;
				}

				if (audioItem.type.isLiveStream()) {
					// A uri that passes isNewHtml is fetched over the network; one equal to
					// lastBadHtml opens the dialog at once with no stats.
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;

						HtmlFetchTask.Listener listener =
								new HtmlFetchTask.Listener() {
							@Override
							public final void onShoutcastInfo(ShoutcastInfo info) {
								// A null result still opens the dialog, with the empty marker and
								// no stats.
								if (info != null) {
									pendingItem = null;
									pendingTask = null;
									showTrackInfo(audioItem, info);
								}
								else if (handler != null) {
									handler.post(
											new Runnable() {
												@Override
												public final void run() {
													showTrackInfo(audioItem, ShoutcastInfo.empty());
												}
											}
									);
								}
							}

							@Override
							public final void onError(String url, int code) {
							}
						};

						// Stored as pendingTask so cancelling the progress dialog or onDestroy can
						// stop it.
						HtmlFetchTask shoutcastTask = new HtmlFetchTask(listener);

						pendingTask = shoutcastTask;
						shoutcastTask.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else {
					// Non-live items read tag metadata; the listener fills artist, album and year.
					pendingItem = audioItem;

					TrackInfoListener listener =
							new TrackInfoListener() {
						@Override
						public final void onTrackInfo(
								TrackInfo metadataResult) {
							// On success, the progress dialog is removed, the fields are filled
							// with empty strings for missing tags, and the info dialog opens on
							// the UI thread.
							if (metadataResult != null) {
								pendingItem = null;
								pendingTask = null;

								if (handler != null) {
									handler.post(
											new Runnable() {
												@Override
												public final void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
												}
											});
								}

								trackInfoTitle = audioItem.title;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;

								String artist = metadataResult.artist;

								if (artist != null && (!artist.isEmpty())) {
									trackInfoArtist = artist;
								}
								else {
									trackInfoArtist = "";
								}

								String album = metadataResult.album;

								if ((album != null) && (!album.isEmpty())) {
									trackInfoAlbum = album;
								}
								else {
									trackInfoAlbum = "";
								}

								String year = metadataResult.year;

								if ((year != null) && (!year.isEmpty())) {
									trackInfoYear = year;
								}
								else {
									trackInfoYear = "";
								}

								if (handler != null) {
									handler.post(
											new Runnable() {
												@Override
												public final void run() {
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
											});
								}
							}
							else {
								// On failure a toast reports it and the dialog opens with the item
								// title.
								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(
											new Runnable() {
												@Override
												public final void run() {
													String message =
															getString(
																	R.string.error_database_get_track_info_failed);

													removeDialog(DIALOG_GETTING_TRACK_INFO);
													Toast.makeText(
															Audio279897.this, message,
															Toast.LENGTH_LONG).show();

													trackInfoTitle = audioItem.title;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
											});
								}
							}
						}
					};

					// Assets open through the asset manager, anything else by uri through the
					// local loader.
					if (audioItem.isAsset()) {
						AssetMetadataLoader assetTask =
								new AssetMetadataLoader(listener);

						pendingTask = assetTask;

						try {
							String uri = audioItem.uri;
							String audioFolder = currentPlaylist.folder;

							// A non-empty playlist folder is prefixed to the asset path: folder
							// sounds and uri a.mp3 open sounds/a.mp3.
							if ((audioFolder != null) && (!"".equals(audioFolder))) {
								uri = audioFolder + "/" + uri;
							}

							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(afd);
						}
						catch (IOException ioe) {
							// An asset that cannot be opened clears the fetch and opens the dialog
							// with the title only, after an error toast.
							ioe.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public void run() {
												String message =
														getString(R.string.error_unable_to_get_metadata);

												removeDialog(DIALOG_GETTING_TRACK_INFO);
												Toast.makeText(Audio279897.this, message, Toast.LENGTH_LONG)
														.show();

												trackInfoTitle = audioItem.title;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
										});
							}

							break;
						}
					}
					else {
						LocalMetadataLoader localTask =
								new LocalMetadataLoader(listener);

						pendingTask = localTask;
						localTask.execute(audioItem.uri);
					}
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Checks the submenu items that match the saved shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int resId = R.id.shuffle_mode_off;

				// SEQUENTIAL checks the off item and any other shuffle mode checks the on item.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				}
				else {
					resId = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(resId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int resId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case OFF:
						resId = R.id.repeat_mode_off;
						break;
				}

				menuItem = subMenu.findItem(resId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty grantResults array, as when the request is interrupted, counts as a denial; codes
	 * 1, 2 and 3 set sound types 1, 2 and 4.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every request code, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After a restart, resyncs an expandable playlist with the manager's stored status: re-expand
	 * after an expansion, reload the file up to a day old after a save.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable) {
			return;
		}

		AdHelper.reset();

		PlaylistStatus status =
				Audio279897_PlaylistManager.getStoredStatus(this);

		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED) {
			loadPlaylistFile(86400000L);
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
		// Marks that a non-configuration instance is being handed over.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog and menu state; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An in-flight fetch is saved so onCreate can reopen the track-info flow.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the info dialog is showing.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View currentView =
					trackInfoView.findViewById(R.id.scrollview);

			if (currentView != null) {
				trackInfoScrollY = currentView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service, registers the three receivers and refreshes the playback area.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once; the START action with player type 0 creates the service if needed.
		if (!serviceBound && (!bindRequested)) {
			bindRequested = true;

			Intent intent =
					new Intent(
							"com.pelverel.mp3suaraayamhutan.audio.action.START", null, this, AudioService.class);

			intent.putExtra(
					"com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE",
					0);

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each filter adds CATEGORY_DEFAULT, so the broadcasts it receives must carry that
		// category too.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED");

			filter.addAction(
					"com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction(
					"com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED");

			filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes from whatever service state is already known; the connection callback
		// refreshes again when binding completes.
		updatePlaybackUi();
	}

	/**
	 * Saves, cancels background work, unbinds, unregisters receivers and drops cached views and
	 * the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when expandable and the manager is not already saving or
		// expanding.
		if ((playlistExpandable) &&
				(!Audio279897_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds whenever a bind was issued, even if the connection never arrived.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink restarts in onServiceConnected when the next start reconnects to a paused session.
		stopTitleBlink();

		// The cached views are dropped so the next onStart finds them again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A color of -1 leaves the controls background unchanged, but the title color is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicLayout =
					(LinearLayout) findViewById(R.id.music_controls);

			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls, and only while the service holds this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
				String stateString =
						intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.STATE");

				intent.getIntExtra(
						"com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE",
						0
				);

				// The state extra must name a PlaybackState value; valueOf throws on anything
				// else.
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(stateString);

				String timeText;

				switch (playbackState) {
					// Preparing shows the new title, the pause button and a zero position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						boolean showPauseButton =
								true;

						updatePlayPauseButtons(showPauseButton);

						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						timeText = "0:00";
						setCurrentTimeText(timeText);
						break;

					// Playing rebuilds the whole area, which also restarts the progress loop.
					case Playing:
						updatePlaybackUi();
						showPauseButton = true;

						updatePlayPauseButtons(showPauseButton);

						stopTitleBlink();
						break;

					// Paused shows play and starts the time-label blink.
					case Paused:
						showPauseButton = false;
						updatePlayPauseButtons(showPauseButton);

						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;

					// Stopped zeroes the bar and time and blanks the title unless it already reads
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						timeText = "0:00";

						setCurrentTimeText(timeText);
						showPauseButton = false;

						updatePlayPauseButtons(showPauseButton);

						stopTitleBlink();

						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
				}

				// Rows are redrawn after any state change, for example to show the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates bar and time from the broadcast position when the seek bar is known.
				if (seekBar != null) {
					int currentPosition =
							intent.getIntExtra(
									"com.pelverel.mp3suaraayamhutan.extra.SEEK_POSITION", 0);

					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; while stopped, a real title is blanked instead,
				// matching the Stopped case.
				if ((nowPlayingText == null) ||
						(nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null)) {
					if (!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.pelverel.mp3suaraayamhutan.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text.
				String errorMessage =
						intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with files on disk and the service's playback, then
	 * redraws the rows when anything changed.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Void, Object> {
		Audio279897 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Works only with both a playlist and a cache service; the first loop also syncs
			// playback states, the second handles file records alone.
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;

			if ((playlist != null) &&
					(activity.cacheService != null)) {
				// online gates the file-existence checks and cacheOnLaunch allows downloading
				// queued items.
				boolean online = NetworkState.isAvailable();
				boolean cacheOnLaunch = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean matchesPlaylist =
							activity.currentPlaylist.isSamePlaylist(
									activity.audioService.getPlaylist());

					AudioItem currentItem;

					// The service's current item counts only when the service plays this playlist;
					// otherwise an empty item matches nothing.
					if (matchesPlaylist) {
						currentItem =
								activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}

					int itemCount =
							activity.currentPlaylist.size();

					// The loop checks isCancelled on every item, so onStop's cancel ends it early.
					for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean matchesItem = audioItem.isSameAs(currentItem);

							boolean cacheDownloaded =
									activity.cacheService.isTracked(uri);

							if (cacheDownloaded) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A record flagged downloaded is unflagged when its cache file
								// cannot be confirmed.
								if (cacheItem.downloaded) {
									boolean isDownloaded = false;

									if (online) {
										if (activity.cacheService != null) {
											String localPath = cacheItem.fileName;

											if ((localPath != null) && (localPath.length() > 0)) {
												String cachePath = activity.cacheService.getCachePath(localPath);
												File cacheFile = new File(cachePath);

												if (cacheFile.exists()) {
													isDownloaded = true;
												}
											}
										}
									}

									if (!isDownloaded) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isDownloaded = false;

									if (online) {
										if (activity.cacheService != null) {
											String localPath = cacheItem.fileName;

											if ((localPath != null) && (localPath.length() > 0)) {
												String cachePath = activity.cacheService.getCachePath(localPath);
												File cacheFile = new File(cachePath);

												if (cacheFile.exists()) {
													isDownloaded = true;
												}
											}
										}
									}

									if (isDownloaded) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState =
										cacheItem.state;

								// Queued downloadable non-live items start downloading while
								// connected.
								if (cacheOnLaunch && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											activity.cacheService.download(audioItem.uri);
										}
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
										 (cacheState == CacheItem.CacheState.STREAMING)) &&
										 ((!matchesPlaylist) || (!matchesItem))) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (matchesPlaylist && matchesItem) {
								CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}

									activity.cacheService.setStatus(uri, cacheState);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
									activity.cacheService.setStatus(uri, cacheState);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service, only file records are reconciled; any tracked
					// record counts as a change.
					int itemCount = activity.currentPlaylist.size();

					for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							boolean cacheDownloaded =
									activity.cacheService.isTracked(uri);

							if (cacheDownloaded) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									boolean isDownloaded = false;

									if (online) {
										if (activity.cacheService != null) {
											String localPath = cacheItem.fileName;

											if ((localPath != null) && (localPath.length() > 0)) {
												String cachePath = activity.cacheService.getCachePath(localPath);
												File cacheFile = new File(cachePath);

												if (cacheFile.exists()) {
													isDownloaded = true;
												}
											}
										}
									}

									// A confirmed file leaves a downloaded record unchanged.
									if (isDownloaded) {
										continue;
									}

									activity.cacheService.setDownloaded(uri, false);
								}
								else {
									// Records in any state other than DOWNLOADED are left alone
									// here.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean isDownloaded = false;

									if (online) {
										if (activity.cacheService != null) {
											String localPath = cacheItem.fileName;

											if ((localPath != null) && (localPath.length() > 0)) {
												String cachePath = activity.cacheService.getCachePath(localPath);
												File cacheFile = new File(cachePath);

												if (cacheFile.exists()) {
													isDownloaded = true;
												}
											}
										}
									}

									if (isDownloaded) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the task finished uncancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed =
					((Boolean) result).booleanValue();

			if ((!isCancelled()) && changed &&
					(activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: adopts loaded or expanded playlists, falls back to
	 * expansion when nothing loaded, and ends the refresh animation.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Loaded: takes the manager's playlist with the saved modes, retargets the service,
			// rebuilds the adapter, saves, and refreshes the controls.
			if ("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean retargetService = true;

				// The service is retargeted only when it exists and holds no playlist or the same
				// one; another playlist keeps playing undisturbed.
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) &&
								(!audioService.getPlaylist().isSamePlaylist(currentPlaylist)))) {
					retargetService = false;
				}

				Playlist.RepeatMode repeatMode =
						getSavedRepeatMode();

				Playlist.ShuffleMode shuffleMode =
						getSavedShuffleMode();

				Playlist playlist =
						Audio279897_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Hands the new instance to the service while keeping its current track.
					inlineRetarget(currentPlaylist);

					setupAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Saved right away so the manager's file matches the adopted playlist.
					savePlaylist();

					if (retargetService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();

					// Restarts the blink when the service is paused on this playlist.
					if ((audioService != null) &&
							(isPlayingPlaylist()) &&
							(audioService.getState() == AudioService.PlaybackState.Paused) &&
							(blinkHelper != null)) {
						blinkHelper.start();
					}
				}
			}
			else if ("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded: same adoption as a load, without the save and control refresh, and the
				// refresh animation ends.
				boolean retargetService = true;

				if ((audioService == null) ||
						((audioService.getPlaylist() != null) &&
								(!audioService.getPlaylist().isSamePlaylist(currentPlaylist)))) {
					retargetService = false;
				}

				Playlist.RepeatMode repeatMode =
						getSavedRepeatMode();

				Playlist.ShuffleMode shuffleMode =
						getSavedShuffleMode();

				Playlist playlist =
						Audio279897_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					inlineRetarget(currentPlaylist);

					setupAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (retargetService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText =
						intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusText);

					// Only an expansion error ends the refresh animation; load and save errors
					// change nothing on screen.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}

		// Hands the reloaded playlist to the service, keeping the track it is on.
		private void inlineRetarget(Playlist replacement) {
			// Needs both the service and a replacement.
			if ((audioService == null) || (replacement == null)) {
				return;
			}

			Playlist servicePlaylist =
					audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.sync();

				// When the service's playlist does not match, the replacement must still be the
				// same playlist or the retarget is abandoned.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(replacement)) {
						return;
					}

					// The service's index is kept when its item is the service's current item;
					// otherwise that item is found in the replacement by identity, then by uri.
					// E.g. a track moved from index 2 to 5 is found at 5.
					int position = servicePlaylist.getCurrentIndex();

					if ((position == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))) {
						AudioItem currentItem =
								audioService.getCurrentItem();

						if (currentItem != null) {
							position =
									replacement.indexOf(currentItem);

							if (position == -1) {
								position =
										replacement.indexOfUri(currentItem.uri);
							}
						}
						else {
							position = -1;
						}
					}

					// An index the replacement does not hold leaves its current index unchanged.
					if (replacement.isValidIndex(position)) {
						replacement.setCurrentIndex(position);
					}
				}

				// The replacement takes over the service's playback state so the rows show it.
				replacement.playbackState =
						audioService.getState();
			}

			// Reached also when the service held no playlist, which just installs the replacement.
			audioService.setPlaylist(replacement);
			audioService.playerType = 0;
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}

/*
 * Shows a playlist of audio tracks with playback controls and drives a bound AudioService through
 * start intents, while local-broadcast receivers copy the service's state, position and
 * now-playing text back into the controls. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio279891_PlaylistManager. The manager's
 * broadcasts replace the playlist, refresh the adapter and sync the service. Track context menus
 * open a track-info dialog, share text, set a device sound after a two-step permission flow, or
 * drive cache downloads. Shuffle and repeat modes persist in shared preferences and are pushed
 * into both playlists.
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
 * Control-button clicks arrive through onClick, row taps through onItemClick and row context menus
 * through onCreateItemContextMenu. refreshAdapter hands this activity to the adapter three times,
 * once for each of these listener roles.
 */
public class Audio279891 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemMenuListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; in the code here only
	 * isParentReachable consults it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private static boolean defaultEnabled = true;

	// Preferences
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These keys live in the file returned by getPrefs and store enum constant names. Renaming a
	 * ShuffleMode or RepeatMode constant would make valueOf throw on a value saved earlier.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	// Request codes for same-activity calls
    private static final int REQUEST_SET_NORMAL_RINGTONE = 1;
    /**
     * Codes 1 to 3 do double duty. startSetAudioAction passes them to requestPermissions,
     * onRequestPermissionsResult switches on them, and pendingRequestCode carries them across the
     * write-settings detour. REQUEST_WRITE_SETTINGS is the startActivityForResult code for the
     * system settings screen, so it must differ from the other three.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

	// Bundle keys
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Keys for the saved-state bundle written in onSaveInstanceState and read back in onCreate.
	 * STATE_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable rather than a flag. The
	 * bundle stores the key strings, not the constant names, so changing a string orphans values
	 * saved under the old one.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PROGRESS_SHOWING = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * An intent extra rather than a bundle key: the index of a track to start automatically, read
	 * in onCreate with -1 when absent.
	 */
	private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * -1 marks the field as unset. Despite its name, it holds the value from AppLabels.getLabelId,
	 * which is later passed back to AppLabels.getLabel to build the fallback share text.
	 */
	int accentColor = -1;
	private int toolbarColor;

	/**
	 * Carries a set-sound request across the confirm dialogs, the system settings screen and the
	 * permission callback. The code is one of the REQUEST_SET_ constants and the type is the track
	 * index from the context menu. Both return to -1 whenever the flow finishes or is declined,
	 * and neither is written to the saved-state bundle.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Adds nothing to the default back behaviour.
	 */
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Hooks read by the base activity: this screen keeps the default window-colour handling, shows
	 * a toolbar and is not a detail screen.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing the style string "material".
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent screens come from the activity_000_classes string-array resource rather
		// than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A windowColor of -1 means no swatch colour was found, so the controls bar keeps its layout
	 * background. The tints are reapplied either way, and a titleTextColor of -1 makes
	 * applyThemeColors fall back to the toolbar theme attribute.
	 */
	@Override
	protected void onToolbarSwatchReady(int windowColor, int titleTextColor) {
		if (windowColor != -1) {
			toolbarColor = windowColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleTextColor);
	}

	/**
	 * The order of steps matters. The broadcast manager must exist before onStart registers
	 * receivers, and the controls stub must be inflated before the buttons are looked up. The
	 * RecyclerView and its layout manager must be set before refreshAdapter, or a later manager
	 * broadcast, uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio279891_activity_title);

		// Set up the music controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);

			View inflated;
			// NO_ID keeps the inflated layout's own root id instead of assigning the stub's, so
			// the controls are found by the ids declared in the music_controls layout.
			musicControls.setInflatedId(ViewStub.NO_ID);
			inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Button listeners
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
		// Prev, next and the two mode indicators are only wired to onClick, which tells them apart
		// by view id. Any of them may be missing from the layout, hence the null checks.
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// RecyclerView setup
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Unlike the controls, the RecyclerView has no null guard. It stays without an adapter
		// until refreshAdapter runs, either below for a local playlist or when the playlist
		// manager reports a load or expansion.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The -1 check means the label lookup runs only once per instance.
		if (accentColor == -1) {
			accentColor = AppLabels.getLabelId(this);
		}

		// Get track info stuff
		boolean trackInfoPending;
		// trackInfoPending becomes true when the track-info dialog was open or a fetch for it was
		// still running; the load step below uses it to choose the playlist's maximum age.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			// Restores the last stream address whose stats fetch failed, so the recreated activity
			// does not refetch it.
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				trackInfoPending = true;
			}

			// All six track-info strings are restored even when no dialog was open;
			// onPrepareDialog reads them only when showingTrackInfo is set.
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			// Restoring through setTrackTitle also caches titleView and statusText.
			// refreshPlaybackUi consults both before replacing the title with the service's
			// now-playing text.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Refresh button (include current state)
			progressShowing = savedInstanceState.getBoolean(STATE_PROGRESS_SHOWING);
			// These three flags drive the refresh menu item: whether its spinner was waiting to be
			// shown, whether the item stays in the menu, and whether the playlist comes from the
			// manager. The load step below may recompute the last two.
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		// Autoplay track
		boolean startedFromNotification = false;
		// A missing intent leaves autoPlayTrack at -1 and startedFromNotification false.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh launch that did not come from the notification sets autoPlayPending. For
		// example, a launcher start gives autoPlayTrack -1 and autoPlayPending true. Whichever of
		// refreshAdapter or onServiceConnected first has both a playlist and a service then tries
		// track 0 and clears the flag. A recreated activity never sets the flag, though it reads
		// an explicit track extra from the intent again.
		autoPlayPending = (savedInstanceState == null && !startedFromNotification);

		// Load the playlist
		if (!Audio279891_PlaylistManager.isLoadingOrExpanding(this)) {
			// A new load is started, or the list built locally, only when the manager is idle. An
			// expandable playlist is flagged so the refresh item stays in the menu.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio279891_track_types, R.array.Audio279891_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A normal start allows a cached playlist up to one day old, 24 × 60 × 60 × 1000 =
				// 86,400,000 ms. Restoring or fetching track info passes 0 instead.
				long maxAgeMillis = (!showingTrackInfo && !trackInfoPending)
						? 24 * 60 * 60 * 1000L : 0L; // 1 day
				loadPlaylistWithMaxAge(maxAgeMillis);

			} else {
				// Build a local playlist from the resources
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist needs no service round trip. It is built synchronously
				// from the four parallel resource arrays with the stored shuffle and repeat modes,
				// and tagged with this class's name as owner.
				pe.path = "Audio279891/playlist_765276_495624_279891";
				pe = pe.fromResources(this, R.array.Audio279891_track_files, R.array.Audio279891_track_titles,
						R.array.Audio279891_track_descriptions, R.array.Audio279891_track_types);
				pe.folderMode = Playlist.FolderMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();
				// refreshAdapter runs at once. On a new instance audioService is still null here,
				// because binding only starts in onStart, so any autoplay waits for
				// onServiceConnected.
				playlist = pe.build();

				// Finish the RecyclerView
				refreshAdapter();
			}

		} else {
			// The manager is already loading or expanding, so no second request is sent and the
			// playlist arrives through PlaylistManagerReceiver. The flags are recomputed only on a
			// fresh start, since a restored bundle already supplied them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio279891_track_types, R.array.Audio279891_track_files);
				needRefresh = playlistExpandable;
			}

			// A playlist is being expanded
			if (Audio279891_PlaylistManager.isExpanding(this)) {
				// Show the refresh progress
				showRefreshProgress();
			}
		}

		// For the VOLUME_ keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad reloads an ad into this same container.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Save original rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation at creation is kept in the rotation field.
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 takes the tints from the toolbar theme attribute; onToolbarSwatchReady may
		// call this again later with a real title colour.
		applyThemeColors(-1);
	}

	/**
	 * lightTint colours the play, pause, prev and next icons and the title and time texts.
	 * darkTint, the theme's inactive variant of lightTint, colours the shuffle and repeat
	 * indicators. With -1 and no toolbar theme attribute, lightTint keeps its previous value. The
	 * indicators always get darkTint here; updateShuffleIndicator and updateRepeatIndicator
	 * recolour them for the active mode.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			// Get color from attribute
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				lightTint = toolbarTextColor;
			}

		} else {
			lightTint = toolbarTextColor;
		}
		darkTint = lightTint;
		// The inactive tint is derived from lightTint, so it must be computed after the branch
		// above has settled lightTint.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			darkTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), lightTint);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(lightTint);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(lightTint);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(lightTint);
	}

	/**
	 * Installs audio_main as the content view; every findViewById in onCreate depends on the ids
	 * declared there.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Left empty and does not call super.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * After the base class's delayed-ad handling, loads the ad again into the container onCreate
	 * used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * A fixed type label for analytics; the title label comes from the activity title string.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio279891_activity_title);
	}

    /**
     * Answers the storage-permission request from startSetAudioAction. For codes 1 to 3 the track
     * index comes from pendingRequestType, not from the result, so that field must survive while
     * the system dialog is open. A denial, or an empty grantResults array from an interrupted
     * request, does nothing. The pending pair is cleared for every request code, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
        case REQUEST_SET_NORMAL_RINGTONE:
            granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                setAudioAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION_SOUND:
            granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                setAudioAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM_SOUND:
            granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted) {
                setAudioAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

	/**
	 * Handles the return from the system write-settings screen. The result code is ignored and
	 * canWriteSettings is queried again. If access now exists and a request is still pending, the
	 * flow moves on to the storage-permission step with the saved code and track index; otherwise
	 * the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    // Finish by setting the sound
                    startSetAudioAction(pendingRequestCode, pendingRequestType);
                }
            } else {
                // User didn't grant permission
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
            break;
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The scroll offset is written only while the info dialog is open and its scroll view exists;
	 * otherwise the key is absent and onCreate restores 0. pendingTrack is written only while a
	 * fetch is running, which is how onCreate detects an interrupted fetch.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Track info
		if (pendingTrack != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Refresh button (include current state)
		outState.putBoolean(STATE_PROGRESS_SHOWING, progressShowing);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

		// Title
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * wasPaused is set true here and false in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		wasPaused = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

    /**
     * Checks the submenu item that matches the stored modes each time the menu is shown. Any
     * shuffle mode other than SEQUENTIAL checks the "on" item, and a repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the indicators
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(itemId);
                if (repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * The menu is inflated fresh each time, so disabled share and refresh items are removed rather
	 * than hidden. refreshMenuItem is captured here because showRefreshProgress can only swap in a
	 * spinner once the item exists. A spinner requested earlier through progressShowing is applied
	 * now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the Share option
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the Refresh option
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Items that set handled return true; the rest, including the two shuffle items, also reach
	 * the base handler.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
        // Always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Option to refresh the playlist
        case R.id.refresh:
            // Start an expansion
            savePlaybackState();
            // The scroll position and cursor are saved first so refreshAdapter can scroll back
            // when the expansion's broadcast arrives; expandPlaylist also shows the spinner.
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.share:
            // Build a share intent with whatever the service is playing
            String shareText = "";
            // A prepared service supplies the share text. It uses the now-playing text unless that
            // is empty or the no-track placeholder, then appends the current item's address when
            // it is shareable. For example, now-playing text N with a shareable address U gives
            // the listening_to string formatted with N, a space, then U.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUri()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += item2.uri;
                }

            } else {
                // Use the playlist's current track
                if (playlist != null) {
                    // Without a prepared service, the playlist's current track is described
                    // through describeTrack; an index of -1 means no current track and leaves the
                    // text empty.
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareText = describeTrack(item2);
                    }
                }
            }
            // When both paths leave the text empty, the listening_to string is formatted with the
            // app label looked up through accentColor.
            if (shareText.length() == 0) {
                String appName = AppLabels.getLabel(this, accentColor);
                shareText = getString(R.string.listening_to, appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;

        // Shuffle modes
        case R.id.shuffle_mode_off:
            // Menu-driven mode changes pass a null message, so unlike the indicator buttons they
            // show no toast.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat modes
        case R.id.repeat_mode_off:
            // Repeat items need a playlist; without one they are not marked handled and reach the
            // base handler.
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
            // Stop the service
            if (audioService != null) {
                // Stop is sent as a start intent carrying the service's stop action, addressed to
                // the service's runtime class.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

	/**
	 * serviceBinding is set before bindService, so a second onStart before onServiceConnected does
	 * not bind twice; onStop clears both flags. Each receiver is registered only while its field
	 * is null, and the field is cleared on unregistering, which keeps the calls paired across
	 * start and stop cycles. onStop does not clear audioService, so after a restart
	 * refreshPlaybackUi can still use the previous service reference until onServiceConnected
	 * replaces it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the player mode
		playerMode = PodcastPreferences.getPlayerType(this);

		// Service bind
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.START", null, this, AudioService.class);
	        // Player type 0 matches the value written to audioService.playerType throughout this
	        // class.
	        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (serviceReceiver == null) {
			// AudioServiceReceiver handles these service broadcasts and ignores all of them while
			// the service is not on this activity's playlist.
			IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, intentFilter);
			}
		}
		// SetRingtoneService
		if (ringtoneReceiver == null) {
			// Results from SetRingtoneService after setAudioAsSound has started it.
			IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// PlaylistManager
		if (playlistReceiver == null) {
			// Load, expand, save and error results from the playlist manager.
			// PlaylistManagerReceiver matches each action string again, so the two lists must stay
			// in step.
			IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position and playlist cursor on every pause, so refreshAdapter can restore
	 * the position after a reload.
	 */
	@Override
	protected void onPause() {
		super.onPause();

	    savePlaybackState();
		wasPaused = false;
	}

	/**
	 * On restart, only a manager-backed playlist is refreshed. An EXPANDED status triggers another
	 * expansion, SAVED reloads with the one-day age, and any other status leaves the current list
	 * alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio279891_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				// Reload the playlist
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L); // 1 day
			}
		}
	}

	/**
	 * The playlist is saved only when the manager is not already saving or expanding, so no save
	 * request is issued while another is under way. Clearing titleView and seekBar makes
	 * setTrackTitle and refreshPlaybackUi look the views up again, and the null seekBar also ends
	 * the progressUpdater loop. hideRefreshProgress clears any deferred spinner request.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Only save if the playlist is expandable
		if (playlistExpandable && !Audio279891_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any track-caching task
		if (trackCacheTask != null) {
			// Cancels with interruption; TrackCacheTask checks isCancelled between tracks.
			trackCacheTask.cancel(true);
			trackCacheTask = null;
		}

		resetTitleBlink();
		// unbindService matches the bindService from onStart or playTrackAt, so it also runs while
		// a bind is still pending.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister broadcast receivers
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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

	/**
	 * Cancels a still-running track-info fetch and drops pendingTrack and the service reference
	 * before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoFetchTask != null) {
			trackInfoFetchTask.cancel(true);
			trackInfoFetchTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Buttons are told apart by view id; a null view does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int buttonId = v.getId();

			// Media controls
			if (buttonId == R.id.play) {
			    // Play the current track of the playlist (service)
				if (audioService != null) {
					// Set up the service properly
					audioService.setPlaylist(playlist);
					// Play always hands the activity's playlist to the service first. It then
					// sends the play action with the playlist's current index, or 0 when there is
					// no playlist.
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = 0;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					}
					intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (buttonId == R.id.stop) {
				// Stop the player (service)
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (buttonId == R.id.prev) {
				// Prev and next go to the service only when it holds this playlist. Otherwise they
				// just move the playlist's own cursor and redraw the rows, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Not playing the current playlist
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// No audio playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (buttonId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Not playing the current playlist
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// No audio playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (buttonId == R.id.indicator_shuffle) {
				// The shuffle button toggles: SEQUENTIAL turns shuffle on, any other mode turns it
				// off, each with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (buttonId == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
			}
		}
	}

	/**
	 * Negative positions, such as the adapter's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int itemPosition) {
		if (itemPosition < 0) return;

		// Start playing
		playTrackAt(itemPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track position as its item id and the action as its group id, which is
	 * how onContextItemSelected recovers both. The ringtone entry also needs a phone radio. A null
	 * item gets a generic header but still gets the sound and share entries, and an invalid
	 * position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null) {
				// Track info
		        menu.setHeaderTitle(item.title);
		        menu.add(MENU_GROUP_INFOTRACK, itemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	        // Use as a ringtone, notification or alarm
	        if (showRingtoneMenu && hasPhoneService()) {
	            menu.add(MENU_GROUP_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (showNotificationMenu) {
	            menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (showAlarmMenu) {
	            menu.add(MENU_GROUP_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        // Share item
	        if (showShareMenu) {
	            menu.add(MENU_GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
	        }
		}
	}

	/**
	 * The item id is the track index set in onCreateItemContextMenu and the group id selects the
	 * action. Every handled group returns true even when its guard skips the action, so the base
	 * handler never sees those groups.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Setting a sound has two gates. Without write-settings access, startWriteSettingsFlow
            // first detours through the system settings screen. Both paths then reach
            // startSetAudioAction with the request code and track index.
            case MENU_GROUP_RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        startSetAudioAction(REQUEST_SET_NORMAL_RINGTONE, itemId);
                    } else {
                        startWriteSettingsFlow(REQUEST_SET_NORMAL_RINGTONE, itemId);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        startSetAudioAction(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        startWriteSettingsFlow(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                return true;

            case MENU_GROUP_ALARM_SOUND:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        startSetAudioAction(REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        startWriteSettingsFlow(REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                return true;

            // This step only records the track; the fetch starts in onPrepareDialog when
            // showDialog prepares the progress dialog.
            case MENU_GROUP_INFOTRACK:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingTrack = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Share text for the chosen track comes from describeTrack, with the app-label text as
            // fallback when the track yields nothing. A missing item or playlist produces a toast
            // and no share intent.
            case MENU_GROUP_SHARE:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            String subject = describeTrack(item2);
                            if (subject.length() == 0) {
                                String appName = AppLabels.getLabel(this, accentColor);
                                String nowPlaying = getString(R.string.listening_to, appName);
                                subject += nowPlaying;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);

                        } else {
                            // Error occurred
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No audio playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // The play intent is wrapped in a PendingIntent that the cache download fires on
            // completion. It carries the track index, the playlist id, the manager's action
            // prefix, the title when non-empty, and a second PendingIntent wrapping the manager's
            // load intent for the saved JSON file. Each PendingIntent gets its own
            // RequestCodes.next() code, because intents differing only in extras would otherwise
            // resolve to the same token.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(itemId);
                    if (theItem != null &&
                            theItem.isDownloadable() &&
                            !theItem.type.isLiveStream()) {
                        // Intent that plays the track once the download finishes
                        int rc = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String title = theItem.title;
                        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", Audio279891_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TITLE", title);
                        }

                        // Playlist loader for the service
                        Intent loadIntent = Audio279891_PlaylistManager.createLoadIntent(this, "Audio279891_playlist.json");
                        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Start the cache download with completion intent
                        PendingIntent pi = PendingIntent.getService(this, rc, intent, 0);
                        // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY set and the completion PendingIntent goes to
                        // AudioCacheService. A null PendingIntent ends the action with an error
                        // toast.
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(theItem.uri, false, true, pi);

                            } else {
                                // Autoplay the cached item when download finishes
                                Intent dlIntent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", theItem.uri);
                                dlIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT", pi);
                                startService(dlIntent);
                            }

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // A plain download makes the same checks as download-and-play (downloadable, not a
            // live stream) but sends AUTOPLAY false and no completion intent.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(itemId);
                    if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(theItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", theItem.uri);
                        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;

            // Cancelling needs a bound cache service; no intent fallback is sent.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem theItem = playlist.getItem(itemId);
                    if (theItem != null) {
                        cacheService.cancelDownload(theItem.uri);
                    }
                }
                return true;

            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                // Play the chosen file (service)
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds; setResume(false) is applied before the action is sent.
            case MENU_GROUP_PAUSE:
                // Pause the current track if it is the selected track
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case MENU_GROUP_STOP:
                // Stop the player (service) if it is the current track
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Requires both a service and a playlist. The service rewinds only when the row is its
            // current track. In either branch, a bound cache service has that track's stored
            // progress set to 0. Rows are redrawn only when one of these happened.
            case MENU_GROUP_RESET_PROGRESS:
                // Rewind the track if it is the current one and reset the cache progress
                if (audioService != null && playlist != null) {
                    boolean doProgress = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        doProgress = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        doProgress = true;
                    }
                    if (doProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached copy through the bound cache service, or failing that through a
            // DELETE intent to AudioCacheService.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(itemId);
                    if (theItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(theItem.uri);
                        } else {
                            Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", theItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
            }
        }

        // An item id of -1 carries no track index, so it goes straight to the base handler.
        return super.onContextItemSelected(item);
    }

	/**
	 * These are managed dialogs: each is created once here and filled in onPrepareDialog every
	 * time showDialog runs. removeDialog is used instead of dismiss so the next showDialog builds
	 * a fresh instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			{
				// Show a progress spinner
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
	            // Cancelling the spinner stops the running fetch, forgets pendingTrack and removes
	            // the dialog; with no fetch task it is only dismissed.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel (DialogInterface dialog) {
						if (trackInfoFetchTask != null) {
							trackInfoFetchTask.cancel(true);
							trackInfoFetchTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
	                }
	            });
				return progressDialog;
			}

		case DIALOG_TRACK_INFO:
		    // The inflated view is kept in trackInfoView because onPrepareDialog fills its rows
		    // and onSaveInstanceState reads its scroll offset.
		    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo, so a later save no longer records
                    // an open dialog.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
		}

		return super.onCreateDialog(id);

	}

	/**
	 * For the progress dialog, this starts the metadata fetch for pendingTrack. For the info
	 * dialog, it copies the trackInfo fields into the rows.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			{
				// Track info
				final AudioItem track = pendingTrack;
				// The track is copied into a final local, so the callbacks keep it after
				// pendingTrack is cleared.
				if (track != null) {
					// A live stream gets HtmlFetchTask for its stats page unless its address is
					// the last one that failed. For that address the dialog opens at once with
					// ShoutcastInfo.empty(), showing only the title and description.
					if (track.type.isLiveStream()) {
						// Live stream
						if (hasNewHtml(track.uri)) {
				            pendingTrack = track;
				            HtmlFetchTask fetchTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
				                @Override
				                public void onShoutcastInfo(ShoutcastInfo metadata) {
				                    // A null result records the address as failed, so the next
				                    // request for it skips the fetch; showTrackInfo still runs to
				                    // replace the spinner.
				                    if (metadata == null) {
				                        lastBadHtml = track.uri;
				                    }
				                    showTrackInfo(track, metadata);
				                }

				                @Override
				                public void onError(String url, int code) {
				                }
				            });
				            trackInfoFetchTask = fetchTask;
				            fetchTask.execute(new String[]{track.uri});
						} else {
							showTrackInfo(track, ShoutcastInfo.empty());
						}

					} else {
						// Files are read for tags by one of two loaders sharing this listener. The
						// listener makes the same field updates either way, then swaps the spinner
						// for the info dialog.
						pendingTrack = track;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo metadata) {
								// The tags fill the artist, album and year rows; without tags they stay hidden.
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoFetchTask = null;
								trackInfoTitle = track.title;
								if (metadata != null) {
									trackInfoArtist = metadata.artist;
									trackInfoAlbum = metadata.album;
									trackInfoYear = metadata.year;
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = track.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								pendingTrack = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						// A bundled asset is opened through the asset manager, with the playlist
						// folder prefixed: folder audio and uri a.mp3 give audio/a.mp3.
						if (track.isAsset()) {
							// Asset file
							AssetMetadataLoader assetFetchTask = new AssetMetadataLoader(listener);
							trackInfoFetchTask = assetFetchTask;
							try {
								String filename = track.uri;

								// Prefix the audio folder
								String audioFolder = playlist.folder;
								if (audioFolder != null && !"".equals(audioFolder)) {
									filename = audioFolder + "/" + filename;
								}

								AssetFileDescriptor fd = getAssets().openFd(filename);
								assetFetchTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoFetchTask = null;
								pendingTrack = null;
								// showTrackInfo posts to uiHandler again, so the dialog change
								// happens only after onPrepareDialog has returned.
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(track, ShoutcastInfo.empty());
										}
									});
								}
							}

						} else {
							// Remote file
							LocalMetadataLoader fetchTask = new LocalMetadataLoader(listener);
							trackInfoFetchTask = fetchTask;
							fetchTask.execute(new String[]{track.uri});
						}
					}

				} else {
					// With no pending track, the spinner is removed on a later turn of the message
					// loop rather than inside this callback.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;

		// The title falls back to a no-title string. Artist, album, year, stream stats and
		// description each show their heading, divider line and text only when non-empty, and are
		// set GONE otherwise so values from an earlier dialog do not linger.
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				// Set up all elements
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View trackInfoDivider = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.VISIBLE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.GONE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				trackInfoDivider = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.VISIBLE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.GONE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				trackInfoDivider = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.VISIBLE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.GONE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				trackInfoDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.VISIBLE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.GONE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				trackInfoDivider = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.VISIBLE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position once the scroll view is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// trackInfoScrollY is 0 for a freshly fetched track and the saved offset
						// after recreation. The restore is tied to the description row, so a track
						// without a description stays at the top.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoDivider != null) trackInfoDivider.setVisibility(View.GONE);
					if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}

			break;
		}
	}

	/**
	 * OK and Cancel share one click listener, so callers tell them apart by the button constant,
	 * with BUTTON_NEGATIVE landing in their default branch. Dismissing by back reaches the cancel
	 * listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First gate of the set-sound flow. It remembers the request code and track index, explains
	 * the need, and on OK opens the system write-settings page for this package with
	 * REQUEST_WRITE_SETTINGS; onActivityResult continues from there. Declining or cancelling
	 * clears the pending pair.
	 */
	private void startWriteSettingsFlow(final int requestCode, final int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.pelverel.mp3suaraayamhutan"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
	}

	/**
	 * Second gate: WRITE_EXTERNAL_STORAGE. When it is missing, the permission request reuses the
	 * set-sound code so onRequestPermissionsResult knows the sound type. If a rationale is due, a
	 * confirm dialog comes first and its OK makes that request with pendingRequestCode. When the
	 * permission is already held, the sound is set now: notification sound on track 4 calls
	 * setAudioAsSound(4, TYPE_NOTIFICATION) and resets both pending fields to -1.
	 */
	private void startSetAudioAction(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show custom dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio279891.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission is already available, do action
            switch (requestCode) {
            case REQUEST_SET_NORMAL_RINGTONE:
                setAudioAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAudioAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAudioAsSound(requestType, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
	}
	
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	// Preferences
	private SharedPreferences getPrefs() {
	    // A named preferences file holding the shuffle and repeat modes. It is separate from the
	    // per-activity file that getPreferences returns and that savePlaybackState and
	    // refreshAdapter use.
	    SharedPreferences prefs = getSharedPreferences("com.pelverel.mp3suaraayamhutan.AudioActivity", MODE_PRIVATE);
	    return prefs;
	}

    /**
     * The stored name wins, defaulting to SEQUENTIAL. The playlist, then the service, then
     * SEQUENTIAL are consulted only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Check preferences and playlist
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE. The service's
     * playlist gets the same mode but is reshuffled only when there is no activity playlist or
     * hasSameOrder reports a different order. The choice is committed synchronously so the next
     * getShuffleMode reads it back, and the indicator is recoloured.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Apply mode to playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Remember
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Uses the same lookup order as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Check preferences and playlist
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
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
	 * Unlike shuffle, the service takes the mode through its own setRepeatMode and the activity's
	 * playlist through its field; nothing is reordered.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Apply mode to service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

        // Also apply change to current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

		updateRepeatIndicator(repeatMode);

		// Remember
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queueing a toast per tap;
	 * an empty message shows nothing.
	 */
	private void showToast(String message) {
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
	 * True when both objects exist and isSamePlaylist matches the service's playlist. Playback
	 * state is not checked, so a stopped service holding this playlist still counts.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Write-settings access is a runtime grant only from API 23 (M); earlier devices always pass.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE, the value for
	 * devices without a phone radio, disables the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || 
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * When the refresh item exists, the spinner replaces it now and no request stays pending.
	 * Otherwise progressShowing records the request, onCreateOptionsMenu applies it once the item
	 * exists, and onSaveInstanceState keeps the flag across recreation.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Restores the refresh icon when the item exists, and always clears any deferred spinner
     * request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressShowing = false;
    }

	/**
	 * Has two states. When the service is absent or holds another playlist, the controls reset to
	 * 0:00, the no-track title, disabled seeking and the play button. Otherwise, once the service
	 * is prepared, the bar's maximum is getDuration and its progress getCurrentPosition, with -1
	 * from either shown as 0:00. While playing, progressUpdater is scheduled after 1000 ms to keep
	 * the bar moving.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				// Update the RecyclerView
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// Set the track title field
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// The service's now-playing text is taken only when no title view is
						// cached, no title has been set, or the placeholder is showing;
						// playTrackAt clears titleView to force this.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the seek bar
			        int progress = audioService.getCurrentPosition();
			        String label = "0:00";
					if (progress != -1) {
						seekBar.setProgress(progress);
						label = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
					}
			        setCurrentTimeText(label);
			        duration = audioService.getDuration();
			        label = "0:00";
			        if (duration != -1) {
			        	label = TimeFormatter.format(duration);
			        }
					setTotalTimeText(label);
			        if (audioService.isPlaying()) {
					    seekBar.postDelayed(progressUpdater, 1000);
			        }
				} else {
					seekBar.setProgress(0);
				}

		        // Install seek bar listener
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            @Override
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		                // Only user drags seek, and only while the service plays this playlist.
		                // The time label follows the drag either way; programmatic setProgress
		                // calls from broadcasts are ignored here.
		                if (fromUser && audioService != null) {
		                    if (isPlayingCurrentPlaylist()) {
		                        audioService.seekTo(progress);
		                    }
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

		        // Update the play button state
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. A playing flag becomes false when the service
	 * holds another playlist, so this screen offers play for its own list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
    	if (playing) playing = isPlayingCurrentPlaylist();
    	if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null) {
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * statusText mirrors the shown title, so onSaveInstanceState can keep it and the receivers can
     * compare it with the no-track placeholder.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
    }

    private void setCurrentTimeText(String time) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(time);
    	}
    }

    private void setTotalTimeText(String time) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(time);
    	}
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it with darkTint. SHUFFLE keeps the current icon
     * and lights it with lightTint. The default branch gives any other constant the dimmed look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Set the indicators
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	int color = 0;
        	switch (shuffleMode) {
        	case SEQUENTIAL:
        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		color = darkTint;
        		break;
        	case SHUFFLE:
                color = lightTint;
                break;
        	default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
                return;
        	}
        	shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon lit, and ALL_TRACKS
     * the plain icon lit; the final filter call applies the chosen tint for the three named modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Set the indicators
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	int color = 0;
        	switch (repeatMode) {
        	case OFF:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		color = darkTint;
        		break;
        	case ONE_TRACK:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = lightTint;
                break;
        	case ALL_TRACKS:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = lightTint;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
                return;
        	}
        	repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	// Toolbar
	private int lightTint = ~(0x20<<24);
	/**
	 * Fallback tints used until applyThemeColors resolves colours from the toolbar theme;
	 * lightTint is for active controls and darkTint for inactive mode indicators.
	 */
	private int darkTint = ~(0x20<<24);

	/**
	 * Cached views. titleView and seekBar are cleared in onStop, and the time views are looked up
	 * lazily by their setters.
	 */
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	
	private View trackInfoView;

	/**
	 * Set only by onCreateOptionsMenu, and null when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
    /**
     * progressShowing is a deferred spinner request; needRefresh decides whether the refresh item
     * stays in the menu.
     */
    private boolean progressShowing;
    private boolean needRefresh;
    private String statusText;
	
	/**
	 * Created on first use by showToast and then reused.
	 */
	private Toast toast = null;
	
    /**
     * Stops the paused-state blinking and makes the time label visible again, since the blinker
     * may have stopped with it hidden. Nothing happens until the time view has been looked up.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	// Audio service stuff
	private boolean serviceBound = false;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected; onStop clears both
	 * flags together.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy.
	 */
	private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's instance and
     * PlaylistManagerReceiver for the manager's result, so code must not hold on to an old
     * reference.
     */
    private Playlist playlist;

	/**
	 * On connection the service is taken from the binder, the controls are refreshed, and the
	 * title blinks if the service is paused on this playlist. An empty service then receives the
	 * activity's playlist. A service already holding the same playlist has its instance adopted,
	 * with its cursor and state, and the adapter is pointed at it. Finally any pending autoplay is
	 * tried and the mode indicators are redrawn.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
		    public final void onServiceConnected(ComponentName className, IBinder service) {
		        ServiceBinder binder = (ServiceBinder)service;
		        audioService = (AudioService)binder.serviceRef.get();
		        serviceBound = true;

		        // Update the GUI state
		        refreshPlaybackUi();
		        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		            if (titleBlinker != null) {
		                titleBlinker.start();
		            }
		        }

		        if (playlist != null && audioService != null) {
		            Playlist servicePlaylist = audioService.getPlaylist();
		            if (servicePlaylist == null || servicePlaylist.size() == 0) {
		                // Service has no playlist yet, so give it the activity's playlist
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 0;
		                audioService.setResume(false);
		            } else {
		                // Use service's playlist if it is the same playlist
		                if (playlist.isSamePlaylist(servicePlaylist)) {
		                    playlist = servicePlaylist;
		                    audioService.playerType = 0;
		                    audioService.setResume(false);
		                    // Update the adapter
		                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		                    if (adapter != null) {
		                        adapter.setPlaylist(playlist);
		                    }
		                }
		            }

		            // Auto-play if requested. As in refreshAdapter, it starts only when the service
		            // is stopped, or paused on a different playlist.
		            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
		                    && !playlist.isSamePlaylist(audioService.getPlaylist()));
		            // autoPlayTrack takes precedence over autoPlayPending, and both are cleared
		            // after one attempt whether or not playback started.
		            if (autoPlayTrack >= 0) {
		                if (canAutoPlay) {
		                    playTrackAt(autoPlayTrack);
		                }
		                autoPlayTrack = -1;
		                autoPlayPending = false;
		            } else if (autoPlayPending) {
		                // No specific auto-play track, so play the first track
		                if (canAutoPlay) {
		                    playTrackAt(0);
		                }
		                autoPlayPending = false;
		            }
		        }

		        // Reset the UI state
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
		    }

		    @Override
		    public final void onServiceDisconnected(ComponentName arg0) {
		        // Only the bound flag changes; audioService keeps its last reference.
		        serviceBound = false;
		    }

	    };

    // Other activity stuff
    protected LinearLayoutManager layoutManager;
    private boolean wasPaused;
    /**
     * True when the track resources describe a list the manager must expand; it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh, non-notification launch and cleared after the first autoplay attempt.
     */
    private boolean autoPlayPending;

    // Autoplay
	private int autoPlayTrack = -1;

    /**
     * Moves the playlist cursor first, then plays only if the adapter has an item at that index
     * and a service is available. The service is given this playlist, and the play intent carries
     * the index. If the service is not yet bound, the same intent is used to bind, and the UI
     * refresh waits for onServiceConnected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem handlerItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (handlerItem != null && audioService != null) {
            // Set up the service properly
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the next refreshPlaybackUi to take the new now-playing text.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Utilities
    private String describeTrack(AudioItem audioItem) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, appends a
        // shareable address, and formats the result with listening_to. For example, title T with
        // no album, artist A and year Y gives T (A, Y), and year Y alone gives T (Y). Without a
        // title only the address is used. When nothing is left the result is the empty string,
        // which callers treat as the cue for their own fallback.
        String buf = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Construct detailed description
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                buf = title;
                if (audioItem.hasShareableUri()) {
                    if (buf.length() > 0) buf += " ";
                    buf += audioItem.uri;
                }
            } else {
                // Just use the URI
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    buf = audioItem.uri;
                }
            }
        }
        return buf.length() == 0 ? "" : getString(R.string.listening_to, buf);
    }

    /**
     * Contents of the track-info dialog. They are filled by the fetch listener or showTrackInfo,
     * read by onPrepareDialog, and saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is non-null only between the menu choice and the
     * result, which is how a restored activity detects an interrupted fetch.
     */
    AudioItem pendingTrack;
	
    /**
     * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * The running info fetch. It is cancelled by the spinner's cancel handler and in onDestroy,
	 * and cleared when a result or failure arrives.
	 */
	AsyncLoader trackInfoFetchTask;
	
	/**
	 * Written from the fetch listener, hence volatile; holds the last stream address whose stats
	 * fetch returned null.
	 */
	volatile String lastBadHtml;

    /**
     * False for null and for the last failed address.
     */
    private boolean hasNewHtml(String url) {
    	return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the cache
     * path the service gives for that name.
     */
    private boolean isCachedFileOnDevice(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * Publishes the playlist through the manager's static holder before sending SAVE with the JSON
     * file name. The receivers read the same holder after a load or expansion.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.action.SAVE", null, this,
                Audio279891_PlaylistManager.class);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279891_playlist.json");
        Audio279891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);	
    }

    /**
     * Writes to the per-activity preferences, not getPrefs: the first fully visible row (0 when
     * that is NO_POSITION), plus the playlist's playback state name and current index.
     * refreshAdapter reads listIndex back to scroll. Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        // Save list position
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Save the playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int playIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

	/**
	 * Asks the manager to load the saved JSON file no older than the given milliseconds;
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.action.LOAD", null, this,
                Audio279891_PlaylistManager.class);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279891_playlist.json");
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);	
	}

	/**
	 * Creates the adapter on first use, possibly with a null playlist, and afterwards only swaps
	 * its playlist. It then scrolls to the saved row and, with a connected service, tries autoplay
	 * once. Playback starts only when the service is stopped, or paused on another playlist. For
	 * example, a service paused on this same playlist is left alone, but both autoplay flags are
	 * still cleared.
	 */
	private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // Set the adapter with the new playlist (can be null)
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio279891));
        } else {
            // Update the existing playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Go to position in playlist
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play if requested
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

	/**
	 * Seeds the manager's holder with a playlist built from an expander that has path, folder
	 * mode, modes and owner set but no resource arrays. It then sends EXPAND with the four
	 * resource array ids, the file to save to and SAVE_AFTER_EXPANDING. The spinner stays up until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio279891_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio279891/playlist_765276_495624_279891";
        pe.folderMode = Playlist.FolderMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio279891_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279891_track_files);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279891_track_titles);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279891_track_descriptions);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279891_track_types);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279891_playlist.json");
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so the matches check compares the
        // service's list with the new playlist itself. When they differ but isSamePlaylist holds,
        // the service's current track is located in the new list. Its index is kept if the item
        // there is still the service's current item; otherwise the item is searched by identity,
        // then by address. For example, if index 3 no longer holds the playing item and it is
        // found at 5, the new cursor becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Restore the playlist status
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist receives the new one directly; otherwise the service's
            // playback state was copied into the new list first.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

	// Recycler results
	protected RecyclerView recyclerView;

    // Handler for UI tasks
    private final Handler uiHandler = new Handler();

    // Cache service
    private boolean cacheBound;
    /**
     * Set from cacheConnection; most cache actions fall back to intents to AudioCacheService while
     * it is null.
     */
    private AudioCacheService cacheService;

    /**
     * On connection the shared audio_cache.dat store is selected before this activity's own cache
     * file is merged, in that order. Disconnection clears only the bound flag and
     * pendingCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		    @Override
		    public final void onServiceConnected(ComponentName className, IBinder service) {
		        ServiceBinder binder = (ServiceBinder)service;
		        cacheService = (AudioCacheService)binder.serviceRef.get();
		        cacheBound = true;

		        // Start using the cache
		        cacheService.switchCache("audio_cache.dat");
				cacheService.mergeCache("Audio279891_cache.dat");
		    }

		    @Override
		    public final void onServiceDisconnected(ComponentName arg0) {
		        cacheBound = false;
		        pendingCacheTask = null;
		    }

	    };

    /**
     * Each tick flips the current-time label between visible and invisible. The blinker is started
     * when playback pauses on this playlist and stopped by resetTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

	/**
	 * Feature switches read when building the context menu and checked again by the handlers, so a
	 * disabled entry does nothing even if selected.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	
	/**
	 * Group ids for context-menu entries. onContextItemSelected switches on them, so they must be
	 * unique. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFOTRACK = 6;

	/**
	 * Cache and playback groups that onContextItemSelected handles by track index.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE = 19;

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and a phone radio when a ringtone is requested. Each failure ends in a toast.
     * On success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAudioAsSound(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// Copy the chosen file and set it as the sound
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);

						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						String typeName = getSoundTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}		
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts. Any other value throws,
	 * and every caller here passes one of the three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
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
			throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	// Broadcast receivers
	private LocalBroadcastManager broadcastManager;
    /**
     * Receiver fields are non-null only between onStart and onStop; broadcastManager delivers
     * in-process broadcasts and is created in onCreate.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private TrackCacheTask trackCacheTask;
    private CacheManager pendingCacheTask;

    /**
     * Lower-cases "Audio" and appends "_event", giving audio_event.
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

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
     * Turns the manager's results into playlist swaps, service syncs and UI refreshes;
     * PLAYLIST_NOT_LOADED falls back to a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playingOrPausedSameAsActivity is decided before the playlist is replaced, so it
            // compares the service's list with the previous one, and it stays true when the
            // service has no playlist. The loaded list takes the stored modes and is synced into
            // the service, shown and saved back. When the flag holds, it is installed in the
            // service again before the controls and blinking are refreshed.
            if ("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service when it already plays this playlist
                boolean playingOrPausedSameAsActivity = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingOrPausedSameAsActivity = false;
                }

                // Restore previous repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio279891_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Finish the RecyclerView
                    refreshAdapter();

                    // Set up the button states
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist
                    savePlaylist();

                    if (playingOrPausedSameAsActivity) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Set up the controls below playlist
                    refreshPlaybackUi();

                    // Control blinking
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build a new playlist
                expandPlaylist();

            } else if ("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expansion result is handled like a load but not saved here, since
                // expandPlaylist asked the manager to save after expanding; the spinner is hidden
                // even when no playlist came back.
                boolean playingOrPausedSameAsActivity = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingOrPausedSameAsActivity = false;
                }

                // Restore the previous repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reload the playlist
                Playlist expanded = Audio279891_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Finish the RecyclerView
                    refreshAdapter();

                    // Set up the button states
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingOrPausedSameAsActivity) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Hide the progress
                hideRefreshProgress();

            } else if ("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has a
                // visible effect, hiding the spinner that expandPlaylist showed.
                String statusCode = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored while the service is not on this activity's playlist, so another
     * screen's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.STATE");
				intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
				// The STATE extra is a PlaybackState constant name, matched by valueOf.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
				switch (playerState) {
				// Stopped rewinds the bar and time label and blanks the title, unless the title
				// already shows the placeholder.
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);

					// Seek back to zero
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Paused shows play and starts the time label blinking. Playing refreshes
				// everything, which also restarts progressUpdater, and stops the blinking.
				// Preparing shows pause early and takes the new now-playing text.
				case Paused:
					updatePlayPauseButtons(false);
			    	// Blink the time
			        if (titleBlinker != null) {
			            titleBlinker.start();
			        }
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;

				case Preparing:
					// Update the track title
					if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}

		        // Update the RecyclerView
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change so their per-row state follows the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED".equals(action)) {
				// Change the time text
				if (seekBar != null) {
					// The position extra feeds the bar and time label directly; with no cached
					// seek bar the update is dropped.
					int progress = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}

			} else if ("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Show now-playing text in the title
				String text = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. While the service is stopped, a real title is
				// blanked unless the placeholder is currently shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
			        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
			        	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			        		text = "";
			        	}
			        }
				}
				setTrackTitle(text);

			} else if ("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pelverel.mp3suaraayamhutan.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a missing message leaves it
				// unchanged.
				String text = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");
				if (text != null) {
					// Show in the title
					setTrackTitle(text);
				}
			}
		}
    }

    /**
     * Reconciles each tracked cache record with the files on disk and the service's playback, off
     * the main thread, and returns whether any record changed. It reads everything through its
     * activity field, which must point at the owning activity before execute. A file counts as
     * present only when networkAvailable is true and isCachedFileOnDevice finds it.
     */
    final class TrackCacheTask extends AsyncTask {
        Audio279891 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean networkAvailable = NetworkState.isAvailable();
                boolean allowDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // nowPlaying is AudioItem.empty() when the service is on another playlist, so
                    // no track matches it.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            boolean nowIsCurrent = audio.isSameAs(nowPlaying);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record flagged downloaded with no file found loses the flag. A
                                // record in DOWNLOADED state without the flag gains it when the
                                // file exists; otherwise its state resets to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(networkAvailable && activity.isCachedFileOnDevice(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // A queued record then restarts its download when isConnected
                                // allows it. A PLAYING or STREAMING record that is not the
                                // service's current track becomes STOPPED.
                                CacheItem.CacheState ds = cacheItem.state;
                                if (allowDownload && ds == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        activity.cacheService.download(audio.uri);
                                    }
                                } else if ((ds == CacheItem.CacheState.PLAYING || ds == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !nowIsCurrent)) {
                                    // Stale when not currently playing
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Show the correct status if track matches current track
                            if (isCurrent && nowIsCurrent) {
                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service
                    int n = activity.playlist.size();
                    // Without a service, only the downloaded flag is reconciled; continue skips
                    // records that already agree with the disk so they do not count as changed.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (networkAvailable && activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Unboxes the Boolean from doInBackground; a cancelled task redraws nothing.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Update the RecyclerView
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }

    private boolean blinkState = false;

    /**
     * Reposts itself every 1000 ms while the service plays, and ends when playback stops or when
     * onStop nulls seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
        	if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/**
	 * Clears the fetch state at once, then swaps the spinner for the info dialog on the UI
	 * handler. With real stream info, the title gets the current song after two line separators,
	 * and the stats become five lines: online status, current and unique listeners, peak, maximum
	 * and bitrate. Otherwise only the track title and description remain. Artist, album and year
	 * are always cleared.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo trackInfo) {
		trackInfoFetchTask = null;
		pendingTrack = null;

    	if (uiHandler != null) {
    		uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                	String shoutcastTitle;
			    	String shoutcastStatus;

			    	// Dismiss progress
					removeDialog(DIALOG_GETTING_TRACK_INFO);
			    	String lineSeparator = System.getProperty("line.separator");
			    	// The comparison with ShoutcastInfo.empty() is by reference, not by content.
			    	if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
			    		// Detailed metadata for streams
			    		if (trackInfo.getSongTitle().length() > 0) {
			        		shoutcastTitle = track.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			    		} else {
			        		shoutcastTitle = track.title;
			    		}
			    		shoutcastStatus = getString(trackInfo.status != 0 ?
			    				R.string.metadata_status_online : R.string.metadata_status_offline);
			    		shoutcastStatus += lineSeparator;
			    		shoutcastStatus += getString(R.string.metadata_current_listeners,
			    				trackInfo.currentListeners, trackInfo.uniqueListeners);
			    		shoutcastStatus += lineSeparator;
			    		shoutcastStatus += getString(R.string.metadata_peak_listeners,
			    				trackInfo.peakListeners);
			    		shoutcastStatus += lineSeparator;
			    		shoutcastStatus += getString(R.string.metadata_max_listeners,
			    				trackInfo.maxListeners);
			    		shoutcastStatus += lineSeparator;
			    		shoutcastStatus += getString(R.string.metadata_bitrate,
			    				trackInfo.bitrate);
			    	} else {
			    		shoutcastTitle = track.title;
			    		shoutcastStatus = "";
			    	}

			    	trackInfoTitle = shoutcastTitle;
			    	trackInfoShoutcast = shoutcastStatus;
			    	trackInfoArtist = "";
			    	trackInfoAlbum = "";
			    	trackInfoYear = "";
			    	trackInfoDescription = track.description;
			    	trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

		    		hasNewHtml(track.uri);
                }
			});
        }
	}

	/**
	 * Restoration happens in onCreate from the same bundle; this override only defers to the base
	 * class.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled in onStartCommand as soon as they arrive. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * read the last status from any context. Loading reads a file through PlaylistLoader, checks its
 * age and stores the result in the static currentPlaylist. Expanding builds a new playlist from
 * currentPlaylist plus four string-array resources and can then save it. Results go out as local
 * broadcasts carrying the file name, playlist id or status name.
 */
package com.pelverel.mp3suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that handles loading and expanding of playlists as well as saving them.
 */

public class Audio279892_PlaylistManager extends IntentService {
	/**
	 * Passed to the IntentService constructor, which uses it to name the worker thread.
	 */
	private static final String CLAZZ = Audio279892_PlaylistManager.class.getSimpleName();
	/**
	 * Preferences file that holds the last status under KEY_STATUS; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFERENCES_NAME =
			"com.pelverel.mp3suaraayamhutan.Audio279892.PlaylistManager";
	/**
	 * Extra keys use this shorter prefix, without the class segment that getNamePrefix adds, so
	 * senders must use the constants below rather than building keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.pelverel.mp3suaraayamhutan.PlaylistManager.";
	public static String getNamePrefix() {
		return "com.pelverel.mp3suaraayamhutan.Audio279892.PlaylistManager.";
	}
	private static final String KEY_STATUS = "STATUS";
	// Available actions
	public static final String ACTION_LOAD = getNamePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getNamePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getNamePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getNamePrefix() + "action.CANCEL";
	// Extras carried by the intents and broadcasts, such as the file name,
	// the maximum cache age and the resource ids used for expanding.
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
			"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
			"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";
	// Broadcasts this service can send.
	private static final String PLAYLIST_LOADED = getNamePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED = getNamePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = getNamePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = getNamePrefix() + "broadcast." +
			"PLAYLIST_NOT_LOADED";
	private static final String ERROR = getNamePrefix() + "broadcast.ERROR";
	/**
	 * Set in onCreate; every broadcast relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread, while onDestroy and
	 * broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance: load and expand replace it, expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile so that onStartCommand and onDestroy can cancel the loader or expander the worker
	 * is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request in onStartCommand, and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;

	public Audio279892_PlaylistManager() {
		super(CLAZZ);
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(Audio279892_PlaylistManager.ACTION_LOAD, null, context,
				Audio279892_PlaylistManager.class);
		loadIntent.putExtra(Audio279892_PlaylistManager.EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Load playlist from storage or cache.
	 * @return the loaded playlist, or null if none is available or an error occurred
	 */
	private Playlist loadPlaylist(String fileName, long playlistMaxCacheAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the age is measured from when the request
				// started.
				long currentTime = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				// A cancelled or failed open returns null. A failed one sets ERROR_LOADING; a
				// cancelled one leaves the status as the caller set it.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Only load the playlist if its age is less than
					// maximum allowed.
					long playlistAge = currentTime - playlistLoader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 90000000 ms in the past,
					// the age exceeds the limit, so the status becomes STALE and null is returned;
					// a negative age, meaning a timestamp in the future, is also stale.
					if (playlistMaxCacheAge > 0) {
						if (playlistAge < 0 || playlistAge > playlistMaxCacheAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// The status becomes FRESH and AudioService is told before onHandleIntent
					// broadcasts the result.
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// File was not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first;
				// any other I/O failure lands here as ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null covers the cancelled, failed, stale, not-found and I/O-error cases; the status set
		// above tells them apart.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not an enum name, but setStatus only ever writes name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlistValue) {
		currentPlaylist = playlistValue;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING, without
	 * creating a loader. Otherwise the playlist is wrapped in a new loader, and SAVED plus a
	 * PLAYLIST_SAVED broadcast follow a successful write.
	 */
	private void savePlaylist(Playlist playlistValue, String fileName) {
		if (playlistValue == null || (fileName == null || fileName.equals(""))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlistValue);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent newIntent = new Intent();
				newIntent.setAction(Audio279892_PlaylistManager.PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(Audio279892_PlaylistManager.EXTRA_FILENAME,
					fileName);
				broadcastManager.sendBroadcast(newIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so once this returns, the static readers already see the new
	 * status.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, statusValue.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Takes the status from the field, so callers must call setStatus before this; the file name
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			newIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value, which stays until the next setStatus, so it can still show a
	 * status after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while the status is SAVING, because savePlaylist also runs through
	 * playlistLoader.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading of playlist.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isPending() ||
				playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel expanding of playlist.
		if (playlistExpander != null &&
				(playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name is checked, so isBusy is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long playlistMaxCacheAge = intent.getLongExtra(
					Audio279892_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// Load the playlist.
				if (fileName == null || fileName.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(fileName,
					playlistMaxCacheAge);
					// A cancellation replaces whatever status loadPlaylist set with
					// CANCELLED_LOADING.
					boolean cancelOrBusy = (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null &&
						playlistExpander.isCancelled()));
					if (cancelOrBusy) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							newIntent.putExtra(EXTRA_FILENAME, fileName);
							newIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// The status extra says why loading failed, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent newIntent = new Intent();
						newIntent.setAction(PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources res = null;
				Playlist expandedPlaylist = null;
				// Expansion always starts from the current playlist; with none loaded, the outer
				// else reports ERROR_EXPANDING without an id.
				Playlist playlistToExpand = currentPlaylist;
				String currentPlaylistId = null;
				if (playlistToExpand != null) {
					currentPlaylistId = playlistToExpand.id;
					// All four ids must be supplied: a missing one reads as 0, and getStringArray
					// then throws Resources.NotFoundException, which this method does not catch.
					int filesResId = intent.getIntExtra(
						Audio279892_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
						Audio279892_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
						Audio279892_PlaylistManager.
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
						Audio279892_PlaylistManager.
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(
							Audio279892_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes this check, because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) &&
							intent.getBooleanExtra(
							Audio279892_PlaylistManager.
							EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived earlier stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null &&
								(res = getResources()) != null) {
							playlistExpander =
									new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles =
									res.getStringArray(titlesResId);
								String[] descriptions =
									res.getStringArray(descriptionsResId);
								String[] trackTypes =
									res.getStringArray(trackTypesResId);
								// The expander is built from only the id and name, so the
								// remaining metadata is copied over here.
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.info = playlistToExpand.info;
								playlistExpander.annotation = playlistToExpand.annotation;
								playlistExpander.image = playlistToExpand.image;
								expandedPlaylist = playlistExpander.expand(
										files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						// Order: status EXPANDED, then AudioService is notified, currentPlaylist
						// is replaced and the result broadcast, and only then the optional save,
						// which moves the status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(
								Audio279892_PlaylistManager.EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for bad input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
					Audio279892_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs for every start request before the intent is queued, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy. The cancel intent is still handed to super, so
	 * it is also queued and reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// The state field is written directly, while the expander is cancelled through
					// its cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// All done, so stop the service.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

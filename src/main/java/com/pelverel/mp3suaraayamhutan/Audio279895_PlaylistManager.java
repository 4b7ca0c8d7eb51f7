/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * status field and in private shared preferences, so other components can poll it through
 * readStatus and the is* helpers without binding to the service. A successful load or expansion
 * stores its result as the static current playlist, which later expand and save intents work on,
 * so a load must come first. Cancel intents are caught in onStartCommand, outside the work queue,
 * and set flags that the running work checks.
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

public class Audio279895_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PREFIX = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.pelverel.mp3suaraayamhutan.Audio279895.PlaylistManager";
	
	private static final String STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name, so it must be set before any broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on every load and save, and read on the main thread by onStartCommand and onDestroy
	 * to cancel running work; during a save it wraps the playlist being written.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Created anew for each expansion; calling cancel() on it is what makes the expand branch
	 * report CANCELLED_EXPANDING.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel intent and cleared nowhere, so once set it also affects any later
	 * intent this instance handles.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio279895_PlaylistManager() {
		super("Audio279895_PlaylistManager");
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept a stored playlist however old it is; without
	 * the extra, the load branch falls back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio279895_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; setStatus writes values with name(), so
	 * valueOf maps them back, while any other stored string would make it throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of the getter;
	 * only a successful load or expansion replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Expansion counts as loading, so callers waiting for a playlist also wait while one is being
	 * expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, playlistLoader holds the saver, so it is left alone to let the write finish; a
	 * pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// An empty or absent filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Any of the three cancellation signals discards the result, even a fully
					// loaded playlist, and reports CANCELLED_LOADING instead.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastAndStorePlaylistLoaded(filename, playlist);
						} else {
							// loadPlaylist leaves the reason for a null playlist in status (for
							// example NOT_FOUND or STALE), and its name travels in this broadcast
							// so receivers can tell the cases apart.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) {
					// Captured before expansion so error broadcasts can name the playlist even
					// when expansion returns nothing.
					String playlistId = playlist.id;

					Playlist expandedPlaylist = doExpandAndBroadcast(intent, playlist);
					
					// Cancellation is checked before the result, so a cancelled expander is
					// reported as cancelled even if it built a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Order matters here: AudioService is told first, then the expanded
						// playlist becomes current and is broadcast, and only then is it saved, so
						// a save failure does not undo the expansion.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						broadcastAndStorePlaylistExpanded(expandedPlaylist);

						String filename = intent.getStringExtra(EXTRA_FILENAME);
						
						// A missing filename extra is null, which passes the empty check; with the
						// save flag set, savePlaylist then ends in ERROR_SAVING and an error
						// broadcast.
						if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A save with no current playlist or no filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path; if the loader is cancelled after opening, it
	 * returns null and leaves status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before open, so time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				if (!playlistLoader.isCancelled()) {
					// A failure reported without an exception sets ERROR_LOADING and returns null.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						// Worked example: with the one-day default of 86400000 ms, a timestamp two
						// hours old gives age 7200000 and is FRESH, one 25 hours old gives
						// 90000000 and is STALE, and one later than now gives a negative age, also
						// STALE.
						long age = now - playlistLoader.timestamp;
						
						// A non-positive maximum age accepts a playlist of any age.
						if (maxAgeMilliSecs <= 0 || (age > -1 && age >= 0 && age <= maxAgeMilliSecs)) {
							result = playlistLoader.readPlaylist(this);
							
							setStatus(PlaylistStatus.FRESH);
							
							// AudioService hears of the playlist here, before the caller checks
							// for cancellation.
							AudioService.onPlaylistLoaded(result);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other read failures, which are logged and set
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads four string-array resource ids from the intent; the caller must supply all of them,
	 * since the default 0 names no resource. The expander builds a new playlist from the four
	 * arrays, and only the early cancel path broadcasts anything.
	 */
	private Playlist doExpandAndBroadcast(Intent intent, Playlist playlist) {
		Playlist result = null;
		
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		} else if (playlist != null) {
			Resources resources = getResources();
			
			if (resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name); 
				
				if (playlistExpander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descrResId);
					String[] tracktypes = resources.getStringArray(tracktypesResId);
					
					// Copied before expand so the built playlist carries the source playlist's
					// metadata along with its id and name.
					playlistExpander.description = playlist.description;
					playlistExpander.info = playlist.info;
					playlistExpander.annotation = playlist.annotation;
					playlistExpander.image = playlist.image;
					
					result = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Writes through a loader wrapping the playlist, which becomes playlistLoader so onDestroy
	 * spares it while status is SAVING; success sets SAVED and broadcasts the filename, and an
	 * IOException sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast playlist saved.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastAndStorePlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Stored before sending so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			setCurrentPlaylist(playlist);

			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastAndStorePlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Same order as for a load: the expanded playlist is current before receivers hear of
			// it.
			setCurrentPlaylist(playlist);

			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Sends the current status name, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns; the field copy feeds broadcasts and onDestroy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Cancel is handled here so it reaches work already running in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				// Read by the load and expand branches on the worker thread; the loader's state is
				// also set to CANCELLED and the expander cancelled, which the worker's isCancelled
				// checks look for.
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Stops the service, which runs onDestroy; the cancel intent still goes on to
				// super and reaches onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

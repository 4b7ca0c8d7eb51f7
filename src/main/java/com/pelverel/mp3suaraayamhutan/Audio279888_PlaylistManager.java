/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, so the static readStatus, isLoading,
 * isExpanding and isSaving helpers can check progress from any component with a context. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND uses as its base and
 * SAVE writes out. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * marks the shared volatile loader and expander as cancelled; the worker checks those flags after
 * loading and after expanding.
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

public class Audio279888_PlaylistManager extends IntentService {
	/**
	 * Set by the worker when a load or save starts and read by onStartCommand and onDestroy on the
	 * main thread, hence volatile; savePlaylist replaces it with a loader that saves.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared, so once set every later LOAD or EXPAND handled by
	 * this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; replaced after each successful load or
	 * expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_PREFIX = "com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.";

	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	public Audio279888_PlaylistManager() {
		super("Audio279888_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.action.LOAD", null, context, Audio279888_PlaylistManager.class);
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	/**
	 * Returns the playlist only when the header opened, the load was not cancelled and the file is
	 * fresh enough; every other path returns null with status set to NOT_FOUND, STALE or
	 * ERROR_LOADING, or left at LOADING on cancel so the caller can report it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMills) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the age is measured from when this request
				// started being handled.
				long receivedDate = System.currentTimeMillis();
				loader.open(this, filename);

				// A failed header sets ERROR_LOADING. For a cancel the caller picks the broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// a max age of zero or less disables the staleness check
				long age = receivedDate - loader.timestamp;
				// Example with the default of 86400000 ms: a timestamp 90000000 ms before
				// receivedDate gives an age of 90000000, which is over the limit, so STALE; a
				// timestamp in the future gives a negative age and is STALE as well.
				if (maxAgeMills > 0L && (age < 0L || age > maxAgeMills)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
					
				// The playlist body is read only after the header checks pass, and AudioService is
				// told of it before the caller broadcasts PLAYLIST_LOADED.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	
	/**
	 * Reads the status persisted by setStatus; a missing key gives UNKNOWN, and a stored name
	 * matching no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * ERROR broadcast; on success the status becomes SAVED and PLAYLIST_SAVED is sent with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist != null) && (filename != null) && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;	// Success
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preferences in step; commit writes synchronously, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Sends the ERROR broadcast with the current status, so callers set the specific status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	static Playlist getCurrentPlaylist()	{
		return currentPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast path depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override public void onDestroy() {
		// A loader is left alone while a save is in progress, so only a pending or running load
		// gets marked cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {	// loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// cancel
			}
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {	// expanding
			expander.cancel();	// cancel
		}
		super.onDestroy();
	}	
	
	/**
	 * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME");
				// Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
				long maxAgeMills = intent.getLongExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMills);

					// A cancel takes priority over a result: even a playlist that did load is
					// dropped if any cancel flag is set by now.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;

					} else if (playlist != null) {
						intent = new Intent();
						intent.setAction("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load.
						currentPlaylist = playlist;					
						intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
						intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent);
					}
					else {
						// PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as
						// NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell these cases
						// apart.
						intent = new Intent();
						intent.setAction("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);	// filename missing
					broadcastError(filename, null);
				}				

			} else if ("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				final Playlist existing = currentPlaylist;
				final String id = existing !=  null ? existing.id : null;
				
				if (existing != null) {
					// All four resource ids must be supplied; a missing extra leaves 0, which
					// getStringArray does not accept.
					final int filesId = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existing.id);
						return;
						
					} else if (existing != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the existing id and name and copies its
							// description, info, annotation and image, so only the tracks come
							// from the resource arrays.
							expander = new Playlist.PlaylistExpander(existing.id, existing.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.description = existing.description;
								expander.info = existing.info;
								expander.annotation = existing.annotation;
								expander.image = existing.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The expander can be cancelled from onStartCommand while expand runs; a
					// cancel it reports discards any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
						
					} else if (playlist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent; the optional save follows the broadcast and
						// reports its own result.
						AudioService.onPlaylistExpanded(playlist);
						
						intent = new Intent();
						intent.setAction("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;					
						intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent);
						
						if (save) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
			
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);	// existing null
					broadcastError(null, null);
				}
				

			} else if ("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and turns a null currentPlaylist or filename into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME"));

			} else if ("com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker instead of waiting behind it.
		if (intent != null && "com.pelverel.mp3suaraayamhutan.Audio279888.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the service to stop; onDestroy then repeats the cancel on any loader
			// or expander that is still active.
			stopSelf();
		}
		// The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}	
}

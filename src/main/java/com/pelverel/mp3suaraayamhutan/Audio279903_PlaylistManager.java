/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Callers build a LOAD intent with createLoadIntent
 * or send EXPAND, SAVE or CANCEL actions. LOAD reads a file through a PlaylistLoader; EXPAND
 * builds a fuller playlist from four string-array resources with a PlaylistExpander; SAVE writes
 * the current playlist out. The static currentPlaylist is shared state: LOAD and EXPAND replace it
 * on success, and EXPAND and SAVE read it, so it must be set, by a load or setCurrentPlaylist,
 * before they can do work. Each step also writes a PlaylistStatus to private shared preferences,
 * which the static helpers read from any context.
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

public class Audio279903_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError puts its name in
	 * every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and package code can read it without
	 * binding.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
	 * worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix, e.g. prefix +
	 * "broadcast.PLAYLIST_LOADED", so receivers must filter on the same full string.
	 */
	public static String getActionPrefix() {
		return "com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the STATUS key has never been written, for example before any job has
	 * run.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = getStatus(context);
		boolean result = (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus st = getStatus(context);
		return (st == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = getStatus(context);
		boolean result = (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
		return result;
	}
	
	/**
	 * The intent targets this service explicitly, so it runs through onHandleIntent once started.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = null;
		
		result = new Intent(getActionPrefix() + "action.LOAD", null, context,
			Audio279903_PlaylistManager.class);
			
		result.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", fileName);
		// a max age of 0 accepts a saved playlist of any age
		result.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Receivers tell failures apart by the STATUS extra; the file name and playlist id are added
	 * only when known.
	 */
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", fileName);
		}
		if(id != null) {
			intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", value.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * saveFailed starts true, so a null playlist or a null or empty file name goes straight to
	 * ERROR_SAVING; only the try path clears it, and an IOException sets it again. The saving
	 * loader replaces the loader field, which onDestroy skips while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saveFailed = true;
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			saveFailed = false;
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(Audio279903_PlaylistManager.this,
						fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", fileName);
					
					broadcastManager.sendBroadcast(intent);
				}
				catch(IOException e) {
					e.printStackTrace();
					saveFailed = true;
				}
			}
		}
		
		if(saveFailed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Returns a playlist only when the file opened, was not cancelled or failed, and is fresh
	 * enough; otherwise null, with the status giving the reason. With maxAge 86400000 and a file
	 * saved two days ago, dif is 172800000, so the status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long before = System.currentTimeMillis();
				loader.open(Audio279903_PlaylistManager.this,
					filename);
				// A cancelled loader leaves the status at LOADING and returns null; onHandleIntent
				// then reports the cancel.
				if((!loader.isCancelled()) && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					
					long dif = before - lastModified;
					// A negative dif means the timestamp is later than now, which is also treated
					// as stale.
					if(maxAge > 0 && (dif < 0 || dif > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.readPlaylist(Audio279903_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	public Audio279903_PlaylistManager() {
		super("Audio279903_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels only work that has not finished, and leaves a loader alone while saving so the write
	 * is not cut short.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the null test because loadPlaylist also returns null after a
					// cancel, which would otherwise be reported as not loaded.
					if(cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, so a failed load
						// keeps the previous playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistID = playlist.id;
					
					// All four ids must be supplied; getStringArray throws
					// Resources.NotFoundException for an id of 0.
					int filesID = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesID = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsID = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesID = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String fileName = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME");
					// An empty file name turns the save off; a missing one still sets saveAfter,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(fileName) &&
						intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	
					Playlist expanded = null;
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						Resources resources = getResources();
					
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
							if(expander != null) {
									String[] filesList = resources.getStringArray(filesID);
									String[] titlesList = resources.getStringArray(titlesID);
									String[] descriptionsList = resources.getStringArray(descriptionsID);
									String[] trackTypesList = resources.getStringArray(trackTypesID);
									// These fields are not taken by the constructor, so they are
									// copied onto the expander before expand runs.
									expander.description = playlist.description;
									expander.info = playlist.info;
									expander.annotation = playlist.annotation;
									expander.image = playlist.image;
									expanded =
										expander.expand(filesList, titlesList,
										descriptionsList, trackTypesList).build();
							}
						}
					}
	
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if(expanded != null) {
						// Order: status, AudioService, broadcast, then the optional save, which
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if(expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if(saveAfter) {
							savePlaylist(expanded, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					// No current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is
				// current.
				savePlaylist(playlist, fileName);
			}
			
			else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService runs queued intents one at a time, so a CANCEL handled in onHandleIntent would
	 * wait behind the running job; catching it here, on the main thread, flags the loader and
	 * expander at once. super still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

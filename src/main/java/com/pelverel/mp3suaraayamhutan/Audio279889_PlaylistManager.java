package com.pelverel.mp3suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages a Playlist (loading, saving and expanding).
 * 
 * Since multiple types of operations can be required, this class extends IntentService to support 
 * asynchronous execution of potentially long-running tasks.
 */
public class Audio279889_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.pelverel.mp3suaraayamhutan.Audio279889";
	
	// action to perform

	/** Load the playlist at a given file path using the {@link #EXTRA_FILENAME} String extra. */
	private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
	
	/** Expand the current playlist with track-level defaults and metadata using several string array resources:<br>
	 * - a store of all file paths (String)<br>
	 * - a store of all display names (String)<br>
	 * - a store of all descriptions (String)<br>
	 * - a store of all track types (String)<br>
	 *  */
	private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	
	/** Saves the current playlist to file. */
	private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
	
	/** Cancels any running playlist operation. */
	private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";

	// parameters to provide in intent extras
	
	/** [Input] Used to pass in a file path where to load or save the playlist. */
	private static final String EXTRA_FILENAME = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME";
	
	/** [Input] Used to pass in the maximum age of the playlist file. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** [Input] Used to pass in the resource ID of the stored String array containing all file paths. */
	private static final String EXTRA_FILES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
	
	/** [Input] Used to pass in the resource ID of the stored String array containing all display names. */
	private static final String EXTRA_TITLES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
	
	/** [Input] Used to pass in the resource ID of the stored String array containing all descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** [Input] Used to pass in the resource ID of the stored String array containing all track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** [Input] Used to pass in a boolean flag indicating whether to save a playlist after has been expanded. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// operation status information
	
	/** [Output] Used to provide the current operation status as String. See {@link PlaylistStatus}*/
	static final String EXTRA_STATUS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS";
	
	/** [Output] Used to provide the ID of the playlist involved in the operation. */
	static final String EXTRA_PLAYLIST_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";

	// broadcasts to send to clients
	
	/** Broadcast sent when a playlist has been successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Broadcast sent when a playlist has not been successfully loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast sent when a playlist has been successfully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast sent when a playlist has been successfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Broadcast sent when a playlist operation has encountered some error. */
	public static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
	
	/** The prefix (package) to use for the keys (action, extras, ...). */
	public static String getKeyPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}

	/** Gets the intent to create for loading a playlist. */
	static Intent createLoadIntent(final Context ctx, final String path) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio279889_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		// A max age of 0 turns off the staleness check in loadPlaylist, so an explicit load
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/** Gets the status of playlist operations such as loading, saving, expanding. */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Same preferences file and "STATUS" key as setStatus; the two must stay in step, since
		// status is shared through preferences rather than through a service instance.
		SharedPreferences prefs = ctx.getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains("STATUS"))) {
			// Enum.valueOf throws IllegalArgumentException for a stored name that matches no
			// PlaylistStatus constant, so renaming a constant can break this read.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/** Gets whether the playlist is being expanded. */
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/** Gets whether the playlist is being loaded or expanded. */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) ||  (status == PlaylistStatus.EXPANDING);
	}

	/** Gets whether the playlist is being saved or expanded. */
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) ||  (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the IntentService worker
	 * thread, so fields touched by both are volatile.
	 */
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives this service instance; an IntentService stops itself once
	 * its queue is empty, dropping instance fields.
	 */
	private static Playlist currentPlaylist;
	
	public Audio279889_PlaylistManager() {
		super("Audio279889_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/** Gets the current playlist (from a global variable which has been filled in by a previous operation). */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Sets the current playlist (to the global variable). */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio279889_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Loads a playlist from file.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null) {
			try {
				// Taken before open so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				
				// If open was cancelled or failed, nothing is read and null is returned; the
				// caller then broadcasts NOT_LOADED with whatever status is current.
				if(!playlistLoader.isCancelled() && 
						!playlistLoader.hasFailed()) {
					
					// check stale
					
					long ageMillis = now - playlistLoader.timestamp;
					if(maxAgeMillis > 0) {
						// A negative age means the file time is ahead of the clock, which also
						// counts as stale. Example: limit 86400000 (one day), file written 25
						// hours ago gives an age of 90000000, so STALE.
						if(ageMillis < 0 || ageMillis > maxAgeMillis) {
							// playlist file is stale
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
					// read
					
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This handler must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it; a missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
					
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		
		return playlist;
	}

	/**
	 * Saves the playlist to file.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null or empty file name never writes; it reports ERROR_SAVING through an error
		// broadcast.
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = 
					new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast result
				
				Intent intent = new Intent();
				intent.setAction(Audio279889_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
	
				intent.putExtra(Audio279889_PlaylistManager.EXTRA_FILENAME, fileName);

				broadcastManager.sendBroadcast(intent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		
	}

	/** Sets new status in internal var and persistent var. */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// maintain status in a globally-accessible Context
		
		SharedPreferences prefs = getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(
						"STATUS", status.name());
				// commit blocks until written; setStatus is only called from onHandleIntent's
				// worker thread, so the main thread is not held up.
				editor.commit();
			}
		}
	}

	/** Broadcasts an error with given content. */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio279889_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Relies on status never being null; the constructor sets UNKNOWN before any intent
		// arrives.
		intent.putExtra(Audio279889_PlaylistManager.EXTRA_STATUS, status.name());
		if(fileName != null) {
			intent.putExtra(Audio279889_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			intent.putExtra(Audio279889_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast here is app-local, so receivers must register with this
		// LocalBroadcastManager to get them.
		broadcastManager = 
				android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			// saving is not cancelled
			if(playlistLoader != null) {
				if(playlistLoader.isRunning() ||
						playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if(playlistExpander != null) {
			if(playlistExpander.isRunning() ||
					playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
			
		super.onDestroy();
	}

	/**
	 * Called when this service gets intents from startService.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24 × 60 × 60 × 1000 = 86400000 ms) applies only when the
				// extra is absent; createLoadIntent always supplies 0.
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
						
				// A null or empty name skips loading and reports ERROR_LOADING.
				if((fileName != null) &&
						(!"".equals(fileName))) {

					Playlist playlist = loadPlaylist(
							fileName, maxAgeMillis);
					if(!cancelled && 
							(playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {

						if(playlist != null) {
							if(playlist != null) {
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio279889_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								Audio279889_PlaylistManager.currentPlaylist = playlist; // note: must write to global (playlist is still local...)
								broadcastIntent.putExtra(Audio279889_PlaylistManager.EXTRA_FILENAME, fileName);	
								broadcastIntent.putExtra(Audio279889_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);	

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio279889_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(Audio279889_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio279889_PlaylistManager.EXTRA_FILENAME, fileName);	

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// loading has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works only on a playlist already held in currentPlaylist, from an
				// earlier load or setCurrentPlaylist; with none it reports ERROR_EXPANDING.
				final Playlist playlistToExpand = Audio279889_PlaylistManager.currentPlaylist;

				if(playlistToExpand != null) {
					
					final String playlistId = playlistToExpand.id;
							
					// All four resource IDs must be supplied; the default 0 names no resource,
					// getStringArray throws Resources.NotFoundException for it, and nothing here
					// catches that.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)) &&  
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;	
					
					if(cancelled) {
						// playlist has been cancelled before starting
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if(playlistToExpand != null) {
							Resources resources = getResources();
							if(resources != null) {
								playlistExpander =
										new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if(playlistExpander != null) {
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);

									playlistExpander.description = playlistToExpand.description;
									playlistExpander.info = playlistToExpand.info;
									playlistExpander.annotation = playlistToExpand.annotation;
									playlistExpander.image = playlistToExpand.image;
									
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}

							}
						}
					}
					
					// Checked after build so a cancel arriving through onStartCommand during
					// expansion discards the result instead of publishing it.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						// playlist has been cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);
							
							if(playlist != null) {
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio279889_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
								Audio279889_PlaylistManager.currentPlaylist = playlist; // note: must write to global (playlist is still local...)
								broadcastIntent.putExtra(Audio279889_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);	
	
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the EXPANDED broadcast, so receivers see the
							// expansion before the save result or error.
							if(saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio279889_PlaylistManager.currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent takes intents one
			// at a time and would only see a cancel after the running operation ended.
			if (ACTION_CANCEL.equals(action)) {
				
				// Never reset, so any LOAD or EXPAND still queued in this instance is reported as
				// cancelled.
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which repeats the cancel for the expander and,
				// unless saving, for the loader.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

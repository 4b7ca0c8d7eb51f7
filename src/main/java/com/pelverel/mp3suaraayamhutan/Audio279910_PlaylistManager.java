/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a field
 * and to shared preferences, so readStatus and the is… helpers can report progress without a
 * service reference. A load reads the named file through Playlist.PlaylistLoader, checks its age
 * and, on success, stores the result in the static currentPlaylist. An expand fills that playlist
 * from four string-array resources through Playlist.PlaylistExpander, replaces currentPlaylist and
 * can then save it, so expand and save need an earlier load or setCurrentPlaylist. Cancellation
 * arrives through onStartCommand on the main thread, which sets the volatile flag and loader or
 * expander state that the worker checks once its work returns.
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
 * An {@link IntentService} subclass for handling asynchronous load, expand
 * and save operations for a playlist.
 */
public class Audio279910_PlaylistManager extends IntentService {
	
	/**
	 * In-memory copy of the last status passed to updateStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared afterwards, so it also stops later loads and
     * expands handled by the same service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save, so cancellation in onStartCommand and onDestroy
     * reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    
    private static final String ACTION_PREFIX = "com.pelverel.mp3suaraayamhutan.Audio279910.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pelverel.mp3suaraayamhutan.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX
            + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    /**
     * createLoadIntent sets this to 0, which turns the age check off; when the extra is absent,
     * ACTION_LOAD falls back to 86400000 ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    /**
     * Every broadcast action starts with ACTION_PREFIX, which getActionPrefix exposes so receivers
     * can match them.
     */
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
            + "broadcast.";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX
            + "ERROR";
    static final String BROADCAST_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * Shared preferences file and key that hold the status as an enum name, written by
     * updateStatus and parsed back by readStatus.
     */
    private static final String STATUS_PREF_NAME = "com.pelverel.mp3suaraayamhutan.Audio279910.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Creates an intent that loads the named playlist file without an age
	 * limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio279910_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip the age check, so a file of any age is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
	 * for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				STATUS_PREF_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Indicates whether or not the playlist is currently expanding.
	 * 
	 * @param contextWrapper
	 * @return True if expanding, or false if not
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the playlist is currently loading or expanding.
	 * 
	 * @param contextWrapper
	 * @return True if loading or expanding, or false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the helpers above, reads the persisted status, so it works from any component holding a
	 * ContextWrapper.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
    // ========================================================================
    // IntentService boilerplate
    // ========================================================================

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio279910_PlaylistManager() {
        super("Audio279910_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use LocalBroadcastManager so that intents are not sent outside
        // this application
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so only a pending or running load
        // is marked cancelled; the expander is cancelled whenever it is pending or running.
        if (loadStatus != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending()
                    || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted before any work starts, so isLoadingOrExpanding reports true for the
                // whole load.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // If we're trying to load a playlist then filename needs to be
                // passed.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets its own outcome status (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns non-null only for FRESH.
                    final Playlist playlistToLoad = loadPlaylist(filename,
                            maxAgeMillis);
                    // Results are reported only if no cancel arrived; otherwise CANCELLED_LOADING
                    // overwrites the status loadPlaylist set. A cancel during open leaves the
                    // loader cancelled and lands here too.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader
                                    .isCancelled())
                            && (playlistExpander == null || !playlistExpander
                                    .isCancelled())) {
                        if (playlistToLoad != null) {
                            final Intent broadcastIntent;
                            if (playlistToLoad != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored only on success, so a following ACTION_EXPAND works on
                                // this playlist.
                                currentPlaylist = playlistToLoad;
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, playlistToLoad.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Carries the status set by loadPlaylist, so receivers can tell the
                            // cases apart: a file 25 hours old under the default age limit arrives
                            // as STALE, a missing file as NOT_FOUND.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    loadStatus.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

	            // Expand works on a snapshot of currentPlaylist; with nothing loaded it ends with
	            // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
	            final Playlist playlistToExpand = currentPlaylist;
	            if (playlistToExpand != null) {
		            final String playlistIdToExpand = playlistToExpand.id;

	                // Each of the four extras must hold a string-array resource id; a missing
	                // extra yields 0.
	                final int filesResId = intent.getIntExtra(
	                        EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(
	                        EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(
	                        EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(
	                        EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Needs both the flag and a non-empty filename; a null filename passes this
	                // test, because "".equals(null) is false, and savePlaylist then reports
	                // ERROR_SAVING.
	                final boolean saveWhenExpanded = (!"".equals(filename) && intent
	                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    final Playlist playlistAfterExpanding;

                    // A cancel that arrived before expanding starts ends the request here, with
                    // CANCELLED_EXPANDING and the playlist id in the error broadcast.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        playlistAfterExpanding = null;
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the id and name; the lines below copy
                            // description, info, annotation and image, then expand merges the four
                            // arrays and build produces the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(
                            		playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.info = playlistToExpand.info;
                                playlistExpander.annotation = playlistToExpand.annotation;
                                playlistExpander.image = playlistToExpand.image;
                                playlistAfterExpanding = playlistExpander
                                        .expand(files, titles, descriptions,
                                                trackTypes)
                                        .build();
                            } else {
                                playlistAfterExpanding = null;
                            }
                        } else {
                            playlistAfterExpanding = null;
                        }
                    } else {
                    	playlistAfterExpanding = null;
                    }
                    // A cancel that arrives during expand shows up here as a cancelled expander
                    // and yields CANCELLED_EXPANDING instead of a result.
                    if (playlistExpander == null
                            || !playlistExpander.isCancelled()) {
                        if (playlistAfterExpanding != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before the EXPANDED
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(playlistAfterExpanding);

                            final Intent broadcastIntent;
                            if (playlistAfterExpanding != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_EXPANDED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing currentPlaylist lets a later ACTION_SAVE write the
                                // expanded version.
                                currentPlaylist = playlistAfterExpanding;
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, playlistAfterExpanding.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Status then moves from EXPANDED to SAVING and ends at SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            if (saveWhenExpanded) {
                                savePlaylist(playlistAfterExpanding,
                                        filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,
                                    playlistToExpand == null ? null
                                            : playlistIdToExpand);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistToExpand == null ? null
                                        : playlistIdToExpand);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                		intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Refer to onStartCommand for cancellation code. We can't do
                // anything here because the IntentService is busy cancelling.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Load checks this after loadPlaylist returns, and expand checks it before
                // starting.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist to the given file and broadcasts the outcome.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Status is set before broadcastError so that the error broadcast carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // Storing the saver in playlistLoader lets onStartCommand mark it cancelled, while
            // onDestroy skips it because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(
                    playlist);

            if (playlistLoader != null) {
                try {
                    // An IOException from save is printed and reported as ERROR_SAVING with the
                    // filename; SAVED and its broadcast follow only a save that returns normally.
                    playlistLoader.save(
                            this, filename);

                    updateStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call after this returns
     * sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        loadStatus = status;

        final SharedPreferences sp = Audio279910_PlaylistManager.this
                .getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(STATUS_KEY, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Sends the name of loadStatus, so callers update the status first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, loadStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the playlist only when the file opens, is not cancelled or failed, and passes the
	 * age check; every other path returns null with the status saying why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Replaces the previous loader, so a cancel from onStartCommand reaches the load in
        // progress.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Taken before open, so the age is measured from the start of this load.
            long now = System.currentTimeMillis();
            try {
                playlistLoader.open(this,
                        filename);
                // If cancelled during open, nothing is read and the status stays LOADING; the
                // caller then reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // A maximum age of zero or less disables the age check
                        long age = now - playlistLoader.timestamp;
                        // Example: with a limit of 86400000 and a file stamped one hour ago, age
                        // is 3600000 and the playlist is FRESH. A timestamp in the future gives a
                        // negative age and counts as STALE unless the limit is 0 or less.
                        if ((maxAgeMillis <= 0L)
                                || (age >= 0L && age <= maxAgeMillis)) {
                            result = playlistLoader.readPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // Let the audio service know about the loaded
                            // playlist.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            updateStatus(PlaylistStatus.STALE);
                            result = null;
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

	/**
	 * Exposes the static playlist that load and expand replace and that expand and save read; the
	 * worker thread writes it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}

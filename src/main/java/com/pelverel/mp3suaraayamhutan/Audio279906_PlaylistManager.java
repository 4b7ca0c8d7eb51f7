/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load, expand and save each record a
 * PlaylistStatus both in the status field and in private shared preferences, so the static
 * readStatus helpers can answer even when the service is not running. A successful load puts its
 * result in the static currentPlaylist, which expand and save then read, so a playlist must be
 * loaded or set before EXPAND or SAVE can produce anything; an expansion replaces currentPlaylist
 * and may save it straight away. ACTION_CANCEL is handled on the main thread in onStartCommand,
 * where it sets the cancelled flag and cancels the loader and expander that the worker checks
 * after each step.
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
 * An {@link android.app.IntentService} subclass for loading, saving and expanding
 * the audio playlist in a background thread and supplying the data to the GUI.
 */
public class Audio279906_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; each begins with getActionPrefix(), as do the broadcast
     * actions below.
     */
    static final String ACTION_LOAD = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager; PLAYLIST_ERROR always carries
     * EXTRA_STATUS and, when known, the filename or playlist id.
     */
    static final String PLAYLIST_LOADED = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_ERROR = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so getActionPrefix() does not match
     * them.
     */
    static final String EXTRA_FILENAME = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of the shared preferences holding the manager's status */
    static final String PREFERENCES_NAME = "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; this is the age limit for a LOAD intent that
     * has no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Object that will be used to perform the actual loading
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Object that will be used to expand playlists
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Flag to allow playlist creation to be cancelled
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives this service instance and is shared by every instance in the process;
     * LOAD and EXPAND write it, EXPAND and SAVE read it, and setCurrentPlaylist lets other code
     * replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS. Like loader, expander and cancelled it is volatile because the
     * worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast goes through it,
     * so results stay within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio279906_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio279906_PlaylistManager");
    }

    /**
     * <p>Make an Intent to load a playlist in the background</p>
     *
     * @param  context  Context of the creating Activity
     * @param  filename Filename of the playlist file
     * @return A properly populated Intent
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio279906_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started with this
        // intent never end as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist
     *
     * @param  filename Filename of the playlist file
     * @param  maxAgeMillis maximum age of the playlist in milliseconds
     * @return The created playlist or null on error
     * @see com.pelverel.mp3suaraayamhutan.Playlist.PlaylistLoader#open(Context, String)
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist results = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
        // load from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open(), so time spent reading the file does not count toward the
                // playlist's age.
                long started_at = System.currentTimeMillis();
                loader.open(this, filename);
                // A playlist is built only when the loader is neither failed nor cancelled;
                // otherwise null is returned. A failed one sets ERROR_LOADING, and a cancelled
                // one leaves the status to onHandleIntent.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled()) {
                    // Age is measured from loader.timestamp to when this load began. Example:
                    // maxAgeMillis 86,400,000 and loadedAt two days earlier gives 172,800,000 >
                    // max, so STALE and null.
                    long livedFor_millisecs = started_at - loader.timestamp;
                    // A negative age, meaning a timestamp later than the start of this load, also
                    // counts as stale: with maxAgeMillis 86,400,000 and a timestamp 1,000 ms
                    // ahead, the age is -1,000 and the result is STALE; with maxAgeMillis 0
                    // neither test applies.
                    if ((maxAgeMillis > 0) && ((livedFor_millisecs < 0) ||
                            (livedFor_millisecs > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        results = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(results);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return results;
    }

    /**
     * Read the playlist status from the manager's own shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Mode 0 is MODE_PRIVATE. A missing key gives UNKNOWN, while a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        final SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_NAME, 0);
        return ((preferences != null) && preferences.contains("STATUS")) ?
                PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name())) :
                PlaylistStatus.UNKNOWN;
    }

    /**
     * Matches the start of every ACTION_ and PLAYLIST_ constant, but not the EXTRA_ keys or
     * PREFERENCES_NAME, which lacks the trailing dot.
     */
    public static String getActionPrefix() {
        return "com.pelverel.mp3suaraayamhutan.Audio279906.PlaylistManager.";
    }

    /**
     * Sets what a later EXPAND or SAVE works on without going through ACTION_LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * <p>Saves the given Playlist to a file and broadcasts the result.</p>
     *
     * @param playlist Playlist to be saved
     * @param filename Filename to be used for the saved file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and goes straight to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader held in the field; onDestroy leaves the loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the success path away from the error status and broadcast
                // at the end; an IOException falls through to them.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is passed here, so the error broadcast carries at most the filename.
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then stores the name under key STATUS; commit() writes
     * synchronously, so a readStatus that follows sees the new value. Callers set the status
     * before broadcastError, because it reads the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component and report the last committed value even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is torn down mid-work, a running or pending loader is marked CANCELLED
        // unless a save is in progress, which lets a save finish; a running or pending expander is
        // cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.Service#onStartCommand
     * ACTION_CANCEL is handled here, stopping any running load or expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent; the worker then sees it through cancelled
        // and the loader or expander state.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() asks the system to stop the service, and the resulting onDestroy cancels
            // anything still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the Intent parameters
     * @see android.app.IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work starts, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is ONE_DAY_MILLISECS.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the load returns, from the flag or from
                    // either worker object, and it overrides whatever loadPlaylist produced, even
                    // a loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result carries the status loadPlaylist left, such as NOT_FOUND,
                        // STALE or ERROR_LOADING, in EXTRA_STATUS.
                        if (playlist == null) {
                            final Intent non_loaded_intent = new Intent();
                            non_loaded_intent.setAction(PLAYLIST_NOT_LOADED);
                            non_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            non_loaded_intent.putExtra(EXTRA_STATUS, status.name());
                            non_loaded_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(non_loaded_intent);
                        } else {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(PLAYLIST_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as an error without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set first, so isExpanding and isSavingOrExpanding hold for the
                // whole expansion, even when no playlist turns out to be loaded.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever a load, an earlier expansion or setCurrentPlaylist
                // left here; if nothing is there, the request ends in ERROR_EXPANDING with no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String play_id = playlist.id;
                    // A missing resource id extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist receives
                    // null and reports ERROR_SAVING.
                    final boolean save_after_expanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist results;
                    // A cancel that arrived before this point ends the request without expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        results = null;
                        return;
                    } else if (playlist == null) {
                        results = null;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // during expand().
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files_array = res.getStringArray(files_res_id);
                                final String[] titles_array = res.getStringArray(titles_res_id);
                                final String[] descriptions_array = res.getStringArray(descriptions_res_id);
                                final String[] types_array = res.getStringArray(types_res_id);
                                // The expander starts from the playlist's id and name, and these
                                // lines copy the rest of its metadata so the built playlist keeps
                                // it.
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                results = expander.expand(files_array, titles_array,
                                        descriptions_array, types_array).build();
                            } else
                                results = null;
                        } else
                            results = null;
                    }
                    // A cancelled expander takes precedence over any result, so a cancel during
                    // expand() leaves currentPlaylist unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, play_id);
                    } else if (results != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist; currentPlaylist
                        // switches to the expanded one only below.
                        AudioService.onPlaylistExpanded(results);
                        if (results != null) {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(PLAYLIST_EXPANDED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = results;
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, results.id);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }
                        // Saving runs after the EXPANDED broadcast on the same worker thread, so
                        // the status then moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(results, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is dealt with in onStartCommand() above
            }
        }
    }

}

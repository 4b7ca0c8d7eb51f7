/*
 * Runs playlist loading, expansion from track resources, and saving on the IntentService worker
 * thread, one request at a time, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus both in a volatile field and in SharedPreferences, so the static readStatus
 * helpers can query progress from other components. The static currentPlaylist is the shared
 * state: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so they need an
 * earlier load or a setCurrentPlaylist call. Cancel requests are handled in onStartCommand on the
 * calling thread, which flags and cancels the active loader or expander while onHandleIntent is
 * still running.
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
  * <p>An <code>{@link IntentService}</code> subclass for handling
  * asynchronous playlist-related tasks in a service on a separate
  * handler thread.</p> */
public class Audio279911_PlaylistManager extends IntentService {

    /** Status of the playlist currently loaded. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** This service's LocalBroadcastManager */
    private LocalBroadcastManager broadcastManager;
    /** Playlist currently loaded */
    private static Playlist currentPlaylist;
    /** Loader used to load or save a playlist file. */
    private volatile Playlist.PlaylistLoader loader;
    /** Expander used to build a playlist from track resources. */
    private volatile Playlist.PlaylistExpander expander;
    /** Indicates if the current asynchronous task must be cancelled */
    private volatile boolean cancelled;
    
    // Valid actions this IntentService can handle
    public static final String ACTION_LOAD =
            getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getPackagePrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getPackagePrefix() + "action.CANCEL";
    // Extra sent back by this service
    public static final String EXTRA_FILENAME =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys are literal strings, unlike the action and broadcast names, so changing
     * getPackagePrefix does not change them.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";
    /**
     * The preference file is named by the package prefix; setStatus and readStatus must both use
     * this same name to see the same stored status.
     */
    public static final String PREFS = getPackagePrefix();
    public static final String PREFS_STATUS = "STATUS";
    
    /** Sets the name of the worker thread */
    public Audio279911_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio279911_PlaylistManager");
    }
    
    /** Creates an intent to trigger loading of the playlist in
      * the file to a new handler thread. */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service even though the action is a
        // custom string.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio279911_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when it
        // is positive; without this extra, onHandleIntent would default to 86400000 ms (one day).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /** Loads the playlist from the file with the specified filename
      * and returns it, or null if it could not be loaded. If
      * maxAgeMillisecs is positive, a playlist older than that is
      * treated as stale and not loaded. */
    private Playlist loadPlaylist(String filename,
            long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy, on another thread,
        // can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The stamp is taken before opening. For example, with a max age of 86400000, a
                // stamp of 100000000 and a loader timestamp of 10000000, dt is 90000000, which
                // exceeds the limit, so the playlist is STALE.
                long stamp = System.currentTimeMillis();
                loader.open(this, filename);
                // A failed load sets ERROR_LOADING. A cancelled one returns without setting a
                // status, so the status stays as the caller left it, which is LOADING.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                long dt = stamp - loader.timestamp;
                // A negative dt, meaning the stored timestamp is later than now, is also treated
                // as stale.
                if ((maxAgeMillisecs > 0) && ((dt < 0) ||
                        (dt > maxAgeMillisecs))) {
                    // This playlist is stale and we do not want to
                    // load old playlist content.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is notified here, before onHandleIntent publishes
                // the playlist as current and broadcasts it.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /** Reads and returns the last playlist status persisted. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no stored status, or no preferences, this returns UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            // A stored name that matches no enum constant makes valueOf throw
            // IllegalArgumentException to the caller.
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /** Returns the prefix used to build this IntentService's Intent
      * constants */
    public static String getPackagePrefix() {
        return "com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.";
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without going through a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast;
     * a successful save ends with SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces any earlier one in the field, so a cancel now targets this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /** Persists the playlist status in the shared preferences */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so readStatus in other components sees the new value once this returns.
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /** Broadcasts an error message carrying the current playlist
      * status */
    private void broadcastError(String filename, String playlistId) {
        // The status reported is whatever the field holds, so callers set the status before
        // calling this.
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
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here, and also as saving in isSaving below, so both return true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path depends on this manager, which is set before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING, a pending or running loader is left alone; otherwise its
        // state is forced to CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning()))
            loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() ||
                expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /** <p>This method is invoked on the worker thread with a request
      * to process. Only one request will be processed at a time, but
      * the processing happens on a worker thread that runs
      * independently from other application logic. So, if this code
      * takes a long time, it will hold up other requests.</p> */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a missing filename moves
            // straight from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sends 0.
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist =
                    loadPlaylist(filename, maxAgeMillisecs);
            // loadPlaylist returns null both on failure and on cancellation. This check, using the
            // service flag and both workers' states, separates the two so a cancelled load is not
            // reported as PLAYLIST_NOT_LOADED.
            if (!cancelled && ((loader == null) ||
                    !loader.isCancelled()) && ((expander == null) ||
                    !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {  
                        // Success! We must broadcast a new playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save this playlist as the current playlist
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                     // Loading failed: broadcast the status
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is what loadPlaylist left: NOT_FOUND, STALE or
                     // ERROR_LOADING. After a cancellation inside the loader it would still be
                     // LOADING, but that case is taken by the branch below.
                     broadcast.putExtra(EXTRA_STATUS, status.name());
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcast);
                     return;
                }
                // Successful or NOT, broadcast should have been sent
                return;
            }
            // Loading was cancelled: report the cancelled status
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the current playlist; if there is none, control falls through
            // to the ERROR_EXPANDING report with no id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                 String playlistId = playlist.id;
                 // An absent resource extra yields 0, which getStringArray rejects with
                 // Resources.NotFoundException, thrown out of this method.
                 int filesResId = intent.getIntExtra(
                         EXTRA_FILES_RES_ID, 0);
                 int titlesResId = intent.getIntExtra(
                         EXTRA_TITLES_RES_ID, 0);
                 int descriptionsResId = intent.getIntExtra(
                         EXTRA_DESCRIPTIONS_RES_ID, 0);
                 int trackTypesResId = intent.getIntExtra(
                         EXTRA_TRACK_TYPES_RES_ID, 0);
                 String filename =
                         intent.getStringExtra(EXTRA_FILENAME);
                 // Saving happens only if the extra asks for it. A missing filename still passes
                 // the empty-string test, because "".equals(null) is false, so savePlaylist then
                 // reports ERROR_SAVING.
                 boolean saveAfterExpanding =
                         (!"".equals(filename) &&
                         intent.getBooleanExtra(
                         EXTRA_SAVE_AFTER_EXPANDING, false));
                 Playlist expandedPlaylist = null;
                 // A cancel that arrived before expansion starts is reported without creating an
                 // expander.
                 if (cancelled) {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlist.id);
                     return;
                 }
                 else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a concurrent cancel can reach this expander.
                        expander = new
                                Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            final String [] files =
                                    resources.getStringArray(filesResId);
                            final String [] titles =
                                    resources.getStringArray(titlesResId);
                            final String [] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String [] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // The source playlist's metadata is copied onto the expander so that
                            // the built playlist keeps it.
                            expander.description =
                                    playlist.description;
                            expander.info =
                                    playlist.info;
                            expander.annotation =
                                    playlist.annotation;
                            expander.image =
                                    playlist.image;
                            expandedPlaylist =
                                    expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand() is only noticed after it returns; any playlist built is
                // then discarded and the current one kept.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // If cancelled, broadcast cancelled status and
                    // exit
                    broadcastError(null, playlistId);
                    return;
                }
                // On success, AudioService is notified first, then the shared playlist is replaced
                // and broadcast, and the optional save runs last, so listeners get
                // PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // save this playlist as the current playlist
                        currentPlaylist = expandedPlaylist;
                        // Send back newly expanded playlist's id
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                    return;
                }
                // The expander produced nothing, for example because getResources() returned null,
                // so the expansion is reported as failed with the source playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING if there is no current
            // playlist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // The cancel work has already been done in onStartCommand; the queued cancel intent
            // only needs to be drained here.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this reaches a
        // load or expand still running on the worker thread. The cancelled flag stays set for this
        // service instance, because nothing here clears it.
        if ((intent != null) && ACTION_CANCEL.equals(
                intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

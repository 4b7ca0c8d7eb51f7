package com.pelverel.mp3suaraayamhutan;

import android.app.AlarmManager;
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
 *
 * This service is to load, expand or save playlists when requested.
 *
 */
public class Audio279894_PlaylistManager extends IntentService {

    // Actions we know how to handle in onHandleIntent() ...
    private static final String ACTION_LOAD   = "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager.action.LOAD";   // Load a playlist
    private static final String ACTION_SAVE	  = "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager.action.SAVE";   // Save a playlist
    private static final String ACTION_EXPAND = "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager.action.EXPAND"; // Expand a playlist
    private static final String ACTION_CANCEL = "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager.action.CANCEL"; // Cancel a load or expand

    // Extra data keys for startService Intents
    private static final String EXTRA_FILENAME = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE  = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS"; // A playlist
        // older than this many milliseconds is treated as stale. Only used for ACTION_LOAD.  If set to 0, the age
        // is ignored.
    private static final String EXTRA_FILES_RES_ID				= "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID				= "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING 		= "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID		= "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_ERROR		         = "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED    = "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED     = "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID  = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_EXTRA_STATUS       = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS";

    /**
     * 86,400,000 ms; used only when an ACTION_LOAD intent carries no EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE	= AlarmManager.INTERVAL_DAY; // Default for EXTRA_MAX_AGE

    /** Keep the most recent playlist in memory */
    private static Playlist lastPlaylist = null;

    /**
     * Written on the worker thread and read by onDestroy/onStartCommand on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader	 = null;
    private volatile Playlist.PlaylistExpander expander = null;

    private LocalBroadcastManager br;

    private volatile boolean cancelled = false; // To cancel anything that's loading or expanding

    /**
     * Constructor
     */
    public Audio279894_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio279894_PlaylistManager");
    }

    /**
     * Creates the PlaylistManager Intent with ACTION_LOAD
     *
     * @param context
     * @param filename
     *
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio279894_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE, 0L); // Don't discard playlist due to age
        return intent;
    } // createLoadIntent()

    /**
     * Load a playlist
     *
     * @param filename Name of the playlist file
     * @param maxAge If greater than 0, a playlist older than maxAge milliseconds is treated as stale
     *
     * @return The loaded playlist, or null if it's stale, cancelled or couldn't be loaded.  The status is
     *    set to FRESH, STALE, NOT_FOUND or ERROR_LOADING accordingly.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() runs. A file modified during the load gives a
                // negative age, which counts as stale when maxAge is positive.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A playlist is stale when maxAge is positive and its age is negative or above
                    // maxAge. With the one-day default of 86,400,000 ms, a file modified 25 hours
                    // ago (age 90,000,000) is STALE. A stale playlist is never parsed, and null is
                    // returned.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } // loadPlaylist()

    /**
     * Read the PlaylistStatus from shared prefs
     *
     * @param contextWrapper
     *
     * @return The stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            // valueOf throws on a stored name that matches no constant. Renaming a PlaylistStatus
            // constant breaks values already stored.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    } // readStatus()

    /**
     * Method for computing the prefix prepended to action strings
     *
     * @return The prefix
     */
    public static String getPrefix() {
        // This matches the start of the ACTION_ and BROADCAST_ action strings. The EXTRA_ keys use
        // a different prefix without "Audio279894".
        return "com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager" + ".";
    } // getPrefix()

    /**
     * Set the most recently-loaded playlist
     *
     * @param playlist
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    } // setLastPlaylist()

    /**
     * Save the playlist back again.
     *
     * @param playlist
     * @param filename This should be filename originally used to load it.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename is rejected before any loader is created.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast a PLAYLIST_SAVED
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    br.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    } // savePlaylist()

    /**
     * Set a new status, and write it to shared prefs.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.pelverel.mp3suaraayamhutan.Audio279894.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus callers in other components see the
                // new status as soon as this returns.
                spe.commit();
            }
        }
    } // setStatus()

    /**
     * Send a BROADCAST_ERROR so anyone monitoring the broadcasts knows something's wrong.
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes into the broadcast, so setStatus must always be called before
        // broadcastError.
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        br.sendBroadcast(intent);
    } // broadcastError()

    /**
     * Return the most recently loaded playlist
     *
     * @return The playlist, or null
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    } // getLastPlaylist()

    /**
     * @param contextWrapper Context of the caller
     *
     * @return True if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param contextWrapper Context of the caller
     *
     * @return True if the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @param contextWrapper Context of the caller
     *
     * @return True if the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        br = LocalBroadcastManager.getInstance(this);
    } // onCreate()

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Ask the loader to stop
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_PLAYLIST_AGE);

                // An empty filename is handled like a missing one: ERROR_LOADING plus an error
                // broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins even when loading succeeded. An expander left over from an
                    // earlier expand in this instance also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Send a BROADCAST_PLAYLIST_LOADED broadcast
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast so receivers that call
                            // getLastPlaylist() get this playlist.
                            lastPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            br.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent3 = new Intent();
                        intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                        intent3.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        intent3.putExtra(EXTRA_FILENAME, filename);
                        br.sendBroadcast(intent3);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Resources res = null; // So we can read string array resources

                String playlistId = null;

                // Expanding needs a playlist already kept by a previous load, expand or
                // setLastPlaylist().
                Playlist p = getLastPlaylist();
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = p.id;
                    int filesId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME); // There to save back to

                    // If the filename isn't empty and SAVE_AFTER_EXPANDING is set, save it back afterwards.
                    boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if (p != null) {
                            res = getResources();
                            if (res != null) {
                                // The expanded playlist keeps the source playlist's id and name,
                                // so the EXPANDED broadcast carries the same id as the load.
                                expander = new Playlist.PlaylistExpander(p.id, p.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesId);  // Retrieved from EXTRA_FILES_RES_ID
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descrs = res.getStringArray(descrsId);
                                    String[] trackTypes = res.getStringArray(trackTypesId);
                                    expander.description = p.description;
                                    expander.info = p.info;
                                    expander.annotation = p.annotation;
                                    expander.image = p.image;
                                    playlist = expander.expand(files, titles, descrs, trackTypes).
                                            build();
                                }
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers and a later ACTION_SAVE use the
                            // expanded playlist.
                            lastPlaylist = playlist;
                            intent2.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            br.sendBroadcast(intent2);
                        }
                        // Saving comes after the EXPANDED broadcast and sends its own SAVED or
                        // ERROR broadcast.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLastPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled by onStartCommand()
            }
        }
    } // onHandleIntent()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For ACTION_CANCEL, flag the cancellation and ask any running loader or expander to stop.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // onHandleIntent runs intents one at a time on the worker thread, so a queued
            // ACTION_CANCEL would only arrive after the job it should stop. It is acted on here,
            // on the main thread, which is why the shared fields are volatile. Once set, this flag
            // is never cleared for this service instance.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        // super still queues the intent; onHandleIntent does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()

}

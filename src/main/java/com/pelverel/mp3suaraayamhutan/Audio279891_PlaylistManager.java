/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome as a LocalBroadcastManager broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static status helpers can read progress without
 * a service instance, and broadcastError copies whatever status was set just before it. A
 * successful load or expansion becomes the static current playlist, which ACTION_EXPAND and
 * ACTION_SAVE then work on, so one of them must come first. A cancel arrives in onStartCommand on
 * the main thread, flags the shared loader and expander, and stops the service; the worker checks
 * those flags after loading and expanding.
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
 * Helper service used to load (and expand and save) playlists in the background.
 *
 * This service supports the following Intents:<ul>
 *      <li>{@link #ACTION_LOAD} - loads a playlist from the specified file</li>
 *      <li>{@link #ACTION_EXPAND} - expands the most recently loaded playlist
 *      with the tracks from the specified resources</li>
 *      <li>{@link #ACTION_SAVE} - saves the current playlist to the
 *      specified file</li>
 *      <li>{@link #ACTION_CANCEL} - cancels the running operation</li></ul>
 */
public class Audio279891_PlaylistManager extends IntentService {

	/**
	 * Returns the text that every ACTION_ and BROADCAST_ string below starts with; the EXTRA_ keys
	 * do not start with it, since they lack the Audio279891 segment.
	 */
	public static String getActionPrefix() {
		return "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.";
	}

    private static final String ACTION_LOAD = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so they reach receivers registered in this process,
     * each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager.broadcast.ERROR";

    /**
     * Used both in start intents and in broadcasts; STATUS carries a PlaylistStatus name and
     * PLAYLIST_ID the id of the playlist involved.
     */
    private static final String EXTRA_STATUS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Maximum playlist age for ACTION_LOAD; zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of string arrays read by ACTION_EXPAND; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that holds the last status under the key STATUS.
     */
    private static final String SAVED_STATUS = "com.pelverel.mp3suaraayamhutan.Audio279891.PlaylistManager";

    /**
     * Worker-thread copy of the last status; broadcastError reads it, so setStatus must run before
     * each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by ACTION_CANCEL in onStartCommand and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of the running load or, from savePlaylist, the one used to save; onDestroy
     * and onStartCommand reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so every instance shares it and it outlives a stopped service while the class stays
     * loaded; set after a successful load or expansion and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService gives this name to its worker thread.
     */
    public Audio279891_PlaylistManager() {
        super("Audio279891_PlaylistManager");
    }

    /**
     * Helper method to create the ACTION_LOAD intent with the
     * appropriate extras.
     * @param ctxt The app's context.
     * @param filename The filename of the playlist.
     * @return A start intent for this service.
     */
    static Intent createLoadIntent(Context ctxt,
                                   String filename) {
        // Explicit intent aimed at this service class.
        Intent resultIntent = new Intent(ACTION_LOAD,
                                         null,
                                         ctxt, Audio279891_PlaylistManager.class);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 makes loadPlaylist skip the age check, so loads started through this helper accept a
        // playlist file of any age; an intent without this extra gets one day instead.
        resultIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return resultIntent;
    }

    /**
     * Opens the file, reads the header, checks its age and reads the playlist; returns null on
     * cancel, failure, staleness or a missing file, leaving the reason in the status. The loader
     * goes into the field first so a cancel from the main thread can reach it while open or
     * readPlaylist runs.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	
        if (null != loader) {
            try {
                // Taken before opening, so the time spent reading the header does not count toward
                // the age.
                long defaultNow = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed header returns null. A failed header sets ERROR_LOADING; a
                // cancelled one leaves the status to the caller.
                if (loader.isCancelled()  ||
                    loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now give
                // age 90000000, which exceeds the limit, so the status becomes STALE and null is
                // returned; a timestamp later than now gives a negative age and is stale too.
                long age = (defaultNow - loader.timestamp);
                if (maxAgeMillisecs > 0) {
                    if ((age < 0) || (age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                // Reached only with a good header that is fresh enough; FRESH is set and
                // AudioService is told of the playlist before onHandleIntent broadcasts it.
                playlist =
                    loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
                // must stay ahead of the IOException one, since FileNotFoundException extends
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ie) {
                ie.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance
     * and, after the service has stopped, still returns the last value stored. Mode 0 is
     * MODE_PRIVATE.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxt) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings =
            ctxt.getSharedPreferences(SAVED_STATUS, 0);
        if (null != settings) {
            // Before the first setStatus the key is absent and UNKNOWN is returned; valueOf throws
            // IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
            if(settings.contains("STATUS")) {
                result =
                    PlaylistStatus.valueOf(settings.getString("STATUS",
                                                              result.name()));
            }
        }
        return result;
    }

    /**
     * Replaces the playlist that ACTION_EXPAND and ACTION_SAVE use, without setting a status or
     * sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist plist) {
        currentPlaylist = plist;
    }

    /**
     * Retrieves the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Saves the playlist.
     * @param plist The playlist.
     * @param filename The file.
     */
    private void savePlaylist(Playlist plist,
                              String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
        // broadcast; with a null filename that broadcast has no filename extra.
        if (((null == plist) ||
             (null == filename)) ||
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                           null);
            return;
        }

    	// SAVING is set before the loader field is replaced, so onDestroy sees SAVING and leaves
    	// the save running.
    	setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from an earlier load; onStartCommand will still mark this one
		// CANCELLED, while onDestroy leaves it alone as long as the status is SAVING.
		loader =
       		new Playlist.PlaylistLoader(plist);
    	
        if (null == loader) {
            return;
        }

        try {
 	
           	loader.save(this, filename);
        
            // SAVED is recorded only after save returns without an IOException, and only then does
            // the success broadcast go out with the filename.
            setStatus(PlaylistStatus.SAVED);

            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(resultIntent);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename,
                           null);
        }
    }

    /**
     * Updates both the volatile field and the SharedPreferences copy; commit writes synchronously,
     * so the stored value is on disk before the job takes its next step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings
            = getSharedPreferences(SAVED_STATUS, 0);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name; filename and playlist id are added
     * only when not null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename,
                                String playlistId) {

        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it reflects whatever
     * setStatus last stored.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        return (PlaylistStatus.EXPANDING == getStatus(ctxt));
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, since an expansion can end in a save when
     * its intent asks for one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return ((PlaylistStatus.LOADING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return ((PlaylistStatus.SAVING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which is set here before any intent is
        // handled.
        this.broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The status test keeps a save from being cancelled when the service is destroyed; a load
        // or expansion still pending or running is cancelled.
        if ((this.status != PlaylistStatus.SAVING) &&
            (null != loader)         &&
            (loader.isPending() || loader.isRunning())) {
            // Cancel the loading of a playlist
            loader.state =
                Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != expander) &&
            (expander.isPending() || expander.isRunning())) {
            // Cancel playlist expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time in arrival
        // order, so load, expand and save jobs of one instance never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An absent or empty filename fails at once, before any loader is created.
                if ((null == filename) ||
                    ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Error loading
                    broadcastError(filename,
                                   null);
                    return;
                }
                Playlist plist =
                    loadPlaylist(filename,
                                 maxAgeMillisecs);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING through BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED.
                if (cancelled                          ||
                    ((null != loader) &&
                     (loader.isCancelled())) ||
                    ((null != expander) &&
                     (expander.isCancelled()))) {
                    // Nothing more to do
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,
                                   null);
                    return;
                }

                // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, goes
                // out in the extra, so receivers can tell why nothing was loaded.
                if (null == plist) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                }
                
                // broadcast playlist_loaded
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is updated before the broadcast, so a receiver that calls
                // getCurrentPlaylist gets the new one.
                currentPlaylist = plist;
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);

                broadcastManager.sendBroadcast(resultIntent);

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist, so a successful load or
                // setCurrentPlaylist must come first.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist plist =
                    getCurrentPlaylist();
                if (null == plist) {
                    // Nothing more to do
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                    return;
                }
                // Kept for the error broadcasts below, which identify the playlist by this id.
                String playlistId = plist.id;

                // Expand the currently loaded playlist
                final int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename         = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag as well; a null filename passes the empty-string test, so with
                // the flag set it reaches savePlaylist, which then records ERROR_SAVING.
                final boolean saveAfterExpanding = ((!"".equals(filename))      &&
                                                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                Playlist expanded = null;
                // A cancel that arrived before this point ends the job without building the
                // expanded playlist.
                if (cancelled) {
                    // Nothing more to do
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plist.id);
                    return;
                } else  if (null != plist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        expander =
                            new Playlist.PlaylistExpander(plist.id,
                                                          plist.name);
                        if (null != expander) {
                            // Each of the four ids must name a string array resource, since
                            // getStringArray throws Resources.NotFoundException otherwise.
                            String[] files =
                                resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            // Copy relevant extra parameters from
                            // original

                            expander.description = plist.description;
                            expander.info = plist.info;
                            expander.annotation = plist.annotation;
                            expander.image = plist.image;

                            // The four arrays go to expand, and build returns the new playlist,
                            // made by an expander given the original id and name.
                            expanded =
                                expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation wins over both other outcomes, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if ((null != expander) && (expander.isCancelled())) {
                    // Nothing more to do
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null == expanded) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // EXPANDED is stored and AudioService is told before the broadcast; the
                    // expanded playlist then replaces the current one, so a later ACTION_SAVE
                    // saves it.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expanded);

                    if (null != expanded) {
                        // broadcast playlist_expanded
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first
                    // and then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded,
                                     filename);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it ends in ERROR_SAVING
                // and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                Playlist plist =
                    getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(plist,
                             filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing more to do, since cancel is implemented in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each start intent arrives, before IntentService queues it, so a
     * cancel takes effect while a job is still running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (null != intent) {
            final String action = intent.getAction();

            // Sets the flag and marks the loader and expander the worker checks; stopSelf then
            // ends the service, whose onDestroy cancels them again.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the load, expand, or save operation.
                cancelled = true;

                // Cancel the loading of a playlist.
                if (null != loader) {
                    loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel playlist expansion
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

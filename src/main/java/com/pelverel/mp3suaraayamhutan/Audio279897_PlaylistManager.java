/*
 * Runs playlist work on the background worker thread of an IntentService: it loads a playlist from
 * a file, expands the current playlist with string-array resources, and saves it, each chosen by
 * the intent action. A cancel action is caught in onStartCommand on the main thread, while
 * onHandleIntent may still be working, so the flag and helper objects it touches are volatile. The
 * current playlist is static and shared with other components through getCurrentPlaylist and
 * setCurrentPlaylist. Expanding and saving need a playlist that an earlier load or other caller
 * has already set. Every status change is written to shared preferences, and each result is sent
 * as a local broadcast.
 */
package com.pelverel.mp3suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279897_PlaylistManager extends IntentService {

    /**
     * Set by a successful load or expand and read by expand and save; static so it outlives this
     * service instance.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Objects used to load and expand a playlist:
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Set when a cancel action arrives in onStartCommand:
    private volatile boolean cancelled;

    /**
     * Builds a load request with a max age of 0, which turns off the age check in loadPlaylist so
     * the file is loaded however old it is.
     */
    static Intent createLoadIntent(@NonNull Context ctx, @Nullable String filename){
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio279897_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Attempts to load a playlist from the specified file. If maxAgeMillisecs is positive and
    // the file is older than maxAgeMillisecs, then the playlist won't be loaded and null will be
    // returned.
    @Nullable
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillisecs){
        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled while open or
        // readPlaylist runs.
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist newPlaylist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A failure sets ERROR_LOADING; for a cancel the status is left at LOADING, and
                // onHandleIntent reports it.
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
                long age = now - playlistLoader.timestamp;
                // Example: with a max age of 86400000 ms and a file stamped 2 hours ago, age is
                // 7200000 and the playlist is read; a timestamp later than now gives a negative
                // age and the playlist counts as STALE.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    newPlaylist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(newPlaylist);
                    return newPlaylist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fileNotFound){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    @NonNull
    public static String getPlaylistManagerPreferenceName(){
        return "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.";
    }

    // Returns the last status stored by setStatus:
    static PlaylistStatus getStoredStatus(ContextWrapper context){
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        // Uses the same preference file and key that setStatus writes, so this reads the status
        // from any context without the running service.
        SharedPreferences settings = context.getSharedPreferences("com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            _status = PlaylistStatus.valueOf(statusName);
        }
        return _status;
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus _status = getStoredStatus(context);
        return (_status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or expand is in progress according to the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus _status = getStoredStatus(context);
        return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or expand is in progress according to the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus _status = getStoredStatus(context);
        return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
    }

    /**
     * Action names select the branch in onHandleIntent, broadcast names tell receivers the
     * outcome, and extra keys carry the file name, playlist id, status name, max age, resource ids
     * and save flag.
     */
    public static final String
            ACTION_LOAD = "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.action.LOAD",
            ACTION_CANCEL = "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.action.CANCEL",
            ACTION_EXPAND = "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.action.SAVE",
            BROADCAST_PLAYLIST_LOADED = "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager.broadcast.ERROR",
            EXTRA_STATUS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS",
            EXTRA_FILENAME = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    public Audio279897_PlaylistManager(){
        super("Audio279897_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null){
            String action = intent.getAction();
            // The cancel sets the flag and cancels the loader and expander at once, from the main
            // thread. The intent is still passed to super, so it is also queued and reaches the
            // empty branch in onHandleIntent. The flag is never cleared, so later load and expand
            // requests in the same instance also see a cancel.
            if (ACTION_CANCEL.equals(action)){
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

    private void setStatus(PlaylistStatus newStatus){
        // The field gives the status for broadcasts from this instance.
        status = newStatus;
        // The status is also stored in shared preferences so that it can be read through
        // getStoredStatus without access to this service instance.

        SharedPreferences settings = getSharedPreferences(
                "com.pelverel.mp3suaraayamhutan.Audio279897.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the stored status is already updated when the
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    @Nullable static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    // Doesn't assume that currentPlaylist is not null!
    static void setCurrentPlaylist(@Nullable Playlist cPlaylist){
        currentPlaylist = cPlaylist;
    }

    /**
     * The current status goes into the broadcast so that receivers can tell which failure or
     * cancel caused it.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast:
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An empty or null file name or a null playlist fails at once; an IOException from save also
     * fails. Both end as ERROR_SAVING with an error broadcast carrying the file name.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename){
        boolean savingFailed = false;
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a saving loader, and onDestroy uses the SAVING
            // status to leave that loader uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    // Broadcast:
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e1) {
                    savingFailed = true;
                    e1.printStackTrace();
                }
            }
        } else {
            savingFailed = true;
        }

        if (savingFailed){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is in progress, so
        // the worker sees the cancel if it is still inside open or readPlaylist.
        if (status != PlaylistStatus.SAVING && playlistLoader != null){
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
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
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms (24 hour) default applies only when the extra is absent;
                // createLoadIntent always puts 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist newPlaylist = null;

                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Don't load the playlist from this file if its age exceeds maxAgeMillisecs:

                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // is reported as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null){
                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = newPlaylist;

                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                // Broadcast:
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // Broadcast:
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is read once, so every later step works on the same object
                // even if setCurrentPlaylist replaces it meanwhile.
                Playlist currentPlaylist = Audio279897_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    // Read resource IDs from intent & expand currentPlaylist
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAfterExpFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing file name with the save flag set
                    // still asks for a save, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(saveAfterExpFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expanding started stops here, and nothing is
                    // built.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] newFiles = r.getStringArray(filesResId);
                                final String[] newTitles = r.getStringArray(titlesResId);
                                final String[] newDescriptions = r.getStringArray(descriptionsResId);
                                final String[] newTrackTypes = r.getStringArray(trackTypesResId);

                                // The expander takes the four slots of the current playlist. The
                                // resource arrays are passed to expand.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.info = currentPlaylist.info;
                                playlistExpander.annotation = currentPlaylist.annotation;
                                playlistExpander.image = currentPlaylist.image;

                                // The expander appends the four arrays to a playlist with the
                                // current id and name, and build produces the new playlist.
                                expandedPlaylist = playlistExpander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand is reported as CANCELLED_EXPANDING, and the static
                    // playlist keeps its old value.
                    if (playlistExpander != null && playlistExpander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The order is AudioService first, then the static playlist is
                            // replaced, then the broadcast, and the optional save comes last, so
                            // the stored status goes EXPANDED, SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Tell AudioService about the changes:
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio279897_PlaylistManager.currentPlaylist = expandedPlaylist;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                // Broadcast:
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveAfterExpFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is no id, so the error broadcast carries
                    // neither an id nor a file name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static playlist; if it is null the save ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand.
            }
        }
    }

}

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
 * IntentService runs one intent at a time on a worker thread. The last status is also written to
 * private preferences so readStatus works without a running instance.
 */
public class Audio279893_PlaylistManager extends IntentService {
	
	//-------------------------------------------------------
	// Members
	//-------------------------------------------------------


	private LocalBroadcastManager broadcastManager;
	/**
	 * This is set on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	// Set to true to cancel either loading or expansion
	private volatile boolean cancelled;

	// Holds the playlist that was loaded
	private static Playlist sharedPlaylist;
	// Holds the playlist loader
	private volatile Playlist.PlaylistLoader loader;
	// Holds the status of the last playlist operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	//-------------------------------------------------------
	// Constructor
	//-------------------------------------------------------


	public Audio279893_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio279893_PlaylistManager");
	}


	//-------------------------------------------------------
	// Static accessor methods
	//-------------------------------------------------------


	static Intent createLoadIntent(Context ctx, String filename){
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		Intent intent = new Intent(Audio279893_PlaylistManager.ACTION_LOAD, null, ctx, Audio279893_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException for
	 * a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PlaylistManager, Context.MODE_PRIVATE);

		if(prefs != null){
			if(prefs.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * This is static so the playlist outlives each service instance, which stops itself once its
	 * queue is empty.
	 */
	static void setSharedPlaylist(Playlist p){
		sharedPlaylist = p;
	}
	
	static Playlist getSharedPlaylist(){
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx){
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * This reads the persisted status, not the in-memory field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx){
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx){
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every action and broadcast name below is built from this prefix during class initialisation.
	 */
	public static String getActionPrefix(){
		return "com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager.";
	}
	

	//-------------------------------------------------------
	// Overridden super class methods
	//-------------------------------------------------------
	

	@Override
	public void onCreate() {
		super.onCreate();

		// LocalBroadcastManager delivers these broadcasts only to receivers in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Can't do anything without a valid intent
		if(intent == null)
			return;

		String action = intent.getAction();

		if(ACTION_LOAD.equals(action)){
		    PlaylistStatus status;

		    // If playlist loading fails for some reason we need to know whether it failed temporarily
		    // or whether it failed because there's no playlist available. The easiest way to do this
		    // is by writing its status to the save preferences. We can pick this up later on to know why
		    // playlist loading failed.
		    setStatus(PlaylistStatus.LOADING);

		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Defaults to one day
		    final long max_age_in_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		    Playlist playlist;
		    
		    // Check if we actually have a valid playlist filename
		    if(filename == null || "".equals(filename)){
		    	status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);

				broadcastError(filename, null);
		    }
		    else{
		    	// Try to load the playlist
		    	Playlist p = loadPlaylist(filename, max_age_in_millis);

		    	// Nothing more to do if the service, the loader or the expander was cancelled
		    	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    		status = PlaylistStatus.CANCELLED_LOADING;
				    setStatus(status);
				    
				    broadcastError(filename, null);
		    	}
		    	else{
				    // p is null when the playlist was stale, missing or unreadable. loadPlaylist
				    // already stored that status, and playlistNotLoaded forwards it.
				    playlist = p;

				    // Broadcast whether or not a playlist was loaded
				    if(playlist != null)
				    	playlistLoaded(filename, playlist);
				    else
					    playlistNotLoaded(filename);
			    }
		    }
		}
		else if(ACTION_EXPAND.equals(action)){
		    setStatus(PlaylistStatus.EXPANDING);

		    // If expanding fails for some reason we need to know whether it failed temporarily
		    // or whether it failed because there's no playlist available. The easiest way to do this
		    // is by writing its status to the save preferences. We can pick this up later on to know why
		    // expanding failed.

		    Playlist playlist, source_playlist = sharedPlaylist;
		    
		    // Without a shared playlist, expansion fails with ERROR_EXPANDING and the broadcast
		    // carries neither filename nor id.
		    if(source_playlist != null){
		    	// Before doing anything else, remember the ID of the playlist that is currently loaded
			    String playlist_id = source_playlist.id;

		    	// A missing extra gives id 0, and getStringArray throws
		    	// Resources.NotFoundException for an id that does not exist.
		    	int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean save_after_expanding = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename still passes this test. savePlaylist later rejects it with
				// ERROR_SAVING.
				if(!"".equals(filename))
					save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			    // No point in doing anything if we have been asked to cancel or if there's no playlist to expand
		    	if(cancelled){
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				    broadcastError(null, source_playlist.id);
				    playlist = null;
		    	}
				else if(source_playlist != null){
					// Get the application resources holding the string arrays
		    		Resources res = getResources();

					if(res != null){
						String[] files = null, titles = null, descriptions = null, track_types = null;

						// The expander is kept in the field before expand runs so onStartCommand
						// and onDestroy can cancel it midway.
						expander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.name);

						if(expander != null){
							files = res.getStringArray(files_res_id);
							titles = res.getStringArray(titles_res_id);
							descriptions = res.getStringArray(descriptions_res_id);
							track_types = res.getStringArray(track_types_res_id);

						    // The expanded playlist inherits these settings from its source.
						    expander.description = source_playlist.description;
						    expander.info = source_playlist.info;
						    expander.annotation = source_playlist.annotation;
						    expander.image = source_playlist.image;

		    				// Expand the playlist
							playlist = expander.expand(files, titles, descriptions, track_types).build();
						}
						else
							playlist = null;
					}
					else
						playlist = null;
				}
				else
					// We did not have a valid source playlist to work with
					playlist = null;

				// If the expander was cancelled
				if(expander != null && expander.isCancelled()){
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);

					// The id was captured before expanding, so the error names the playlist that
					// was being expanded.
					broadcastError(null, playlist_id);
				}
				else if(playlist != null){
					playlistExpanded(playlist, source_playlist, playlist_id, save_after_expanding, filename);
				}
				else if(!cancelled){
					// Set the status to ERROR_EXPANDING and broadcast an appropriate error message
					status = PlaylistStatus.ERROR_EXPANDING;
		    		setStatus(status);

					broadcastError(null, playlist_id);
	    		}
		    }
		    else{
	    		status = PlaylistStatus.ERROR_EXPANDING;
	    		setStatus(status);

	    		broadcastError(null, null);
	    	}
		}
		else if(ACTION_SAVE.equals(action)){
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    Playlist p = sharedPlaylist;

		    // savePlaylist sets SAVING again and ends with SAVED or ERROR_SAVING. A null shared
		    // playlist or an empty filename gives ERROR_SAVING.
		    setStatus(PlaylistStatus.SAVING);
		    
		    savePlaylist(p, filename);
		}
		else if(ACTION_CANCEL.equals(action)){
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, so CANCEL takes effect while
	 * onHandleIntent is still busy. stopSelf ends the service, and intents still queued are not
	 * handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If we've been asked to cancel then set the cancelled flag to true so that
		// any loading or expanding operations are picked up by the onHandleIntent method
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			// Set the cancelled flag
			cancelled = true;

			// If we have a loader or expander then try and call cancel on it so it stops what it's doing
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();

			// Stop the service
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write is not cut off.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		
		super.onDestroy();
	}


	//-------------------------------------------------------
	// Internal helper methods
	//-------------------------------------------------------


	private void setStatus(PlaylistStatus new_status){
		// The field is updated first so broadcasts built right after carry this status. commit()
		// writes synchronously, so readStatus sees it at once.
		status = new_status;
		SharedPreferences prefs = getSharedPreferences(PlaylistManager, Context.MODE_PRIVATE);

		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null){
				editor.putString(PREF_STATUS, new_status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Returns null when cancelled, stale, missing or unreadable. Every case but cancel stores its
	 * own status, and the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_in_millis){
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();

    	if(loader != null){
			try{
				// The time is taken before load, so load duration does not count toward the age.
				long current_timestamp = System.currentTimeMillis(), playlist_age;

				loader.open(this, filename);

				// Check if the loader was asked to cancel or if the loader failed
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.hasFailed())
					return null;

				// Example: saved at 1 000, now 90 000 000, max 86 400 000 gives an age of 89 999
				// 000, which is STALE. A negative age is also STALE.
				playlist_age = current_timestamp - loader.timestamp;

				if(max_age_in_millis > 0){
					if(playlist_age < 0 || playlist_age > max_age_in_millis){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				p = loader.readPlaylist(this);
				
				// The playlist is recent enough, so set the status code to FRESH
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is notified before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(p);
			}
			catch(FileNotFoundException ex){
				// FileNotFoundException is an IOException, so it must be caught first to yield
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex){
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename){
		if(p != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, and onDestroy leaves it uncancelled while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(p);
			
			if(loader != null){
		    	// Save the playlist to a file
		    	try {
					loader.save(this, filename);

					// Set the status to SAVED and broadcast a PLAYLIST_SAVED message
		    		setStatus(PlaylistStatus.SAVED);

		    		Intent intent1 = new Intent();
		    		intent1.setAction(Broadcast_PlaylistSaved);
		    		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		    		
		    		intent1.putExtra(Audio279893_PlaylistManager.EXTRA_FILENAME, filename);
		
		    		broadcastManager.sendBroadcast(intent1);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
		else{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Each error carries the current status name so receivers can tell failures apart. Filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id){
		Intent intent = new Intent();
		intent.setAction(Broadcast_PlaylistError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audio279893_PlaylistManager.EXTRA_STATUS, status.name());
		
		if(filename != null)
			intent.putExtra(Audio279893_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlist_id != null)
			intent.putExtra(Audio279893_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void playlistLoaded(String filename, Playlist playlist){
		if(playlist != null){
	    	// Share the loaded playlist and broadcast a PLAYLIST_LOADED message
			Intent intent = new Intent();
			intent.setAction(Broadcast_PlaylistLoaded);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The playlist is shared before broadcasting so receivers calling getSharedPlaylist
			// get the new one.
			setSharedPlaylist(playlist);
			
			intent.putExtra(Audio279893_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio279893_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void playlistNotLoaded(String filename){
		Intent intent = new Intent();
		intent.setAction(Broadcast_PlaylistNotLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audio279893_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio279893_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * EXPANDED is set before the broadcast. A following save overwrites it with SAVED or
	 * ERROR_SAVING.
	 */
	private void playlistExpanded(Playlist playlist, Playlist source_playlist, String old_playlist_id, boolean save_after_expanding, String filename){
		if(playlist != null){
	    	// Set the status to EXPANDED and broadcast a PLAYLIST_EXPANDED message
			setStatus(PlaylistStatus.EXPANDED);
			
			AudioService.onPlaylistExpanded(playlist);

			if(playlist != null){
				Intent intent = new Intent();
				intent.setAction(Broadcast_PlaylistExpanded);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				setSharedPlaylist(playlist);
				intent.putExtra(Audio279893_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(intent);
			}
			
			if(save_after_expanding)
				savePlaylist(playlist, filename);
		}
		else{
			// Set the status to ERROR_EXPANDING and broadcast an appropriate error message
			setStatus(PlaylistStatus.ERROR_EXPANDING);

			broadcastError(null, old_playlist_id);
		}
	}


	//-------------------------------------------------------
	// Constants
	//-------------------------------------------------------


	private static final String Broadcast_PlaylistLoaded = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String Broadcast_PlaylistNotLoaded = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String Broadcast_PlaylistSaved = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String Broadcast_PlaylistExpanded = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String Broadcast_PlaylistError = getActionPrefix() + "broadcast.ERROR";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * This names the private preferences file that holds PREF_STATUS.
	 */
	private static final String PlaylistManager = "com.pelverel.mp3suaraayamhutan.Audio279893.PlaylistManager";
	
	/**
	 * Extras use a different prefix from actions, so senders must use these constants.
	 */
	private static final String EXTRA_FILENAME = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID";

	// Preference constants
	private static final String PREF_STATUS = "STATUS";
}

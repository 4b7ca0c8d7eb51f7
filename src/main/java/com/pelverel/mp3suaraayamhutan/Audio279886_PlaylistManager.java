/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step from the intent action in onHandleIntent and reporting each outcome with a
 * local broadcast. Each step records a PlaylistStatus in m_status and in private shared
 * preferences, so the static getStatus, isLoading, isExpanding and isSaving can read progress from
 * any context. A successful load or expand replaces the static m_currentPlaylist, which a later
 * expand uses as its source and a later save writes out. Those two steps therefore need a prior
 * load or setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread,
 * before the queue, and mark the running loader or expander as cancelled.
 */
package com.pelverel.mp3suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279886_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist m_currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistExpander m_expander;
	private volatile boolean m_cancelled;
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	/**
	 * Preferences file that holds the status under the key "STATUS", written by setStatus and read
	 * by getStatus.
	 */
	private final static String m_sharedPreferencesFilename =
			"com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager";
	/**
	 * Actions and broadcasts are named under getPrefix(), for example getPrefix() + "action.LOAD";
	 * extras use their own prefix, so senders and receivers must use these same constants.
	 */
	private final static String m_actionPrefix = getPrefix() + "action.";
	private final static String m_broadcastPrefix = getPrefix() + "broadcast.";
	private final static String m_extraPrefix = "com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.";
	private final static String m_actionLoad = m_actionPrefix + "LOAD";
	private final static String m_actionExpand = m_actionPrefix + "EXPAND";
	private final static String m_actionSave= m_actionPrefix + "SAVE";
	private final static String m_actionCancel = m_actionPrefix + "CANCEL";
	private final static String m_broadcastPlaylistLoaded = m_broadcastPrefix + "PLAYLIST_LOADED";
	private final static String m_broadcastPlaylistNotLoaded = m_broadcastPrefix +
			"PLAYLIST_NOT_LOADED";
	private final static String m_broadcastPlaylistExpanded = m_broadcastPrefix +
			"PLAYLIST_EXPANDED";
	private final static String m_broadcastError = m_broadcastPrefix + "ERROR";
	private final static String m_broadcastPlaylistSaved = m_broadcastPrefix +
			"PLAYLIST_SAVED";
	private final static String m_extraStatus = m_extraPrefix + "STATUS";
	private final static String m_extraPlaylistId = m_extraPrefix + "PLAYLIST_ID";
	private final static String m_extraFilename = m_extraPrefix + "FILENAME";
	/**
	 * Age limit in milliseconds; zero or less turns off the age check, and a missing extra becomes
	 * one day in onHandleIntent.
	 */
	private final static String m_extraMaxAge = m_extraPrefix + "MAX_AGE_MILLISECS";
	private final static String m_extraFilesResId = m_extraPrefix + "FILES_RES_ID";
	private final static String m_extraTitlesResId = m_extraPrefix + "TITLES_RES_ID";
	private final static String m_extraDescriptionsResId = m_extraPrefix + "DESCRIPTIONS_RES_ID";
	private final static String m_extraTypesResId = m_extraPrefix + "TRACK_TYPES_RES_ID";
	private final static String m_extraSaveAfterExpand = m_extraPrefix + "SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager m_broadcastManager;

	public static String getPrefix()
	{
		return "com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.";
	}

	// intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context,String filename)
	{
		Intent intent = new Intent(m_actionLoad,null,context,Audio279886_PlaylistManager.class);
		intent.putExtra(m_extraFilename,filename);
		// Zero is set explicitly because leaving the extra out would apply the one-day default.
		intent.putExtra(m_extraMaxAge,0L);
		return intent;
	}

	/**
	 * The STATUS extra is the current m_status name, so receivers tell which step failed from it;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void sendError(String filename,String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(m_broadcastError);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(m_extraStatus,m_status.name());
		if ( filename != null ) broadcast.putExtra(m_extraFilename,filename);
		if ( playlistId != null ) broadcast.putExtra(m_extraPlaylistId,playlistId);
		m_broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reports success as SAVED plus a PLAYLIST_SAVED broadcast, and reports null or empty input or
	 * an IOException as ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
		if ( playlist == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename,null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Keeping the wrapper in m_loader lets a cancel reach it, while onDestroy leaves it alone
		// as long as the status is SAVING.
		m_loader = new Playlist.PlaylistLoader(playlist);
		if ( m_loader == null ) return;
		try
		{
			m_loader.save(this,filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(m_broadcastPlaylistSaved);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(m_extraFilename,filename);
			m_broadcastManager.sendBroadcast(broadcast);

		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename,null);
		}
	}

	public Audio279886_PlaylistManager()
	{
		super("Audio279886_PlaylistManager");
	}

	private void setStatus(PlaylistStatus status)
	{
		m_status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(m_sharedPreferencesFilename,
				ContextWrapper.MODE_PRIVATE);
		if ( sharedPreferences != null )
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if ( sharedPreferencesEditor != null )
			{
				sharedPreferencesEditor.putString("STATUS",status.name());
				// commit() writes synchronously, so once setStatus returns, getStatus in another
				// component sees the new value.
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
			  m_sharedPreferencesFilename,ContextWrapper.MODE_PRIVATE);
		if ( sharedPreferences != null && sharedPreferences.contains("STATUS") )
		{
			rval = PlaylistStatus.valueOf(sharedPreferences.
					getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return rval;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IOException, and the
	 * status then tells which. With maxAge 86,400,000 (one day) and a timestamp 25 hours old, age
	 * is 90,000,000, so the result is STALE and null. A timestamp in the future gives a negative
	 * age and is also stale. A maxAge of 0 always reads.
	 */
	private Playlist loadPlaylist(String filename,long maxAge)
	{
		Playlist rval = null;
		m_loader = new Playlist.PlaylistLoader();
		if ( m_loader != null )
		{
			try
			{
				long now = System.currentTimeMillis();
				m_loader.open(this,filename);
				// A cancel without failure leaves the status at LOADING; onHandleIntent sees the
				// cancelled loader and sets CANCELLED_LOADING.
				if ( m_loader.isCancelled() || m_loader.hasFailed() )
				{
					// just return the null
					if ( m_loader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - m_loader.timestamp;
					if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						rval = m_loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(rval);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rval;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( m_actionLoad.equals(action) )
			{
				// Status is LOADING before the filename is checked, so a bad request briefly shows
				// as loading before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(m_extraFilename);
				long maxAge = intent.getLongExtra(m_extraMaxAge,DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;

				if ( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename,null);
					return;
				}

				playlist = loadPlaylist(filename,maxAge);
				// The cancel test comes first, so a playlist read just before a cancel is reported
				// as cancelled and m_currentPlaylist keeps its old value.
				if ( m_cancelled || m_loader != null && m_loader.isCancelled() ||
						m_expander != null && m_expander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename,null);
				}
				else if ( playlist != null )
				{
					if ( playlist != null )
					{
						Intent broadcast = new Intent();
						broadcast.setAction(m_broadcastPlaylistLoaded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						m_currentPlaylist = playlist;
						broadcast.putExtra(m_extraFilename,filename);
						broadcast.putExtra(m_extraPlaylistId,playlist.id);
						m_broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// The STATUS extra tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(m_broadcastPlaylistNotLoaded);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(m_extraStatus,m_status.name());
					broadcast.putExtra(m_extraFilename,filename);
					m_broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if ( m_actionExpand.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from the last successful load or expand, or from
				// setCurrentPlaylist.
				Playlist source = m_currentPlaylist;
				if ( source == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null,null);
					return;
				}
				String playlistId = source.id;

				// Each id names a string array resource; the four arrays are read and passed to
				// expand in the order files, titles, descriptions, types.
				int filesResId = intent.getIntExtra(m_extraFilesResId,0);
				int titlesResId = intent.getIntExtra(m_extraTitlesResId,0);
				int descriptionsResId = intent.getIntExtra(m_extraDescriptionsResId,0);
				int typesResId = intent.getIntExtra(m_extraTypesResId,0);
				String filename = intent.getStringExtra(m_extraFilename);
				// An empty filename turns off the save; a null filename still passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) && intent.
						getBooleanExtra(m_extraSaveAfterExpand,false);

				Playlist playlist = null;
				if ( m_cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null,source.id);
					return;
				}
				else if ( source != null )
				{
					Resources resources = getResources();
					if ( resources != null )
					{
						// The expander gets the source id and name here; description, info,
						// annotation and image are copied just below.
						m_expander = new Playlist.PlaylistExpander(source.id,source.name);
						if ( m_expander != null )
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							m_expander.description = source.description;
							m_expander.info = source.info;
							m_expander.annotation = source.annotation;
							m_expander.image = source.image;
							Playlist.PlaylistExpander expanded = m_expander.expand(files,titles,
									descriptions,types);
							playlist = expanded.build();
						}
						else playlist = null;
					}
					else playlist = null;
				}

				// A cancel during expand takes priority over a built playlist, which is then
				// dropped.
				if ( m_expander != null && m_expander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null,playlistId);
				}
				else if ( playlist != null )
				{
					setStatus(PlaylistStatus.EXPANDED);


					// The order is: AudioService is told, then the current playlist is replaced
					// and broadcast, and only then is the optional save made.
					AudioService.onPlaylistExpanded(playlist);

					if ( playlist != null )
					{
						Intent broadcast = new Intent();
						broadcast.setAction(m_broadcastPlaylistExpanded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						m_currentPlaylist = playlist;
						broadcast.putExtra(m_extraPlaylistId,playlist.id);
						m_broadcastManager.sendBroadcast(broadcast);
					}

					if ( saveAfterExpand ) savePlaylist(playlist,filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null,playlistId);
				}
			}
			else if ( m_actionSave.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = m_currentPlaylist;
				String filename = intent.getStringExtra(m_extraFilename);
				savePlaylist(playlist,filename);
			}
			else if ( m_actionCancel.equals(action) )
			{
				// onStartCommand handles cancel
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled when the service stops, unless a save is
		// in progress, so a save is not cut off.
		if ( m_status != PlaylistStatus.SAVING && m_loader != null &&
				( m_loader.isPending() || m_loader.isRunning() ) )
		{
			m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( m_expander != null && ( m_expander.isPending() || m_expander.isRunning() ) )
		{
			m_expander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist()
	{
		return m_currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		m_currentPlaylist = newPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// This literal equals m_actionCancel, that is getPrefix() + "action.CANCEL".
		if ( intent != null && "com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
		{
			// The flag is never reset, so every later load or expand handled by this instance
			// reports as cancelled; saves are unaffected.
			m_cancelled = true;
			if ( m_loader != null )
			{
				m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( m_expander != null )
			{
				m_expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent,flags,startId);
	}
}

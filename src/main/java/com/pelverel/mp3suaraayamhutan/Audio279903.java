/*
 * Runs a music-player screen. It lists a playlist in a RecyclerView, mirrors the bound
 * AudioService in a seek bar, time labels, a title and play/pause buttons, and sends play, pause,
 * stop, next and previous requests to that service as start-service intents. The playlist is built
 * straight from resource arrays, or, when it is expandable, a playlist manager service loads,
 * expands and saves it and answers through local broadcasts. onStart binds the service and
 * registers the receivers, and onStop undoes both, so service-driven UI updates arrive only
 * between those calls. Shuffle and repeat modes are stored in shared preferences and pushed into
 * both the activity's playlist and the service's playlist.
 */
package com.pelverel.mp3suaraayamhutan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, row click listener and row menu listener, so the control buttons
 * and the PlaylistAdapter call straight back into this activity.
 */
@SuppressWarnings("deprecation")
public class Audio279903 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener 
{
	private static boolean initialized = true;
	
	/**
	 * Static, so it is shared by every instance of this screen; within this class only
	 * isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means the label id has not been looked up yet. onCreate fills it from AppLabels, and the
	 * share actions use it for the fallback text when no track description is available.
	 */
	int brandResId = -1;
	private int toolbarColor;
	
	/**
	 * The pending request is remembered across the permission dialogs and the system settings
	 * screen. The type is 1, 2 or 3 for ringtone, notification or alarm sound, and the argument is
	 * the playlist position. Both fields go back to -1 once the request is carried out or dropped.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionArg = -1;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	
	private AudioService audioService;
	private Toast toast = null;

	/**
	 * Starting tint for the controls. applyToolbarTheme replaces it with the toolbar theme's text
	 * colour or the swatch title colour. tintColor then becomes an inactive shade of it, which the
	 * shuffle and repeat indicators use when they are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested records that bindService
	 * has already been called, so onStart and playTrack do not bind twice, and onStop still
	 * unbinds when the connection has not come up yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which entries the row context menu offers and whether
	 * onContextItemSelected acts on them. shareMenuEnabled keeps or removes the share item in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every titleBlinker tick to alternate the visibility of the elapsed-time label.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none.
	 * onServiceConnected or refreshList, whichever runs with both a playlist and a service, uses
	 * it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A uri equal to this value makes isNewHtml false, so the track info dialog skips the HTML
	 * fetch for that stream and shows empty Shoutcast info. It survives recreation under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Called when the audio service binding is up. This is the point where the activity and the
	 * service agree on one playlist and where pending auto-play finally runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder carries a reference to the service. The null checks below cover a get()
			// that returns null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			updateControls();
			
			// A paused service on this playlist restarts the blinking time label, because a fresh
			// activity does not see the Paused broadcast that came earlier.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(titleBlinker != null)
					titleBlinker.start();
			}
			// An empty service adopts this activity's playlist. If the service already holds the
			// same playlist, the activity takes the service's instance, and the adapter is pointed
			// at it, so both sides share one current index and state. A different playlist in the
			// service is left as it is.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResume(false);
				}
				else 
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
		
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Because && binds tighter than ||, this reads as "stopped, or paused on some
				// other playlist". For example, a service paused on this playlist gives false, so
				// auto-play does not override the user's pause.
				boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
				// An explicit track index wins over the generic pending flag. Both are cleared
				// whether or not playback starts, so auto-play is tried at most once per launch.
				if(autoPlayTrack >= 0)
				{
					if(mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false; 
				}
				else if(autoPlayPending)
				{
					if(mayAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators follow the stored preferences, not the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On connect, the cache service is switched to the shared cache file and this screen's own
		// cache file is merged into it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio279903_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Also clears the link field so it cannot be used after the cache service goes away.
			cacheServiceLink = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheManager cacheServiceLink;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * While running, each tick toggles the elapsed-time label between visible and invisible.
	 * Paused states start it; stopTitleBlinking and onStop stop it and leave the label visible.
	 */
	private	BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
		        blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service once a second to move the seek bar and the time label. It reposts itself
	 * only while isPlaying holds, so pausing or stopping ends the loop without an explicit cancel.
	 */
	private Runnable progressRunnable = new Runnable() 
	{
		@Override
		public final void run() 
		{
			if(audioService != null && seekBar != null)
			{
				final int position = audioService.getCurrentPosition();
				// A position of -1 means the service has no position, so the label falls back to
				// 0:00.
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Reconciles the cache service's records for every playlist track with the files on disk and
	 * with the playback state, then refreshes the list rows if anything changed. activity must be
	 * assigned before execute, because doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio279903 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean updated = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// When storageReady is false no file is checked, so every record marked downloaded
				// is treated as missing and reset. networkReady only gates the start of queued
				// downloads.
				boolean storageReady = NetworkState.isAvailable();
				boolean networkReady = NetworkState.isConnected();

				if(activity.audioService != null)
				{
					boolean isPlaylistSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is compared instead
					// of its current track.
					AudioItem currentTrack = isPlaylistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						if(isCancelled())
							break;

						AudioItem track = activity.playlist.getItem(trackIndex);
						if(track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentTrack);
							if(activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record that claims a completed download is reset to not
								// downloaded when its file is absent. For example, a file deleted
								// by the user flips the row back to downloadable.
								if(cacheItem.downloaded)
								{
									boolean exists = false;
									if(storageReady)
									{
										if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
											File cacheFile = new File(cachePath);
											exists = cacheFile.exists();
										}
									}
									if(!exists)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else 
								{
									// The state says DOWNLOADED but the flag does not. An existing
									// file restores the flag; otherwise the state drops to NONE.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = false;
										if(storageReady)
										{
											if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
												File cacheFile = new File(cachePath);
												exists = cacheFile.exists();
											}
										}
										if(exists)
											activity.audioCacheService.setDownloaded(uri, true);
										else 
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										updated = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued tracks start downloading once the network is up, but live
								// streams and non-downloadable items are skipped. A PLAYING or
								// STREAMING mark on any track other than the service's current one
								// is turned into STOPPED.
								if(networkReady && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(track.isDownloadable() && !track.type.isLiveStream())
										activity.audioCacheService.download(track.uri);
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if(!isPlaylistSame || !isCurrent)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state, so its row shows what is actually happening.
							if(isPlaylistSame && isCurrent)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else 
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound service only the file checks run. The continue statements
					// skip records that are already consistent, so updated only turns true when
					// something was repaired.
					int trackCount = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						if(isCancelled())
							break;

						AudioItem track = activity.playlist.getItem(trackIndex);
						if(track != null)
						{
							String uri = track.uri;
							if(activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.downloaded)
								{
									boolean exists = false;
									if(storageReady)
									{
										if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
											File cacheFile = new File(cachePath);
											exists = cacheFile.exists();
										}
									}
									if(!exists)
										activity.audioCacheService.setDownloaded(uri, false);
									else 
										continue;
								}
								else 
								{
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = false;
										if(storageReady)
										{
											if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												String cachePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
												File cacheFile = new File(cachePath);
												exists = cacheFile.exists();
											}
										}
										if(exists)
											activity.audioCacheService.setDownloaded(uri, true);
										else 
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									else 
										continue;
								}
								updated = true;
							}
						}
					}
				}
			}
			
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean updated = (Boolean)result;
			// A cancelled task never touches the adapter. onStop cancels it and drops the
			// reference.
			if(!isCancelled() && updated)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Text shown by track info dialog 2. showTrackInfo fills these fields, onPrepareDialog reads
	 * them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The track whose info is being fetched. While it is non-null after recreation, onCreate loads
	 * the playlist without an age limit.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The metadata or HTML loader currently running. The progress dialog's cancel handler and
	 * onDestroy cancel it.
	 */
	AsyncLoader infoTask;

	private View trackInfoView;
	/**
	 * True when the manager service builds the playlist rather than onCreate. This controls the
	 * refresh menu item, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification. It makes
	 * track 0 play once a service and a playlist are both present.
	 */
	private boolean autoPlayPending;
	private boolean wasPaused;
	/**
	 * The last text passed to setTrackTitle. Comparing it with the no_track string decides whether
	 * broadcasts and updateControls may overwrite or blank the title.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * shows it later. needRefreshAction keeps the refresh item in the menu at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	/**
	 * Builds the share text for a track. Example: title Song, artist A, no album and year 1999
	 * give "Song (A, 1999)", followed by " " and the uri when it is shareable, all wrapped in the
	 * listening_to string. Without a title only the uri is used, and a null track or an empty
	 * result returns "" with no wrapping.
	 */
	private String getNowPlayingText(AudioItem track)
	{
		String text = "";
		if(track != null)
		{
			String title = track.title;
			String artist = track.artist;
			String album = track.album;
			String year = track.year;
			
			if(title != null && title.length() > 0)
			{
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if(hasArtist)
					{
						title += artist;
						if(hasAlbum)
							title += ", " + album;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasAlbum)
					{
						title += album;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasYear)
						title += year;
					title += ")";
				}

				if(track.hasShareableUri())
				{
					if(title.length() > 0)
						title += " ";
					title += track.uri;
				}
	
				text = title;
			}
			else
			{
				String uri = track.uri;
				text = (uri != null && uri.length() > 0) ? track.uri : "";
			}
		}

		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Second permission step for setting a sound. It records the request, asks for storage write
	 * permission when it is missing, with a rationale dialog first if the system wants one, and
	 * otherwise sets the sound right away. The permission request code is the sound type itself,
	 * so onRequestPermissionsResult can tell which sound to set.
	 */
	private void setSoundWithPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionArg = position;
		if(ContextCompat.checkSelfPermission(Audio279903.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(Audio279903.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
				  new DialogInterface.OnClickListener()
				  {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter, because this listener
								// runs after the method has returned.
								ActivityCompat.requestPermissions(Audio279903.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				  },
				  new DialogInterface.OnCancelListener()
				  {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionArg = -1;
					}
				  });
			}
			else
				ActivityCompat.requestPermissions(Audio279903.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else 
		{
			// Permission is already granted. Types outside 1 to 3 do nothing here, but the pending
			// request is still cleared.
			switch(type)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist JSON, passing the maximum age in milliseconds.
	 * The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.action.LOAD", null, Audio279903.this, Audio279903_PlaylistManager.class);
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279903_playlist.json");
		intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Entry point for the info loaders' results. The work is posted to the handler, which was
	 * created with the activity on the main thread, so the dialogs are only touched there. The
	 * progress dialog 3 is removed first and then dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
	{
		infoTask = null;
		trackInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			  {
				@Override
				public void run()
				{
					removeDialog(3);

					String infoShoutcast = "";
      				// ShoutcastInfo.empty() is compared by reference. A real result adds the song
      				// title under the track title, separated by a blank line, and builds a block
      				// of status, listener and bitrate lines.
      				if(info != null && info != ShoutcastInfo.empty())
					{
						String endLine = System.getProperty("line.separator");
						if(info.getSongTitle().length() > 0)
							infoTitle = track.title + endLine + endLine + info.getSongTitle();
						else 
							infoTitle = track.title;

						int statusID = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						infoShoutcast += getString(statusID);
						infoShoutcast += endLine;
						infoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						infoShoutcast += endLine;
						infoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						infoShoutcast += endLine;
						infoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						infoShoutcast += endLine;
						infoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else 
						infoTitle = track.title;

					Audio279903.this.infoShoutcast = infoShoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// this path.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = track.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(track.uri);
				}
			  });
		}
	}

	/**
	 * SHUFFLE only recolours the current icon with the accent. Every other mode restores the plain
	 * shuffle icon in the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and, separately, to the service's playlist, then
	 * persists it and optionally shows a toast. Turning shuffle on reshuffles the activity
	 * playlist each time, so toggling on twice gives two different orders.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// the activity's playlist was already shuffled above
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPrefs();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				// getShuffleMode reads this key back, so the indicator, the menu check mark and
				// the next toggle all follow the stored value rather than the playlist field.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the plain repeat icon; both
	 * are drawn in the accent colour. OFF and any other value use the plain icon in the inactive
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			switch(repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first so that its next track decision uses the new mode. The activity's
	 * playlist, the indicator and the stored preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPrefs();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Exactly one of play and pause is visible. A service that is playing some other playlist
	 * counts as not playing, so this screen still offers play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingCurrentPlaylist();
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private boolean isNewHtml(String html)
	{
		// A null uri counts as not new.
		return html != null && !html.equals(lastBadHtml);
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. Otherwise the service always ends
		// up holding newPlaylist.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.sync();
				// When the service's playlist is not the one this activity held, the handover goes
				// ahead only if it is the same playlist as the new one. A foreign playlist keeps
				// playing untouched because of the early return.
				if(!servicePlaylist.matches((Object)playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's own index is trusted when it still points at its current item.
					// Otherwise the now-playing item is looked up in the new list, first as an
					// item and then by uri. An index that is not valid in the new list leaves its
					// current index unchanged.
					int foundIndex = servicePlaylist.getCurrentIndex();
					if(foundIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if(nowPlayingItem != null)
						{
							foundIndex = newPlaylist.indexOf(nowPlayingItem);
							if(foundIndex == -1)
								foundIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
						}
						else
							foundIndex = -1;
					}
					if(newPlaylist.isValidIndex(foundIndex))
						newPlaylist.setCurrentIndex(foundIndex);
				}
				// The new list takes over the service's state, so rows drawn from it show play or
				// pause correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reflects service broadcasts in the controls, but only while the service plays this
	 * activity's playlist; broadcasts about other playlists are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if(isPlayingCurrentPlaylist())
			{
				if("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.STATE");
					// valueOf throws for a missing or unknown state string, so the service must
					// always send a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch(state)
					{
						// While preparing, the pause button is shown already, the seek bar and
						// time are reset, and the title is taken from the service.
						case Preparing:
							if(audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopTitleBlinking();
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							stopTitleBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if(titleBlinker!= null)
								titleBlinker.start();
							break;
						// The title is blanked on stop unless it already shows the no_track text,
						// which is then left in place.
						case Stopped:
							if(seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopTitleBlinking();
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so that per-row play and pause
					// marks follow.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						int position = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text shows no_track. A non-empty text arriving while the service is
					// stopped blanks the title, unless the title already reads no_track.
					String title = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.NOW_PLAYING_TEXT");
					if(title == null || title.length() == 0)
						title = getString(R.string.no_track);
					else
					{
						if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							title = "";
					}
					setTrackTitle(title);
				}
				else if("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.pelverel.mp3suaraayamhutan.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");
					if(message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// Results from the playlist manager. LOADED and EXPANDED both replace the activity's
			// playlist and hand it to the service. NOT_LOADED triggers an expansion, and the
			// expanding error hides the refresh spinner.
			if("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it compares the service's playlist
				// with the old one. With no service it stays false.
				boolean resumeAfterReload = false;
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					resumeAfterReload = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				// The stored modes override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	
				Playlist loadedPlaylist = Audio279903_PlaylistManager.getCurrentPlaylist();
	 			if(loadedPlaylist != null)
	 			{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				
					// A loaded playlist is saved right away. The expanded branch below does not
					// save, since the expand request already asked the manager to save afterwards.
					savePlaylist();

					if(resumeAfterReload)
					{
						// audioService is not null here, because resumeAfterReload can only be
						// true when a service was found above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateControls();
					if(audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
			    	{
		    			if(titleBlinker != null)
		    				titleBlinker.start();
			    	}
	 			}
			}
			else if("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{	
				expandPlaylist();
			}
			else if("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean resumeAfterReload = false;
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					resumeAfterReload = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	
				Playlist loadedPlaylist = Audio279903_PlaylistManager.getCurrentPlaylist();
	 			if(loadedPlaylist != null)
	 			{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if(resumeAfterReload)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
	
				hideRefreshProgress();
			}
			else if("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{				
			}
			else if("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// valueOf throws for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A single Toast is reused, so quick successive messages replace each other instead of
	 * queueing.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Recolours every control. A swatch of -1 means the colour comes from the toolbar theme's text
	 * colour; if that theme is missing, accentColor keeps its previous value. tintColor is derived
	 * from accentColor, so the accent must be settled first.
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		if(swatchColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(theme != 0)
				accentColor = swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			accentColor = swatchColor;

		tintColor = accentColor;
		
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(theme != 0)
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);

		final ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setTextColor(accentColor);

		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setTextColor(accentColor);

		final ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null)
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		final ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		final ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null)
			indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		final ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null)
			indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if(timeTotal != null)
			timeTotal.setTextColor(accentColor);
	}

	/**
	 * A toolbar colour of -1 leaves the controls' background as it was; the title colour is always
	 * passed on.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
	{
		if(toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarTheme(titleColor);
	}

	/**
	 * True only when both sides exist and the service holds the same playlist. Most controls use
	 * this check to decide whether to talk to the service.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 no runtime check exists, so writing system settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		int sdkVer = android.os.Build.VERSION.SDK_INT;
		if(sdkVer >= 23)
			result = Settings.System.canWrite(Audio279903.this);
		return result;
	}

	/**
	 * A missing telephony manager is treated as a phone. Only PHONE_TYPE_NONE counts as a device
	 * without a cellular radio.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in this order: mounted external storage, a playlist, a valid position, not a live
	 * stream, and for ringtones a phone radio. Each failure shows its own toast. On success,
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int soundType)
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem track = null;
			if(playlist != null)
			{
				if(playlist.isValidIndex(position))
					track = playlist.getItem(position);
				if(track != null)
				{
					if(track.type.isLiveStream())
					{
						String soundTypeName = getSoundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isCellular = isCellularPhone();
						if(!isCellular && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String soundTypeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String s)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void setTotalTimeText(String s)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * Always yields audio_event.
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase()) + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws. setAsSound, the
	 * only caller, passes just those three.
	 */
	private String getSoundTypeName(int type)
	{
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons still see the
	 * intended title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Moves the activity playlist to the position, hands the playlist to the service and sends a
	 * play intent for that index. If no binding exists yet, it binds with the same intent so the
	 * controls update on connect. Without an adapter row or a service, only the index moves.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
	
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio279903.this, audioService.getClass());
			intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view forces setTrackTitle and updateControls to look it up
			// again.
			trackTitleView = null;
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Seeds the manager with a playlist built only from the path and the current modes. The track
	 * resource array ids and the JSON file name travel in the intent. The reply, PLAYLIST_EXPANDED
	 * or an ERROR with ERROR_EXPANDING, hides the spinner shown here.
	 */
	private void expandPlaylist()
	{
		 Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279903_PlaylistManager.class);
		 Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio279903.this);
		 expander.path = "Audio279903/playlist_765276_495624_279903";
		 expander.folderMode = Playlist.FolderMode.AUTOMATIC;
		 expander.shuffleMode = getShuffleMode();
		 expander.repeatMode = getRepeatMode();
		 expander.ownerClassName = getClass().getName();
		 Audio279903_PlaylistManager.setCurrentPlaylist(expander.build());
		 intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279903_track_files);
		 intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279903_track_titles);
		 intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279903_track_descriptions);
         intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279903_track_types);
		 intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279903_playlist.json");
		 intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		 startService(intent);

		 showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
	 * scroll row saved by savePlaybackState. It then runs the same one-shot auto-play rule as
	 * onServiceConnected, because either the playlist or the service may arrive last.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;
		
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(Audio279903.this, Audio279903.this, Audio279903.this, playlist, R.layout.audio_list_row_audio279903));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
                
		if(playlist != null && audioService != null)
        {
			if(autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			}
			else
				return;

			autoPlayPending = false;
        }                
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row that is no longer bound, are ignored.
		if(position < 0)
			return;

		playTrack(position);
        
		getEventName();
		getActivityTitleForAnalytics();
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pelverel.mp3suaraayamhutan.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to OFF. The playlist and service fallbacks only apply when
	 * no preferences object is returned. valueOf throws if a stored name no longer matches the
	 * enum.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if(preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else 
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if(preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else 
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state and index, in this activity's private preferences.
     */
    private void savePlaybackState()
    {
		if(layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The group id encodes the action and the item id the row position; onContextItemSelected
	 * decodes both. The ringtone entry is offered only on devices with a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if(track != null)
			{
				contextMenu.setHeaderTitle(track.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			if(ringtoneEnabled && isCellularPhone())
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Button handler. Play hands the activity playlist to the service and plays its current index,
	 * or 0 without a playlist. Prev and next control the service only when it plays this playlist;
	 * otherwise they just move this playlist's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;

		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.prev)
		{
			if(isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL is treated as on and toggles to SEQUENTIAL.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
			// naming the new mode.
			switch(getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position; -1 is passed straight to the base class.
		int index = item.getItemId();
		if(index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch(groupId)
		{
			// Shows progress dialog 3. Its onPrepareDialog picks and starts the matching metadata
			// loader for trackInfoItem.
			case 6:
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if(track != null)
					{
						trackInfoItem = track;
						showDialog(3);
					}
				}
				return true;
			}
			// Setting a sound first needs permission to write system settings, then storage
			// permission. A missing first permission detours through
			// requestWriteSettingsPermission, which resumes here through onActivityResult.
			case 1:
			{
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						setSoundWithPermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				return true;
			}
			case 2:
			{
				if(notificationEnabled)
				{
					if(canWriteSettings())
						setSoundWithPermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				return true;
			}
			case 3:
			{
				if(alarmEnabled)
				{
					if(canWriteSettings())
						setSoundWithPermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				return true;
			}
			case 4:
			{
				if(shareEnabled)
				{
					int messageID = 0;
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if(track != null)
						{
							String desc = getNowPlayingText(track);
							// Falls back to the app label inside the listening_to text when the
							// track yields no description.
							String text = (desc.length() != 0) ? desc : getString(R.string.listening_to, AppLabels.getLabel(Audio279903.this, brandResId));
								
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else 
							messageID = R.string.error_could_not_get_selected_item;
					}
					else
						messageID = R.string.error_no_playlist;

					if(messageID != 0)
						Toast.makeText(Audio279903.this, messageID, Toast.LENGTH_LONG).show();
					else if(intent != null)
						startActivity(intent);
				}
				return true;
			}
			case 11:
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from RequestCodes, so this
						// autoplay intent and the playlist load intent are not merged with earlier
						// ones that share a code.
						int requestCode = RequestCodes.next();
						final String trackTitle = track.title;

						final Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.PLAY", null, Audio279903.this, AudioService.class);
						intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", index);
						intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
						if(playlist != null)
							intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_ID", playlist.id);
						intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX", Audio279903_PlaylistManager.getActionPrefix());
						if(trackTitle != null && !trackTitle.isEmpty())
							intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TITLE", trackTitle);
						Intent loadIntent = Audio279903_PlaylistManager.createLoadIntent(Audio279903.this, "Audio279903_playlist.json");
						// The audio service receives a pending load intent for this playlist's
						// JSON file together with the play request.
						intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio279903.this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(Audio279903.this, requestCode, intent, 0);
						if(autoPlayIntent == null)
						{
							Toast.makeText(Audio279903.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// The bound cache service is used directly when available. Otherwise the
						// same download is requested by starting the cache service with the
						// DOWNLOAD action.
						if(audioCacheService != null)
							audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
						else 
						{
							Intent downloadIntent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 12:
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if(audioCacheService != null)
							audioCacheService.download(track.uri);
						else 
						{
							Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", track.uri);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			case 13:
			{
				if(playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(index);
					if(track != null)
						audioCacheService.cancelDownload(track.uri);
				}
				return true;
			}
			case 14:
			case 15:
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:
			{
				// Pause and stop apply only to the row the service is actually playing; for any
				// other row they do nothing.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 0;
					audioService.setResume(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio279903.this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}
			case 17:
			{
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 0;
					audioService.setResume(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio279903.this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
			case 18:
			{
				if(audioService != null && playlist != null)
				{
					boolean handled = false;
					// On the playing row, playback seeks to 0 and the stored progress is reset.
					// For any other row only the stored progress is cleared, which needs the cache
					// service.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 0;
						audioService.setResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						handled = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						handled = true;
					}

					if(handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19:
			{
				if(playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if(track != null)
					{
						if(audioCacheService != null)
							audioCacheService.deleteCache(track.uri);
						else 
						{
							Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio279903_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{			
		return adHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The request code is the sound type given by setSoundWithPermission. A denial, or an empty
	 * result from an interrupted request, sets nothing. The pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionArg = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
		// was granted, flow continues into the storage permission step with the remembered type
		// and position; otherwise the request is dropped.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionType != -1 && pendingPermissionArg != -1)
					setSoundWithPermission(pendingPermissionType, pendingPermissionArg);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share the one click listener, which tells them apart by the which argument.
	 * Dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener newPositiveListener, DialogInterface.OnCancelListener newOnCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio279903.this);
		builder.setMessage(message)
		 	.setPositiveButton(android.R.string.ok, newPositiveListener)
		 	.setNegativeButton(android.R.string.cancel, newPositiveListener)
		 	.setOnCancelListener(newOnCancelListener)
			.create()
			.show();
	}

	/**
	 * First permission step. It records the request and explains it in a dialog. OK opens the
	 * system write-settings screen for this package with request code 50; cancel or dismiss clears
	 * the request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionArg = position;
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
		  new DialogInterface.OnClickListener()
		  {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelverel.mp3suaraayamhutan"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionArg = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionArg = -1;
						break;
				}
			}
		  },
		  new DialogInterface.OnCancelListener()
		  {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionArg = -1;
			}
		  });
	}

	/**
	 * Builds the controls and list, restores saved state, and then obtains the playlist in one of
	 * three ways. If the manager is idle and the playlist is expandable, it loads the saved file.
	 * If the manager is idle and the playlist is not expandable, it builds the playlist from
	 * resources right away. If the manager is busy, it waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = null;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio279903_activity_title);

		// The controls layout is inflated into the stub before any of its buttons are looked up
		// below.
		final ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(-1);
			if(controlStub.inflate() == null)
				controlStub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(brandResId == -1)
			brandResId = AppLabels.getLabelId(Audio279903.this);

		boolean waitingForExpand = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means an info lookup was interrupted by recreation.
			if(trackInfoItem != null)
				waitingForExpand = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		intent = getIntent();
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh launch that did not come from a notification auto-plays. Recreation or a
		// tap on the player notification must not restart playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		if(!Audio279903_PlaylistManager.isLoadingOrExpanding(Audio279903.this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio279903_track_types, R.array.Audio279903_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;

				// A maximum age of 0 is passed while an info dialog is being restored; otherwise
				// the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				boolean noExpire = showingTrackInfo || waitingForExpand;
				loadPlaylist(noExpire ? 0 : (24 * 60 * 60 * 1000L));
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio279903.this);
				expander.path = "Audio279903/playlist_765276_495624_279903";
				expander = expander.fromResources(Audio279903.this, R.array.Audio279903_track_files,
                             				  R.array.Audio279903_track_titles,
                             				  R.array.Audio279903_track_descriptions,
                             				  R.array.Audio279903_track_types);
				expander.folderMode = Playlist.FolderMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
        	
				refreshList();
	        }
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio279903_track_types, R.array.Audio279903_track_files);
				// The manager is already busy, so onCreate only decides whether a refresh action
				// is needed and shows the spinner while an expansion runs.
				needRefreshAction = playlistExpandable;
			}
			if(Audio279903_PlaylistManager.isExpanding(Audio279903.this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);				

		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// -1 derives the initial colours from the toolbar theme until onToolbarSwatchReady
		// supplies real ones.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView()
	{
		int layoutId = R.layout.audio_main;
		setContentView(layoutId);		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if(trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live only while the info dialog is showing; otherwise
		// the offset is not written.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		wasPaused = true;
		
		Object retained = super.onRetainCustomNonConfigurationInstance();
		return retained;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves the list position while the activity is still visible, so refreshList can scroll
		// back to it.
		savePlaybackState();

		wasPaused = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if(item != null)
				{
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
				
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat entries that match the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if(submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = submenu.findItem(id);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menuId = item.getItemId();

		boolean handled = false;
		switch(menuId)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Prefers the service's now-playing text when a track is prepared, then this
			// playlist's current item, then the app label. The uri is appended only when the item
			// says it is shareable.
			case R.id.share:
			{
				String text = "";
				if(audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem current = audioService.getCurrentItem();
					if(current != null && current.hasShareableUri())
					{
						if(text.length() > 0)
							text += " ";
						text += current.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					text = getNowPlayingText(playlist.getCurrentItem());
				
				if(text.length() == 0)
					text = getString(R.string.listening_to, AppLabels.getLabel(Audio279903.this, brandResId));
							
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
	 
				handled = true;
				break;
			}

			// handled stays false for both shuffle entries, so the base class also receives these
			// selections after the mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio279903.this, audioService.getClass());
					startService(stopIntent);
				}
					
				handled = true;
				break;

			default:
				break;
		}

		if(!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		// Stores the player type from the podcast preferences; the play and start intents in this
		// class send player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action so the service exists even before any track plays. The
        // connection callback then syncs the playlist and runs auto-play.
        if(!serviceBound && !bindRequested)
        {
        	bindRequested = true;
	        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.START", null, Audio279903.this, AudioService.class);
			intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
	        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has dropped the previous one, keeping exactly
        // one registration per start.
        if(audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

        if(setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
		}

        updateControls();
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed according to the manager's last
	 * status: an expansion is repeated, and a saved file is reloaded if it is less than a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if(playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus playlistStatus = Audio279903_PlaylistManager.getStatus(Audio279903.this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000L);
		}
	}

	/**
	 * Tears down what onStart set up. It saves an expandable playlist unless the manager is
	 * already saving or expanding, cancels the cache sync, stops blinking, unbinds, unregisters
	 * the receivers, and forgets cached views so they are looked up again after restart.
	 */
	@Override
	protected void onStop()
	{
        super.onStop();
        
        if(playlistExpandable && !Audio279903_PlaylistManager.isSavingOrExpanding(Audio279903.this))
			savePlaylist();
		
        if(cacheSyncTask != null)
        {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(titleBlinker != null)
			titleBlinker.stop();
		if(currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		if(serviceBound || bindRequested)
		{
			// Unbinds even when the binding was only requested, matching the bindService call made
			// in onStart or playTrack.
			unbindService(playerConnection);
			serviceBound = false;
        	bindRequested = false;
		}

        if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        trackTitleView = null;
        seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Does nothing until the time label has been looked up, which also leaves the blinker running
	 * in that case.
	 */
	private void stopTitleBlinking()
	{
        if(titleBlinker != null && currentTimeView != null)
        {
	        titleBlinker.stop();
       		currentTimeView.setVisibility(View.VISIBLE);
       }
	}

	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshInProgress = false;
	}

	/**
	 * Without a menu item yet, the request is only recorded in refreshInProgress, and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	/**
	 * Redraws the whole control bar from the service. When the service is missing or plays another
	 * playlist, everything resets to 0:00 and the no_track title. Otherwise it fills the duration,
	 * position and title, and restarts the progress poll while playing.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

	    		stopTitleBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the current one only when no title view is cached
					// or the title still shows no_track, so error or custom text is not
					// overwritten.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					String positionString = "0:00";
					if(position != -1)
					{
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					}
					else
						seekBar.setProgress(0);
					setCurrentTimeText(positionString);

					position = audioService.getDuration();
					positionString = "0:00";
					if(position != -1)
						positionString = TimeFormatter.format(position);
					setTotalTimeText(positionString);

      				if(audioService.isPlaying())
      					seekBar.postDelayed(progressRunnable, 1000);
	            }
				else 
					seekBar.setProgress(0);

				// The listener is replaced on each call. A user drag seeks the service only when
				// it plays this playlist, but the time label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{
						if(fromUser && audioService != null) 
						{
							if(isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager saves whatever playlist it currently holds, so it is handed this activity's
	 * playlist before the SAVE intent starts. The reply is PLAYLIST_SAVED or an ERROR broadcast.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279903.PlaylistManager.action.SAVE", null, Audio279903.this, Audio279903_PlaylistManager.class);
		saveIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279903_playlist.json");
		Audio279903_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 fills the info rows from the saved strings. Each of the artist, album, year,
		// Shoutcast and description groups is hidden entirely when its text is empty, and a
		// missing title is shown as track_has_no_title.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					String text = infoTitle;
					if(text == null || text.length() == 0)
						text = getString(R.string.track_has_no_title);
					titleText.setText(text);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(infoArtist != null && infoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(infoAlbum != null && infoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(infoYear != null && infoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(infoDescription != null && infoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the new text has been laid
						// out; scrolling earlier would be clamped to the old content height.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null)
							scrollview.post(new Runnable() 
							{ 
								@Override
								public void run() 
								{ 
									scrollview.scrollTo(0, trackInfoScrollY); 
								} 
							});
					}
				}
				else 
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			if(trackInfoItem != null)
			{
				AudioItem currentTrackInfoItem = trackInfoItem;
				// Live streams fetch their page through HtmlFetchTask unless the uri equals
				// lastBadHtml, in which case the info is shown straight away with empty Shoutcast
				// data.
				if(currentTrackInfoItem.type.isLiveStream())
				{
					boolean newHtml = isNewHtml(currentTrackInfoItem.uri);
					if(newHtml)
					{
						trackInfoItem = currentTrackInfoItem;
                                     
			    		Audio279903$16 htmlCallback = new Audio279903$16(Audio279903.this, currentTrackInfoItem);
			    		HtmlFetchTask htmlBlinkTask = new HtmlFetchTask(htmlCallback);
			    		infoTask = htmlBlinkTask;
		    			htmlBlinkTask.execute(new String[]{currentTrackInfoItem.uri});
		    		}
		    		else 
		    			showTrackInfo(currentTrackInfoItem, ShoutcastInfo.empty());
				}
		    	else
		    	{	
		    		trackInfoItem = currentTrackInfoItem;
		    		
		    		Audio279903$17 metadataCallback = new Audio279903$17(Audio279903.this, currentTrackInfoItem);
		    		// Asset tracks are opened from the assets folder, prefixed with the playlist
		    		// folder when one is set. If opening fails, the task and item are cleared and
		    		// the Audio279903$18 runnable is posted instead of running a loader.
		    		if(currentTrackInfoItem.isAsset())
		    		{
			    		AssetMetadataLoader metadataBlinkTask = new AssetMetadataLoader(metadataCallback);
			    		infoTask = metadataBlinkTask;

						try
						{
							String assetPath = currentTrackInfoItem.uri;
							String folder = playlist.folder;
							if(folder != null && !("".equals(folder)))
								assetPath = folder + "/" + assetPath;

							AssetFileDescriptor assetfd = getAssets().openFd(assetPath);
			    			metadataBlinkTask.execute(new AssetFileDescriptor[]{assetfd});
						}
						catch(IOException ioe)
						{
							ioe.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

                    		if(handler != null)
    							handler.post(new Audio279903$18(Audio279903.this, currentTrackInfoItem));
						}
		    		}
		    		else
		    		{
			    		LocalMetadataLoader metadataBlinkTask = new LocalMetadataLoader(metadataCallback);
			    		infoTask = metadataBlinkTask;
		    			metadataBlinkTask.execute(new String[]{currentTrackInfoItem.uri});
		    		}
		    	}
			}
			else 
			{
        		// Progress dialog 3 shown without a track, as after recreation, posts the
        		// Audio279903$19 runnable rather than starting a loader.
        		if(handler != null)
					handler.post(new Audio279903$19(Audio279903.this));
			}
		}
	}

	/**
	 * Cancels any running info loader so its callback does not run against a destroyed activity,
	 * then drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
	
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);				
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			// Dialog 2 inflates the info view once and keeps it in trackInfoView for
			// onPrepareDialog. OK or cancel clears showingTrackInfo so it is not restored after
			// recreation.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(Audio279903.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Audio279903.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								showingTrackInfo = false;
							}
				  		})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog) 
							{
								showingTrackInfo = false;
							}
				  		}).create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(Audio279903.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the loader and removes the dialog, so the
				// next showDialog(3) builds a fresh one. Without a running task the dialog simply
				// closes.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				  {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				  });
				return dialog;

			default:
				return super.onCreateDialog(id);
		}
	}
}

/*
 * Runs an audio playlist screen: tracks described by resource arrays are listed in a RecyclerView,
 * and playback is driven by sending action intents to a bound AudioService. Local broadcasts from
 * that service update a control bar of play and pause buttons, seek bar, times, title and shuffle
 * and repeat indicators. The playlist is either built at once from the arrays or loaded or
 * expanded by Audio279886_PlaylistManager, whose results come back as broadcasts and are passed on
 * to the service. onCreate prepares views and the playlist, onStart binds the service and
 * registers the receivers, the service connection adopts or supplies the playlist and may
 * auto-play, and onStop saves the playlist, unbinds and unregisters. Shuffle and repeat modes
 * persist in shared preferences. A per-track context menu leads to caching, a track info dialog,
 * sharing, and setting the track as a ringtone, notification or alarm sound through a chain of
 * permission requests.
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
 * Acts as the listener for its own control buttons and, through the PlaylistAdapter built in
 * refreshPlaylistView, for row clicks and row context menus.
 */
public class Audio279886 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances; used only to decide whether the parent activity can be reached with
     * the material style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Playlist shown in the list. Once the service connects, it may be replaced by the service's
     * own instance when both describe the same playlist, so later index and mode changes then act
     * on one shared object.
     */
    private Playlist playlist;
    private int toolbarColor;
    private CacheManager pendingTask;
    /**
     * Background cache reconciliation task; onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide when the title may be
     * replaced or cleared.
     */
    private String statusText;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2) and filled each time in
     * onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Content of dialog 2. An empty or null field hides its heading, divider and text. These
     * fields are written by showTrackInfo or TrackInfoCallbackHandler and kept in the instance
     * state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while spinner dialog 3 is up. If it is non-null at save
     * time, onCreate treats track info as pending after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata or status-page task. It is cancelled when the spinner is cancelled and in
     * onDestroy.
     */
    AsyncLoader loadTask;
    /**
     * URI whose stream status page last failed with code -1 or -3; isNewHtml skips fetching it
     * again. Volatile, so the value written by the fetch callback is seen by later reads on any
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable means the playlist comes from the playlist manager rather than being
     * built here. shouldAutoPlay asks for track 0 to start once on a fresh launch. retainingConfig
     * is set while a configuration change retains the instance.
     */
    private boolean playlistExpandable, shouldAutoPlay, retainingConfig;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu is built or when the menu
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending remembers a spinner request made before refreshMenuItem existed.
     * needRefreshAction keeps the refresh action in the menu for expandable playlists.
     */
    private boolean progressPending, needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible, so the flag is saved and the dialog is refilled
     * after recreation.
     */
    boolean showingTrackInfo;
    /**
     * String resource for the app label used when share text would otherwise be empty; -1 until
     * onCreate resolves it.
     */
    int fallbackTitleRes = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and the playlist position of the chosen
     * track. Both are held across the write-settings and storage permission steps; -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingRingtoneType = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Control bar tints. Both start as a translucent white and are replaced by applyColorTheme.
     */
    private int activeTint = 0xDFFFFFFF, inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Switches for the context menu entries and for the toolbar share action.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
            shareEnabled = true, shareButtonEnabled = true;
    /**
     * Current phase of the blinking time label while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread,
     * where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * autoPlayTrack holds the AutoPlayTrack extra from the launch intent, -1 when absent, and is
     * reset after its single use.
     */
    private int displayRotation = -1, autoPlayTrack = -1;
    /**
     * Bound player service, set in onServiceConnected and cleared in onDestroy. Most controls do
     * nothing while it is null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Play and pause buttons, looked up lazily. updatePlayButtons shows exactly one of the two.
     */
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Its max is the track duration from the service and its progress the position in the same
     * units. refreshControls finds it again, and onStop nulls it.
     */
    private SeekBar seekBar;

    /**
     * Gate for controls and broadcasts. Only while the bound service is playing this screen's
     * playlist do prev, next, seek and service state updates apply here.
     */
    private boolean isPlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio279886_activity_title);
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Gives the base activity the layout to inflate.
     */
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public String[] getParentClassNamesArray()
    {
        // Class names of the activities listed as parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while a configuration change retains this instance; the next onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no menu entries at all.
        if (this.playlist == null || !this.playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        // Each entry uses its group id as the action code and its item id as the row position, and
        // onContextItemSelected decodes both. For example, the share entry for row 5 is group 4,
        // item 5.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // With no item there is no track info entry, only the sound and share actions.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony as well as its switch, since it only makes sense on a
        // device that takes calls.
        if (this.ringtoneEnabled && this.hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Second step of setting a sound, which needs storage write permission. requestCode doubles as
     * the permission request code, so onRequestPermissionsResult resumes with the matching sound
     * type. Despite its name, ringtoneType carries the row position.
     */
    private void setRingtoneWithPermission(final int requestCode, final int ringtoneType)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system wants a rationale, a confirm dialog explains first. OK requests the
            // permission; Cancel, any other button or a dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio279886.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else
            {
                // No rationale needed, so the permission is requested directly; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        }
        else
        {
            // Permission is already held, so it acts now. For example, request code 2 with
            // position 5 calls setAsSound(5, TYPE_NOTIFICATION); other codes do nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so a later activity result cannot replay the request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The item id carries the row position and the group id the action. Items with id -1 and
     * unknown groups go to the base class. Every handled group returns true, even when its checks
     * stop it from acting.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Removes the cached copy of the row's track. It calls the cache service directly when
            // bound, otherwise sends a DELETE intent that starts the service.
            case 19:
            {
                if (this.playlist != null)
                {
                    AudioItem playItem = this.playlist.getItem(position);
                    if (playItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCache(playItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", playItem.uri);
                            this.startService(intent);
                        }
                        break;
                    }
                }
                break;
            }
            // Pause is sent only when the row is the current track of the playlist the service is
            // playing; otherwise nothing happens.
            case 16:
            {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.playerType = 0;
                    this.audioService.setResume(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    break;
                }
                break;
            }
            // Stop follows the same condition as pause.
            case 17:
            {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.playerType = 0;
                    this.audioService.setResume(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                    break;
                }
                break;
            }
            // Resets a row's listening progress to zero. For the current track of the playing
            // playlist, the service also seeks to 0. For other rows only the cache service's
            // stored progress is reset, and only when that service is bound.
            case 18:
            {
                boolean reset = false;
                if (this.audioService != null && this.playlist != null)
                {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.playerType = 0;
                        this.audioService.setResume(false);
                        this.audioService.seekTo(0);
                        reset = true;
                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                        }
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                        reset = true;
                    }
                    // The list is redrawn so the row shows the cleared progress.
                    if (reset)
                    {
                        RecyclerView.Adapter mAdapter = this.recycler.getAdapter();
                        if (mAdapter != null)
                        {
                            mAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Both groups play the row.
            case 14:
            case 15:
            {
                this.playTrack(position);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Download and then play: a PLAY intent for AudioService, wrapped in a PendingIntent,
            // goes to the cache service with autoplay set. Rows that are not downloadable, or that
            // are live streams, fall through without action.
            case 11:
            {
                if (this.playlist != null)
                {
                    AudioItem myItem = this.playlist.getItem(position);
                    if (myItem != null && myItem.isDownloadable())
                    {
                        if (!myItem.type.isLiveStream())
                        {
                            // Fresh request codes keep each PendingIntent separate. With flags 0
                            // the platform would otherwise return an earlier PendingIntent for an
                            // equal intent and request code, and that one keeps its old extras.
                            int analyticRequestCode = RequestCodes.next();
                            Playlist myPlaylist = this.playlist;
                            String playlistManagerPrefix = Audio279886_PlaylistManager.getPrefix();
                            String itemTitle = myItem.title;
                            Intent playIntent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
                            if (myPlaylist != null)
                            {
                                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_ID", myPlaylist.id);
                            }
                            playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX",
                                    playlistManagerPrefix);
                            if (itemTitle != null && !itemTitle.isEmpty())
                            {
                                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TITLE", itemTitle);
                            }
                            // A second PendingIntent, which asks the playlist manager to load the
                            // saved playlist file, travels inside the play intent.
                            Intent loadIntent = Audio279886_PlaylistManager.createLoadIntent(this,
                                    "Audio279886_playlist.json");
                            playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    analyticRequestCode, playIntent, 0);
                            // Without a PendingIntent nothing is started, and the user sees an
                            // error toast.
                            if (autoPlayIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent that carries the PendingIntent as an
                            // extra.
                            if (this.cacheService != null)
                            {
                                this.cacheService.startDownload(myItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", myItem.uri);
                                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            }
            // Download only, for downloadable rows that are not live streams; on the intent path
            // the AUTOPLAY extra is false.
            case 12:
            {
                if (this.playlist != null)
                {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable())
                    {
                        if (!downloadItem.type.isLiveStream())
                        {
                            String uri = downloadItem.uri;
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", uri);
                                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it the case does nothing but still
            // reports the item as handled.
            case 13:
            {
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem cacheItem = this.playlist.getItem(position);
                    if (cacheItem != null)
                    {
                        this.cacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Track info: the item is remembered and spinner dialog 3 is shown; onPrepareDialog(3)
            // then starts the fetch for pendingItem.
            case 6:
            {
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        this.pendingItem = trackItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Shares the row as plain text. describeTrack returns an empty string when the row has
            // neither title nor URI, and the app label is used instead.
            case 4:
            {
                if (this.shareEnabled)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem shareItem = this.playlist.getItem(position);
                        if (shareItem != null)
                        {
                            String shareText = describeTrack(shareItem);
                            if (shareText.length() == 0)
                            {
                                shareText = this.getString(R.string.listening_to,
                                        AppLabels.getLabel(this, this.fallbackTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
            }
            // Alarm, notification and ringtone share one chain. First comes the write-settings
            // permission (requestWriteSettingsPermission, then onActivityResult with code 50),
            // then the storage permission in setRingtoneWithPermission, and finally setAsSound.
            case 3:
            {
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 1:
            {
                if (this.ringtoneEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so only later
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Treats the device as a phone unless it reports PHONE_TYPE_NONE. A missing TelephonyManager
     * also counts as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the toolbar menu from audio_list_options_menu, then trims it. Share is either pinned
     * as an action or removed, and refresh is kept only when needRefreshAction is set.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareButtonEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed (progressPending) starts now that
        // refreshMenuItem is known.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressPending)
            {
                this.startRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater on to the base class overload, which may add its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true at once. Anything left unhandled, including the shuffle entries
     * that never set handled, also goes to the base class, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Refresh saves the list position, then expands the playlist again from the
                // resource arrays. The refresh spinner runs until PLAYLIST_EXPANDED or an
                // expansion error arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text prefers what the service is playing: its now-playing text unless
                // empty or equal to no_track, plus the item's URI when shareable. Without a
                // prepared service, the playlist's current item is described if there is one. If
                // all of this yields nothing, the app label is used.
                String shareText = "";

                if (this.audioService != null && this.audioService.isPrepared())
                {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(this.getString(R.string.no_track)))
                    {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            // A separating space is added only when text already precedes the URI.
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    shareText = describeTrack(item2);
                }

                if (shareText.length() == 0)
                {
                    shareText = this.getString(R.string.listening_to, AppLabels.getLabel(this,
                            this.fallbackTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);

                handled = true;
                break;
            }
            // Shuffle entries leave handled false, so the base class also sees the item after the
            // mode has been applied.
            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat entries take effect, and count as handled, only when a playlist exists.
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            boolean result = super.onOptionsItemSelected(item);

            if (result)
            {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Each time the menu opens, checks the radio items that match the stored shuffle and repeat
     * modes. The OFF default covers any repeat mode other than ONE_TRACK and ALL_TRACKS.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                int id = (this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands this screen's playlist to the service first, so the index sent refers
                // to this list: its current index, or 0 without a playlist.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves, and the list is redrawn to show
                // the new selection.
                if (this.isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    this.startService(prevIntent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter mAdapter = this.recycler.getAdapter();
                        if (mAdapter != null)
                        {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    this.startService(nextIntent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter mAdapter = this.recycler.getAdapter();
                        if (mAdapter != null)
                        {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // change with a toast.
                Playlist.ShuffleMode shuffleMode = this.loadPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing each step with a toast.
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the icon
     * and stores the mode under PLAYLIST_MODE. toastMsg is shown only when non-empty; menu calls
     * pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist enginePlaylist = null;
        if (this.audioService != null)
        {
            enginePlaylist = this.audioService.getPlaylist();
        }

        // The service's list gets its own shuffle only when hasSameOrder reports an order
        // different from the local list. The two fields can refer to one object once
        // onServiceConnected has adopted the service's list.
        if (enginePlaylist != null)
        {
            enginePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isShuffled = (this.playlist != null) ?
                        enginePlaylist.hasSameOrder(this.playlist) : false;
                if (!isShuffled)
                {
                    enginePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning.
                prefsEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            this.showToast(toastMsg);
        }
    }

    /**
     * Only SHUFFLE gets the active tint. SEQUENTIAL and any other value show the plain shuffle
     * icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int tint = this.inactiveTint;
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    tint = this.activeTint;
                    break;
                }
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setShuffleMode, for repeat: service, local playlist, icon, the REPEAT_MODE
     * preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            this.showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int tint = this.inactiveTint;
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK:
                {
                    tint = this.activeTint;
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS:
                {
                    tint = this.activeTint;
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. Empty results (an interrupted
     * request) or a denial do nothing, and every outcome clears the pending pair.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a dismissal
     * goes to cancelListener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * First step of setting a sound on Android 6.0 and later. After a confirm dialog, it opens the
     * system screen that grants write-settings to this package; the result comes back with request
     * code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelverel.mp3suaraayamhutan"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The result code is not consulted. canWriteSettings is checked again, and if it passes, the
     * stored request moves on to the storage permission step.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1)
                {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Managed dialogs: 3 is the indeterminate spinner shown while track info loads, and 2 is the
     * info dialog. Dialog 3 is taken down with removeDialog, which discards it, so the next
     * showDialog(3) builds a fresh spinner and runs onPrepareDialog again.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog resultDialog = null;
        switch (id)
        {
            case 3:
            {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(this.getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the spinner aborts the fetch and forgets the item.
                                // With no task running, the dialog is simply cancelled.
                                if (Audio279886.this.loadTask != null)
                                {
                                    Audio279886.this.loadTask.cancel(true);
                                    Audio279886.this.loadTask = null;
                                    Audio279886.this.pendingItem = null;
                                    Audio279886.this.removeDialog(3);
                                }
                            }
                        }
                );
                resultDialog = loadingDialog;
                break;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing showingTrackInfo stops the dialog from being brought
                                // back after recreation.
                                Audio279886.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio279886.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                resultDialog = infoDialog;
                break;
            }
            default:
            {
                resultDialog = super.onCreateDialog(id);
                break;
            }
        }
        return resultDialog;
    }

    /**
     * For dialog 2, fills the info views from the trackInfo fields. For spinner dialog 3, starts
     * the fetch that will later provide them.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing title is replaced by the track_has_no_title string.
                    textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                // Artist, album, year, stream status and description each follow one rule. When
                // text is present, heading, divider and text are visible; otherwise all three are
                // gone.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio279886.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Three ways to load: a live stream fetches its status page, an asset is opened from
            // the app's assets, and anything else is read by LocalMetadataLoader from its URI.
            AudioItem loadItem = this.pendingItem;
            if (loadItem != null)
            {
                if (loadItem.type.isLiveStream())
                {
                    // A stream whose status page failed last time is not fetched again; its dialog
                    // shows only the title and description.
                    if (this.isNewHtml(loadItem.uri))
                    {
                        this.pendingItem = loadItem;
                        HtmlCallback displayHost = new HtmlCallback(Audio279886.this, loadItem);
                        HtmlFetchTask infoTask = new HtmlFetchTask(displayHost);
                        this.loadTask = infoTask;
                        infoTask.execute(new String[]{loadItem.uri});
                    }
                    else
                    {
                        this.showTrackInfo(loadItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.pendingItem = loadItem;
                    TrackInfoCallbackHandler defaultHandler = new TrackInfoCallbackHandler(Audio279886.this, loadItem);
                    if (loadItem.isAsset())
                    {
                        AssetMetadataLoader inspectHost = new AssetMetadataLoader(defaultHandler);
                        this.loadTask = inspectHost;
                        try
                        {
                            String assetName = loadItem.uri, folder = this.playlist.folder;
                            // Assets sit under the playlist folder when one is set. For example,
                            // folder tracks with uri a.mp3 opens tracks/a.mp3.
                            if (folder != null && !"".equals(folder))
                            {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor assetPath = this.getAssets().openFd(assetName);
                            inspectHost.execute(new AssetFileDescriptor[]{assetPath});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared. The toast
                            // and spinner removal are posted, so they run after the current
                            // showDialog call has finished.
                            e.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;

                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        Toast.makeText(Audio279886.this, R.string.error_inspecting_local_media_file,
                                                Toast.LENGTH_LONG).show();
                                        Audio279886.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        LocalMetadataLoader downloadHost = new LocalMetadataLoader(defaultHandler);
                        this.loadTask = downloadHost;
                        downloadHost.execute(new String[]{loadItem.uri});
                    }
                }
            }
            else
            {
                // With no pending item, as when the spinner is shown without a chosen row, the
                // error and the spinner removal are likewise posted.
                if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(Audio279886.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            Audio279886.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for any non-null URI other than the one that last failed.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Builds dialog 2's content for a live stream. The work runs through the handler, so this can
     * be called from a fetch callback; the spinner is removed before the info appears.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
    {
        this.loadTask = null;
        this.pendingItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                public void run()
                {
                    Audio279886.this.removeDialog(3);

                    String newLine = System.getProperty("line.separator"), expr = "";
                    String title = item.title;

                    // Status lines are added only for real status data; the shared empty instance
                    // is detected by identity. A song title goes under the stream title after a
                    // blank line, so Radio and Tune show as Radio, an empty line, then Tune.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
                    {
                        if (shoutcast.getSongTitle().length() > 0)
                        {
                            title = item.title + newLine + newLine + shoutcast.getSongTitle();
                        }
                        // Any non-zero status reads as online. The lines then list current and
                        // unique listeners, peak, maximum and bitrate.
                        expr = Audio279886.this.getString(shoutcast.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline
                        ) + newLine + Audio279886.this.getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners) + newLine + Audio279886.this.getString(
                                R.string.metadata_peak_listeners, shoutcast.peakListeners
                        ) + newLine + Audio279886.this.getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                                newLine + Audio279886.this.getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
                    Audio279886.this.trackInfoTitle = title;
                    // Streams carry no tags, so artist, album and year are blank and their
                    // sections hide.
                    Audio279886.this.trackInfoArtist = "";
                    Audio279886.this.trackInfoAlbum = "";
                    Audio279886.this.trackInfoYear = "";
                    Audio279886.this.trackInfoShoutcast = expr;
                    Audio279886.this.trackInfoDescription = item.description;
                    Audio279886.this.trackInfoScrollY = 0;
                    Audio279886.this.showingTrackInfo = true;
                    Audio279886.this.showDialog(2);
                    Audio279886.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Told the stream status of one item: the info goes to showTrackInfo. A stream whose status
     * page is not a 7.html (-1) or gave an HTTP error (-3) is remembered in lastBadHtml, so it is
     * not fetched again.
     */
    static final class HtmlCallback implements HtmlFetchTask.Listener
    {
        private final Audio279886 activity;
        private final AudioItem item;

        HtmlCallback(Audio279886 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Success goes straight to showTrackInfo, which posts its work to the main thread.
         */
        public void onShoutcastInfo(ShoutcastInfo info)
        {
            this.activity.showTrackInfo(this.item, info);
        }

        /**
         * Only codes -1 and -3 mark the URI as bad; any other code leaves it to be fetched again
         * next time.
         */
        public void onError(String url, int code)
        {
            if (code == -1 || code == -3)
            {
                this.activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Told the tags of one asset or local item: shows them in dialog 2 in place of the spinner.
     * Without tags the artist, album and year sections stay hidden.
     */
    static final class TrackInfoCallbackHandler implements TrackInfoListener
    {
        private final Audio279886 activity;
        private final AudioItem item;

        TrackInfoCallbackHandler(Audio279886 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * The spinner is removed before the info dialog is shown. A null info leaves artist, album
         * and year empty, so their sections hide.
         */
        public void onTrackInfo(TrackInfo info)
        {
            this.activity.removeDialog(3);
            this.activity.loadTask = null;
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = info != null ? info.artist : "";
            this.activity.trackInfoAlbum = info != null ? info.album : "";
            this.activity.trackInfoYear = info != null ? info.year : "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.pendingItem = null;
            this.activity.showDialog(2);
        }
    }

    /**
     * Order matters here. The controls stub is inflated before buttons are looked up, the recycler
     * exists before the playlist view is refreshed, and saved state is restored before the
     * playlist is requested, because the allowed file age depends on it.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio279886_activity_title);

        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id it has in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
        // Changes in the adapter's contents do not resize the RecyclerView itself.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        // The app label resource is looked up only once.
        if (this.fallbackTitleRes == -1)
        {
            this.fallbackTitleRes = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Track info counts as pending if the dialog was showing or a fetch was under way,
            // that is, a GettingTrackInfo item was saved.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent launchIntent = this.getIntent();
        boolean fromNotification;
        if (launchIntent != null)
        {
            // -1 means no particular track was asked for.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh launch that did not come from the playback
        // notification.
        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, an expandable playlist is requested from it, with
        // results arriving as broadcasts. A fixed playlist is built here from the four resource
        // arrays with the stored modes and shown at once.
        if (!Audio279886_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio279886_track_types,
                    R.array.Audio279886_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // a saved playlist up to one day old is reused unless track info is being restored
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio279886/playlist_765276_495624_279886";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio279886_track_files,
                        R.array.Audio279886_track_titles,
                        R.array.Audio279886_track_descriptions,
                        R.array.Audio279886_track_types);
                trackExpander.folderMode = Playlist.FolderMode.AUTOMATIC;
                trackExpander.shuffleMode = this.loadPlaylistMode();
                trackExpander.repeatMode = this.loadRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, its result arrives through PlaylistManagerReceiver. Only
            // a fresh launch recomputes the flags, and an expansion in progress gets the spinner.
            if (savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio279886_track_types, R.array.Audio279886_track_files);
            }
            if (Audio279886_PlaylistManager.isExpanding(this))
            {
                this.startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyColorTheme use the toolbar theme's text color; onToolbarSwatchReady may
        // apply a different color later.
        this.applyColorTheme(-1);
    }

    /**
     * Binding is guarded by flags and each receiver by a null check, so a second onStart without
     * onStop neither binds nor registers twice.
     */
    protected void onStart()
    {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            // The START action and PLAYER_TYPE 0 go with the bind, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and errors, all
        // through the local broadcast manager.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the idle state until the service connects.
        this.refreshControls();
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from the binder's serviceRef; the code below checks the result for
            // null before using it.
            Audio279886.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio279886.this.serviceBound = true;

            Audio279886.this.refreshControls();

            if (Audio279886.this.audioService != null)
            {
                // A paused session of this playlist starts the blinking time label.
                if (Audio279886.this.isPlayingPlaylist() &&
                        Audio279886.this.audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (Audio279886.this.blinkController != null)
                    {
                        Audio279886.this.blinkController.start();
                    }
                }
            }

            if (Audio279886.this.playlist != null && Audio279886.this.audioService != null)
            {
                Playlist engineList = Audio279886.this.audioService.getPlaylist();
                // If the service holds the same non-empty playlist, that instance replaces the
                // local one and the adapter is pointed at it. If the service holds nothing, the
                // local playlist is handed over. A different non-empty playlist on the service is
                // left alone.
                if (engineList != null && engineList.size() != 0)
                {
                    if (Audio279886.this.playlist.isSamePlaylist(engineList))
                    {
                        Audio279886.this.playlist = engineList;
                        Audio279886.this.audioService.playerType = 0;
                        Audio279886.this.audioService.setResume(false);

                        PlaylistAdapter mAdapter = (PlaylistAdapter)Audio279886.this.recycler.getAdapter();
                        if (mAdapter != null)
                        {
                            mAdapter.setPlaylist(engineList);
                        }
                    }
                }
                else
                {
                    Audio279886.this.audioService.setPlaylist(Audio279886.this.playlist);
                    Audio279886.this.audioService.playerType = 0;
                    Audio279886.this.audioService.setResume(false);
                }

                // An explicit AutoPlayTrack from the launch intent wins over the default auto-play
                // of track 0. As in refreshPlaylistView, either starts only if the service is
                // stopped, or paused on another playlist. Both flags are cleared so this runs once
                // per launch, even if the service reconnects.
                boolean samePlaylist = Audio279886.this.playlist.isSamePlaylist(Audio279886.this.audioService.getPlaylist());
                boolean mayAutoPlay = Audio279886.this.audioService.isStopped() ||
                        Audio279886.this.audioService.isPaused() && !samePlaylist;
                if (Audio279886.this.autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        Audio279886.this.playTrack(Audio279886.this.autoPlayTrack);
                    }
                    Audio279886.this.autoPlayTrack = -1;
                    Audio279886.this.shouldAutoPlay = false;
                }
                else if (Audio279886.this.shouldAutoPlay)
                {
                    if (mayAutoPlay)
                    {
                        Audio279886.this.playTrack(0);
                    }
                    Audio279886.this.shouldAutoPlay = false;
                }
            }

            // The icons follow the stored modes once the service side is known.
            Audio279886.this.updateShuffleIcon(Audio279886.this.loadPlaylistMode());
            Audio279886.this.updateRepeatIcon(Audio279886.this.loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here.
            Audio279886.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio279886.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio279886.this.cacheServiceBound = true;
            Audio279886.this.cacheService.switchCache("audio_cache.dat");
            Audio279886.this.cacheService.mergeCache("Audio279886_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            Audio279886.this.cacheServiceBound = false;
            Audio279886.this.pendingTask = null;
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving one, then cancels
     * background work, unbinds the player and unregisters every receiver.
     */
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable)
        {
            if (!Audio279886_PlaylistManager.isSaving(this))
            {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        this.stopBlinking();
        // Unbinds even while a bind is still outstanding, since bindService has already been
        // called.
        if (this.serviceBound || this.serviceBinding)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // View references are dropped so later updates look them up again. A null trackTitleView
        // also lets refreshControls replace the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    protected void onDestroy()
    {
        // Cancels a running info fetch and drops the service reference before the base class tears
        // down.
        if (this.loadTask != null)
        {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending item is saved only while a fetch is in progress; its presence makes onCreate
        // treat track info as pending.
        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is shown.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume()
    {
        super.onResume();
    }

    protected void onPause()
    {
        super.onPause();
        // Leaving the screen saves the list position and playback state to the activity's own
        // preferences.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    protected void onRestart()
    {
        super.onRestart();

        // On return, an expandable playlist is refreshed according to the manager's status.
        // EXPANDED runs a new expansion, and SAVED reloads the file if it is at most a day
        // (86400000 ms) old.
        if (this.playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio279886_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onUserLeaveHint()
    {
    }

    protected void onToolbarSwatchReady(int toolbarTextColor, int statusBarColor)
    {
        // -1 means the swatch has no text color, and the control bar keeps its background.
        if (toolbarTextColor != -1)
        {
            this.toolbarColor = toolbarTextColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(statusBarColor);
    }

    /**
     * A swatchColor of -1 means use the text color of the toolbar theme; if that theme attribute
     * is missing, the previous activeTint stays. inactiveTint is derived from activeTint, so the
     * two are equal when no theme is found.
     */
    private void applyColorTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
                this.activeTint = swatchColor;
            }
        }
        else
        {
            this.activeTint = swatchColor;
        }

        this.inactiveTint = this.activeTint;

        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
        {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme),
                    this.activeTint);
        }

        // Play, pause, prev, next, title and both times use the active tint. The shuffle and
        // repeat indicators start inactive until their update methods run.
        ImageView play_button = (ImageView)this.findViewById(R.id.play);
        if (play_button != null)
        {
            play_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_button = (ImageView)this.findViewById(R.id.pause);
        if (pause_button != null)
        {
            pause_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title_textview = (TextView)this.findViewById(R.id.track_title);
        if (title_textview != null)
        {
            title_textview.setTextColor(this.activeTint);
        }
        TextView time_textview = (TextView)this.findViewById(R.id.time_current);
        if (time_textview != null)
        {
            time_textview.setTextColor(this.activeTint);
        }
        ImageView prev_button = (ImageView)this.findViewById(R.id.prev);
        if (prev_button != null)
        {
            prev_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next_button = (ImageView)this.findViewById(R.id.next);
        if (next_button != null)
        {
            next_button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle_button = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null)
        {
            shuffle_button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat_button = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat_button != null)
        {
            repeat_button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        time_textview = (TextView)this.findViewById(R.id.time_total);
        if (time_textview != null)
        {
            time_textview.setTextColor(this.activeTint);
        }
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback started elsewhere does not change this control bar.
            if (!Audio279886.this.isPlayingPlaylist())
            {
                return;
            }

            if ("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.STATE");
                intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing: shows the new title and the pause button, and resets the position
                    // to 0:00.
                    case Preparing:
                    {
                        if (Audio279886.this.audioService != null)
                        {
                            Audio279886.this.setTrackTitle(Audio279886.this.audioService.getNowPlayingText());
                        }
                        Audio279886.this.updatePlayButtons(true);
                        Audio279886.this.stopBlinking();
                        if (Audio279886.this.seekBar != null)
                        {
                            Audio279886.this.seekBar.setProgress(0);
                        }
                        Audio279886.this.setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        Audio279886.this.refreshControls();
                        Audio279886.this.updatePlayButtons(true);
                        Audio279886.this.stopBlinking();
                        break;
                    }
                    // Paused: the play button returns and the current time starts blinking.
                    case Paused:
                    {
                        Audio279886.this.updatePlayButtons(false);
                        if (Audio279886.this.blinkController != null)
                        {
                            Audio279886.this.blinkController.start();
                        }
                        break;
                    }
                    // Stopped: the position resets, and the title is cleared unless it already
                    // reads no_track.
                    case Stopped:
                    {
                        if (Audio279886.this.seekBar == null)
                        {
                            Audio279886.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (Audio279886.this.seekBar != null)
                        {
                            Audio279886.this.seekBar.setProgress(0);
                        }
                        Audio279886.this.setCurrentTime("0:00");
                        Audio279886.this.updatePlayButtons(false);
                        Audio279886.this.stopBlinking();
                        if (Audio279886.this.statusText != null && !Audio279886.this.statusText.equals(
                                Audio279886.this.getString(R.string.no_track)))
                        {
                            Audio279886.this.setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the rows so the current track's marker follows.
                RecyclerView.Adapter mAdapter = Audio279886.this.recycler.getAdapter();
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates need the seek bar; after onStop it is null and they are
                // dropped.
                if (Audio279886.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.pelverel.mp3suaraayamhutan.extra.SEEK_POSITION", 0);
                    Audio279886.this.seekBar.setProgress(seekPosition);
                    Audio279886.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped, with a title other than no_track, blanks the title, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = Audio279886.this.getString(R.string.no_track);
                }
                else if (Audio279886.this.audioService != null
                        && Audio279886.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio279886.this.statusText != null &&
                        !Audio279886.this.statusText.equals(Audio279886.this.getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                Audio279886.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pelverel.mp3suaraayamhutan.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a null message leaves the title as it was.
                String errorMessage = intent.getStringExtra(
                        "com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    Audio279886.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results. Loads and expansions replace the local playlist, reapply
     * stored modes and resync the service. Errors stop the spinner only for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // forceReload is computed from the old local playlist before it is replaced. The
                // service is reloaded if it holds no playlist or holds the one this screen showed.
                boolean forceReload = Audio279886.this.audioService != null &&
                        (Audio279886.this.audioService.getPlaylist() == null ||
                                Audio279886.this.audioService.getPlaylist().isSamePlaylist(Audio279886.this.playlist));
                Playlist.RepeatMode repeatMode = Audio279886.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio279886.this.loadPlaylistMode();
                Playlist newPlaylist = Audio279886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio279886.this.playlist = newPlaylist;
                    // The new playlist takes the stored modes, so preferences win over what the
                    // file held.
                    Audio279886.this.playlist.repeatMode = repeatMode;
                    Audio279886.this.playlist.shuffleMode = shuffleMode;
                    Audio279886.this.showTrackInfoPlaylist(Audio279886.this.playlist);
                    Audio279886.this.refreshPlaylistView();
                    Audio279886.this.updateShuffleIcon(Audio279886.this.loadPlaylistMode());
                    Audio279886.this.updateRepeatIcon(Audio279886.this.loadRepeatMode());
                    // The loaded playlist is written back through the manager.
                    Audio279886.this.savePlaylist();
                    if (forceReload)
                    {
                        Audio279886.this.audioService.setPlaylist(Audio279886.this.playlist);
                        Audio279886.this.audioService.playerType = 0;
                    }
                    Audio279886.this.refreshControls();
                    if (Audio279886.this.audioService != null)
                    {
                        if (Audio279886.this.isPlayingPlaylist() &&
                                Audio279886.this.audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (Audio279886.this.blinkController != null)
                            {
                                Audio279886.this.blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is expanded from the resource arrays
                // instead.
                Audio279886.this.expandPlaylist();
            }
            else if ("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, but without saving here, since the expand request already
                // asked the manager to save. The spinner stops either way.
                boolean forceReload = Audio279886.this.audioService != null &&
                        (Audio279886.this.audioService.getPlaylist() == null ||
                                Audio279886.this.audioService.getPlaylist().isSamePlaylist(Audio279886.this.playlist));
                Playlist.RepeatMode repeatMode = Audio279886.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio279886.this.loadPlaylistMode();
                Playlist newPlaylist = Audio279886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio279886.this.playlist = newPlaylist;
                    Audio279886.this.playlist.repeatMode = repeatMode;
                    Audio279886.this.playlist.shuffleMode = shuffleMode;
                    Audio279886.this.showTrackInfoPlaylist(Audio279886.this.playlist);
                    Audio279886.this.refreshPlaylistView();
                    Audio279886.this.updateShuffleIcon(Audio279886.this.loadPlaylistMode());
                    Audio279886.this.updateRepeatIcon(Audio279886.this.loadRepeatMode());
                    if (forceReload)
                    {
                        Audio279886.this.audioService.setPlaylist(Audio279886.this.playlist);
                        Audio279886.this.audioService.playerType = 0;
                    }
                }
                Audio279886.this.stopRefreshProgress();
            }
            else if ("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error has visible state to undo: the refresh spinner.
                String statusString = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            Audio279886.this.stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected in it.
    private void showTrackInfoPlaylist(Playlist listFile)
    {
        if (this.audioService != null && listFile != null)
        {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.sync();
                // If the service's list already matches the local one, the index repair is
                // skipped. A service playing some unrelated playlist is not touched at all.
                if (!serviceList.matches(this.playlist))
                {
                    if (!serviceList.isSamePlaylist(listFile))
                    {
                        return;
                    }
                    // The service list's index is kept when it points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by URI. For example, if the playing track moved from index 2 to 4,
                    // index 4 is selected.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
                            this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = listFile.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = listFile.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // When the item is not found (-1), the new list's selection stays as it was.
                    if (listFile.isValidIndex(currentIndex))
                    {
                        listFile.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state.
                listFile.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(listFile);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Selects the row in the local playlist, then asks the service to play it. Nothing plays if
     * the adapter has no item at that index or the service is not connected.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter mAdapter = (PlaylistAdapter)this.recycler.getAdapter();
        AudioItem clickedItem = (mAdapter != null) ? (AudioItem)mAdapter.getItem(trackIndex) : null;
        if (clickedItem != null)
        {
            if (this.audioService != null)
            {
                // The playlist is handed to the service before the PLAY intent, so TRACK_INDEX
                // refers to this list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                this.audioService.setResume(false);

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", trackIndex);
                this.startService(playIntent);

                // Dropping the cached title view lets refreshControls write the new title.
                this.trackTitleView = null;

                // If the connection was lost, the play intent doubles as the bind intent;
                // otherwise the controls are refreshed at once.
                if (!this.serviceBound)
                {
                    this.serviceBinding = true;
                    this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    this.refreshControls();
                }
            }
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own preferences, which hold the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences("com.pelverel.mp3suaraayamhutan.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // The first fully visible row is stored as listIndex, or 0 when no row is fully
            // visible; refreshPlaylistView scrolls back to it.
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
            {
                currentIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", currentIndex);
                    if (this.playlist != null)
                    {
                        // Playback state and current track are stored only when there is a
                        // playlist.
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent starts it, since the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.action.SAVE", null,
                this, Audio279886_PlaylistManager.class);
        saveIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279886_playlist.json");
        Audio279886_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * maxAgeMillisecs limits how old a saved file may be. onCreate passes a day (86400000 ms), or
     * 0 while track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.action.LOAD", null,
                this, Audio279886_PlaylistManager.class);
        loadIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279886_playlist.json");
        loadIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    /**
     * Seeds the manager with a playlist built from the expander settings alone: path, folder mode,
     * stored modes and owner. It then asks the manager to fill it from the four resource arrays
     * and save the result to the same JSON file. The spinner runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279886.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio279886_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio279886/playlist_765276_495624_279886";
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        expander.shuffleMode = this.loadPlaylistMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio279886_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio279886_track_files);
        expandIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio279886_track_titles);
        expandIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio279886_track_descriptions);
        expandIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio279886_track_types);
        expandIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279886_playlist.json");
        expandIntent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the
     * stored listIndex. The one-time auto-play runs here only when the service is already
     * connected; otherwise onServiceConnected does it.
     */
    private void refreshPlaylistView()
    {
        if (this.recycler == null)
        {
            return;
        }

        if (this.recycler.getAdapter() == null)
        {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio279886));
        }
        else
        {
            PlaylistAdapter mAdapter = (PlaylistAdapter)this.recycler.getAdapter();
            if (mAdapter != null)
            {
                mAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.shouldAutoPlay = false;
            }
            else if (this.shouldAutoPlay)
            {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                {
                    this.playTrack(0);
                }
                this.shouldAutoPlay = false;
            }
        }
    }

    /**
     * Returns the stored REPEAT_MODE, default OFF. The fallbacks to the playlist, the service or
     * OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode, for PLAYLIST_MODE with default SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Before the menu is built, refreshMenuItem is null, so the request waits in progressPending
     * and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress()
    {
        this.progressPending = true;
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
    }

    /**
     * Also drops a request that is still waiting for the menu.
     */
    private void stopRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressPending = false;
    }

    /**
     * Brings the control bar in line with the service. With no service, or one playing another
     * playlist, everything resets to no_track and 0:00 and the seek bar is disabled. Otherwise the
     * seek bar gets the duration as max and the position as progress, the times are formatted, the
     * one-second updater starts while playing, and a seek listener is attached.
     */
    private void refreshControls()
    {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null)
        {
            return;
        }
        if (this.audioService == null || !this.isPlayingPlaylist())
        {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter mAdapter = this.recycler.getAdapter();
            if (mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared())
            {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is overwritten only when no title view is cached, no status is
                // recorded, or it still reads no_track, so a title set by a broadcast stays.
                if (this.trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(this.getString(R.string.no_track)))
                {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                String currentTime;
                int currentTimeSecs = this.audioService.getCurrentPosition();
                // -1 from the service means no position, and 0:00 is shown.
                if (currentTimeSecs != -1)
                {
                    this.seekBar.setProgress(currentTimeSecs);
                    currentTime = TimeFormatter.format(currentTimeSecs);
                }
                else
                {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTime(currentTime);

                String totalTime;
                int totalTimeSecs = this.audioService.getDuration();
                if (totalTimeSecs != -1)
                {
                    totalTime = TimeFormatter.format(totalTimeSecs);
                }
                else
                {
                    totalTime = "0:00";
                }
                this.setTotalTime(totalTime);

                if (this.audioService.isPlaying())
                {
                    // progressUpdater posts itself again every second while the service plays.
                    this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek, and only within the playlist the service is
                            // playing; the time label follows the thumb in either case.
                            if (fromUser && Audio279886.this.audioService != null)
                            {
                                if (Audio279886.this.isPlayingPlaylist())
                                {
                                    Audio279886.this.audioService.seekTo(progress);
                                }
                                Audio279886.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
            );
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing)
    {
        // Pause shows only while this screen's playlist is playing; in every other case the play
        // button shows.
        boolean visible = playing && this.isPlayingPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (visible)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (visible)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds share text: the title, with album, artist and year in parentheses as far as they are
     * present, plus a shareable URI. For example, title Rain, no album, artist Bird and year 2001
     * give Rain (Bird, 2001). Without a title the URI is used alone, and metadata and the
     * shareable check are skipped.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0)
            {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    trackDescription = item.uri;
                }
            }
            else
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    String part = itemTitle + " (";
                    if (hasAlbum)
                    {
                        part += trackAlbum;
                        if (hasArtist)
                        {
                            part += ", " + trackArtist;
                        }
                        if (hasYear)
                        {
                            part += ", " + trackYear;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            part += trackArtist;
                            if (hasYear)
                            {
                                part += ", " + trackYear;
                            }
                        }
                        else if (hasYear)
                        {
                            part += trackYear;
                        }
                    }
                    itemTitle = part + ")";
                }
                trackDescription = itemTitle;

                if (item.hasShareableUri())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
        }
        // With no description the result is empty, and the caller falls back to the app's label.
        return trackDescription.length() == 0 ? "" : this.getString(R.string.listening_to, trackDescription);
    }

    /**
     * Stops the blink and makes the time visible again; it does nothing until the time view has
     * been looked up.
     */
    private void stopBlinking()
    {
        if (this.blinkController != null)
        {
            if (this.currentTimeView != null)
            {
                this.blinkController.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    private void setCurrentTime(String timeLabel)
    {
        // Views are looked up on first use and then cached; onStop clears only the title view and
        // the seek bar.
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(timeLabel);
        }
    }

    private void setTrackTitle(String titleLabel)
    {
        // statusText is recorded even when the view is missing, so the title survives recreation
        // and is compared against by later updates.
        this.statusText = titleLabel;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(titleLabel);
        }
    }

    private void setTotalTime(String timeLabel)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(timeLabel);
        }
    }

    /**
     * Final step of setting a sound: position is the playlist row and type a RingtoneManager type.
     * External storage must be mounted, live streams are refused, and a ringtone needs telephony.
     * Then SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsSound(final int position, final int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    setIntent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(setIntent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; only the ringtone, notification and alarm types are
     * accepted.
     */
    private String getSoundTypeName(int type)
    {
        int stringResId = R.string.ringtone;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                stringResId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(stringResId);
    }

    /**
     * A single Toast is reused, so quick mode toggles replace its text instead of queueing new
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Each tick of the BlinkTimer flips the current-time label between visible and invisible. It
     * is started when playback pauses and stopped by stopBlinking.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable()
            {
                public void run()
                {
                    if (Audio279886.this.currentTimeView != null)
                    {
                        if (Audio279886.this.blinkVisible)
                        {
                            Audio279886.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            Audio279886.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        Audio279886.this.blinkVisible = !Audio279886.this.blinkVisible;
                    }
                }
            }
    );

    /**
     * Repeats every second while the service plays. It ends when the service is gone, when the
     * seek bar has been nulled by onStop, or when playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (Audio279886.this.audioService == null)
            {
                return;
            }
            if (Audio279886.this.seekBar != null)
            {
                int pos = Audio279886.this.audioService.getCurrentPosition();
                if (pos != -1)
                {
                    Audio279886.this.seekBar.setProgress(pos);
                    Audio279886.this.setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    Audio279886.this.seekBar.setProgress(pos);
                    Audio279886.this.setCurrentTime("0:00");
                }
                if (Audio279886.this.audioService.isPlaying())
                {
                    Audio279886.this.seekBar.postDelayed(Audio279886.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Off the main thread, reconciles the cache service's records with files on disk and with
     * playback, and reports whether rows need redrawing. activity must be assigned before execute,
     * because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio279886 activity;

        protected final Object doInBackground(Object[] params)
        {
            boolean currentItemStatusChanged;
            boolean isCurrentPlaylist;
            int numAudioItems, pos;
            AudioItem audioItem, currentItem;

            boolean updatedUI = false;

            // Nothing is done without both a playlist and a bound cache service.
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                boolean isWiFi = NetworkState.isAvailable();
                boolean isConnected = NetworkState.isConnected();

                if (this.activity.audioService != null)
                {
                    isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Only the service's current item, and only in this playlist, can be marked
                    // playing or paused below.
                    currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    numAudioItems = this.activity.playlist.size();
                    for (pos = 0; pos < numAudioItems && !isCancelled(); ++pos)
                    {
                        audioItem = this.activity.playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            currentItemStatusChanged = audioItem.isSameAs(currentItem);

                            if (this.activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

                                // A record flagged as downloaded whose file is gone loses the
                                // flag.
                                if (cacheItem.downloaded)
                                {
                                    boolean pinFileExists = this.activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!pinFileExists)
                                    {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        updatedUI = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file exists; otherwise it goes back to NONE.
                                    boolean cacheFileExists = this.activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists)
                                    {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedUI = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads start once a connection exists, for
                                // downloadable items that are not live streams.
                                if (isConnected && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable())
                                    {
                                        if (!audioItem.type.isLiveStream())
                                        {
                                            this.activity.cacheService.download(audioItem.uri);
                                        }
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!isCurrentPlaylist || !currentItemStatusChanged)
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updatedUI = true;
                                    }
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while it is paused.
                            if (isCurrentPlaylist && currentItemStatusChanged)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedUI = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updatedUI = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the file checks run. Rows that are already
                    // consistent are skipped with continue and do not mark the UI as changed.
                    numAudioItems = this.activity.playlist.size();
                    for (pos = 0; pos < numAudioItems && !isCancelled(); ++pos)
                    {
                        audioItem = this.activity.playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (this.activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean pinFileExists = this.activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!pinFileExists)
                                    {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileExists = this.activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists)
                                    {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                updatedUI = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
            }
            // Boxed, because the task's result type is Object.
            return new Boolean(updatedUI);
        }

        /**
         * Rows are redrawn only when the task finished without being cancelled and something
         * changed.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean updatedUI = (Boolean)result;
            if (!this.isCancelled() && updatedUI.booleanValue())
            {
                if (this.activity.recycler != null)
                {
                    RecyclerView.Adapter mAdapter = this.activity.recycler.getAdapter();
                    if (mAdapter != null)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled()
        {
        }
    }
}

/*
 * Shows one playlist of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService. onCreate either builds the playlist straight from array resources or asks the
 * Audio279911_PlaylistManager service to load or expand it. The result comes back as a broadcast,
 * and PlaylistManagerReceiver then swaps it into the playlist field, the adapter and the service.
 * onStart binds the playback service and registers three local receivers, which onStop undoes;
 * AudioServiceReceiver keeps the seek bar, title and play/pause buttons in step with the service.
 * Context-menu actions set a track as a ringtone, notification or alarm sound after permission
 * checks, share it, manage its cache entry, or fetch its metadata into a dialog.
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

public class Audio279911 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    private static boolean useCachedDefaults = true;
    /**
     * One static helper serves every instance; isParentReachable hands it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Keys in the getPrefs store. Each holds an enum constant's name, which getRepeatMode and
     * getShuffleMode turn back into the enum with valueOf.
     */
    static private final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    static private final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the codes 1, 2 and 3 that saveWithPermission passes to runtime permission requests, so
     * the two result paths cannot be confused.
     */
    static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; most methods check it
     * for null because it stays null until the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; the context-menu cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask metadataTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of dialog 2. They are filled before showDialog(2),
     * read in onPrepareDialog, and written to the saved state so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set before showDialog(3) and cleared when a
     * result, failure or cancel arrives; a non-null value restored in onCreate marks a fetch that
     * was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or stream-info fetch; cancelled in onDestroy and when the progress
     * dialog is cancelled.
     */
    AsyncLoader activeTask;
    /**
     * URI of the last stream whose fetch gave no ShoutcastInfo; isNewHtml compares against it so
     * that stream is not fetched again. Declared volatile so a write made on any thread is seen by
     * the others.
     */
    volatile String lastBadHtml;
    /**
     * When true, the playlist comes from the manager service, is saved in onStop and is reloaded
     * or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; it is cleared once an
     * autoplay attempt is made, so start-of-list playback fires at most once per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a configuration change retains state and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null while the options menu has not been built or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu applies
     * it. It is saved under the key StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; cleared by that dialog's OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheManager pendingCacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabels, and the share fallbacks use it
     * to name the app in the listening_to text.
     */
    int defaultIconRes = -1;
    /**
     * The pending pair remembers a ringtone request across permission dialogs and the settings
     * screen. The code is 1 for ringtone, 2 for notification sound and 3 for alarm; -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces its text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start as white with 0xDF alpha and are replaced by applyTheme; activeColor
     * tints the controls and texts, inactiveColor tints shuffle and repeat while they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is true from the bindService call until onStop, serviceBound from
     * onServiceConnected until a disconnect or onStop. onStart binds only when both are false,
     * which prevents a second bind while the first is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flips on every blinker tick, so the current-time text alternates between shown and hidden.
     */
    private boolean blinkState = false;
    /**
     * Created in a field initializer, so it posts to the looper of the thread that builds the
     * activity; the info dialogs are shown through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is cleared after one
     * attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService once onStart or playTrack binds it, and reconciles the activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef resolved. If that reference
            // gives null, the null checks below skip all reconciliation, but serviceBound is still
            // set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so isPlayingPlaylist compares the
            // activity's playlist as it was before the connection.
            refreshPlaybackUi();

            // The service is paused on this playlist, so the current time starts blinking.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // A service holding a different, non-empty playlist is left alone and keeps it;
                // only a missing or empty service list is replaced by this activity's playlist.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Adopting the service's instance makes the activity and the service share one
                    // object, so the current index and order stay the same in both.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // The service already holds this playlist; adopt its instance.

                        playlist = serviceList;
                        // playerType 0 and setResume(false) go together on every path here that
                        // hands a playlist to the service or adopts its list.
                        audioService.playerType = 0;
                        audioService.setResume(false);

                        // The adapter is switched too, so the rows draw from the same instance the
                        // service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResume(false);
                }

                // An explicit AutoPlayTrack extra wins over start-of-list autoplay. As in
                // refreshPlaylistView, either fires only if the service is stopped, or paused on
                // another playlist. Both flags are cleared, so autoplay fires at most once even if
                // the service connects again.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service gives true; a service paused on another playlist
                // gives true; a service that is playing, or paused on this playlist, gives false,
                // so it is not interrupted.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(0);
                    }

                    autoPlayOnStart = false;
                }
            }

            // Sets the shuffle and repeat indicators from the stored preferences once a service is
            // available.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On each connection it calls switchCache with audio_cache.dat and
     * then mergeCache with this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio279911_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // pendingCacheSession is dropped together with the flag, so nothing tied to the lost
            // connection is kept.
            cacheBound = false;
            pendingCacheSession = null;
        }
    };

    /**
     * Each tick toggles the visibility of the current-time text. startBlink and stopBlink drive it
     * while playback of this playlist is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The view is shown when blinkState is true and hidden when it is false, then the
                // flag flips, so two ticks make one full blink.
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second and moves the seek bar and current-time text. It reschedules
     * itself only while the service reports playing, so the chain ends on pause or stop and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means no position is known; the text then shows 0:00
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The next tick is posted on the seek bar itself. onStop nulls seekBar,
                        // and the check above then ends the chain at the following tick.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and the "material" key to the shared helper and returns its answer.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Audio279911_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio279911_activity_title);

        // Inflate the music controls.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();

            if (musicControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields; updatePlayPauseButtons later switches their visibility
        // and looks them up again only if they are still null.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used without a null check here
        // and in several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unresolved marker, so the label id is looked up only once per instance.
        if (defaultIconRes == -1)
        {
            defaultIconRes = AppLabels.getLabelId(this);
        }

        boolean isNewTask = false;

        // Restores what onSaveInstanceState wrote. The keys must match the ones used there,
        // including LastBad7Html and StartProgressWhenActionReady.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pendingItem means a fetch was interrupted; isNewTask then forces a zero
            // max age in loadPlaylist below.
            if (pendingItem != null)
            {
                isNewTask = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last title back into the control bar; setTrackTitle also stores it in
            // statusText again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: started from the launcher, autoPlayOnStart is true; opened from a notification
        // extra or recreated from saved state, it is false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Normal case, no load is running in the manager service. Expandable playlists are loaded
        // in the background; the rest are built right here.
        if (!Audio279911_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio279911_track_types, R.array.Audio279911_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The max age is 0 while track info is showing or a fetch was interrupted,
                // otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The result arrives later
                // through PlaylistManagerReceiver.
                loadPlaylist(showingTrackInfo || isNewTask ? 0L : 1000 * 60 * 60 * 24L);
            }
            else
            {
                // Build the playlist directly from the array resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same path literal is used in expandPlaylist; both builders must get it
                // unchanged.
                expander.path = "Audio279911/playlist_765276_495624_279911";

                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio279911_track_files,
                        R.array.Audio279911_track_titles, R.array.Audio279911_track_descriptions,
                        R.array.Audio279911_track_types);
                builder.folderMode = Playlist.FolderMode.AUTOMATIC;
                // Shuffle and repeat modes come from the stored preferences, so the built list
                // starts with the user's last choices.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // At this point audioService is still null in a new instance, so
                // refreshPlaylistView only sets up the adapter and the list position; autoplay is
                // left to onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // The playlist was still loading or expanding when the app was killed.

            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio279911_track_types,
                        R.array.Audio279911_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion turns the refresh item into a spinner; before the menu exists,
            // updateRefreshMenu only records the request.
            if (Audio279911_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Volume keys now change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            // The rotation is recorded when a display is available; otherwise the field keeps -1.
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme for the colours of the toolbar theme; onToolbarSwatchReady calls it
        // again with a swatch colour later.
        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is always shown on the bar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A spinner request recorded earlier
        // in refreshInProgress is applied now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu go to the parent's three-argument overload with false as the flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newRepeat;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This menu item only shows a toast; it does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position and track state are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The repeat items count as handled only when a playlist exists; without one they fall
            // through to the parent class.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    newRepeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    newRepeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    newRepeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                }

                break;
            }

            case R.id.share:
            {
                String text = "";
                String item_text = null;

                // Example: with a prepared service playing "Song" and a shareable current item,
                // the text becomes listening_to filled with "Song", then a space, then the item's
                // URI. A now-playing text equal to the no_track placeholder is left out.
                if (audioService != null &&
                    (audioService.isPrepared()))
                {
                    item_text = audioService.getNowPlayingText();

                    if (item_text != null &&
                        item_text.length() > 0 &&
                        !item_text.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, item_text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (currentItem.hasShareableUri())
                        {
                            if (text.length() > 0)
                            {
                                text = text + " ";
                            }

                            text = text + currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // With nothing to describe, the text names the app through its label.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, defaultIconRes));
                }

                // Sent as a plain-text ACTION_SEND intent, so the system offers every app that
                // accepts shared text.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(emailIntent);

                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the parent's onOptionsItemSelected is
            // still called and its answer returned.
            case R.id.shuffle_mode_off:
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                // Stop goes to the service as a start command with its stop action; without a
                // service nothing happens, yet the item counts as handled.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
        }

        if (handled || (super.onOptionsItemSelected(item)))
        {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read at every start, so a change made elsewhere takes effect here.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
        // playbackConnection.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and set to null in onStop, so registrations
        // never pile up.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Receives the result broadcasts that SetRingtoneService sends after setRingtone
            // starts it.
            IntentFilter filter = new IntentFilter("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Receives the outcome of the load, save and expand requests this screen sends to the
            // playlist manager.
            IntentFilter filter = new IntentFilter("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, this takes the no-service branch: seek bar disabled, times
        // 0:00, no_track as title.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are written back on every stop unless a save is already running.
        if (playlistExpandable && !Audio279911_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        stopBlink();
        // A completed or pending bind is undone. serviceBinding is reset too, so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so setTrackTitle and refreshPlaybackUi look them up again
        // after the next start; the progress runnable also stops at its next tick.
        titleView = null;
        seekBar = null;

        // Removes any spinner and clears refreshInProgress, so no stale spinner request is carried
        // into the next start.
        hideRefreshMenu();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are written on every pause, so a later
        // refreshPlaylistView can scroll back to them.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch keeps its callbacks from working on a destroyed screen; the service
        // reference is dropped too.
        if (activeTask != null)
        {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen the manager's status decides what to do: EXPANDED expands again,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio279911_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item of an interrupted fetch is saved so onCreate can notice it; it is saved only
        // when one exists.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText is restored in onCreate and shown again through setTrackTitle.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen. If writing is now allowed and a request is
        // pending, saveWithPermission continues with the storage check; otherwise the pending
        // request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the instance is being kept across a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch; the control bar then keeps its background and only the text colour
        // is applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // A textColor of -1 makes applyTheme fall back to the toolbar theme's text colour.
        applyTheme(textColor);
    }

    private void applyTheme(int color)
    {
        // With -1, the colour comes from the toolbar theme. If the theme attribute is missing (0),
        // activeColor keeps its previous value.
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // The inactive colour starts equal to the active one and is derived from it only when the
        // toolbar theme resolves.
        inactiveColor = activeColor;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }

        // Play, pause, previous, next and the time and title texts get the active colour; shuffle
        // and repeat start inactive until updateShuffleIcon and updateRepeatIcon set them.
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null)
        {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null)
        {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);

        if (currentText != null)
        {
            currentText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null)
        {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null)
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null)
        {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);

        if (totalText != null)
        {
            totalText.setTextColor(activeColor);
        }
    }

    private void setCurrentTime(String time)
    {
        // The view is looked up once and kept; unlike titleView it is not reset in onStop.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23 on, changing system sounds needs the special write-settings grant; older
        // versions need no such grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return (true);
        }
    }

    /**
     * Checks storage permission, then sets the sound for the pending track. It first stores the
     * request so the dialog and permission callbacks can pick it up later.
     */
    private void saveWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains the request before the permission
            // prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE;
                        // showConfirmDialog passes the same listener for both buttons.
                        switch (which)
                        {
                            case -1 :
                            {
                                // Result arrives in onRequestPermissionsResult.

                                ActivityCompat.requestPermissions(Audio279911.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            }

                            case -2:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clicker,
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

                // Nothing is set yet; the rest waits for the dialog and then the permission
                // result.
                return;
            }

            // Result arrives in onRequestPermissionsResult.

            ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission is already held: 1 sets the ringtone, 2 the notification sound, 3 the alarm
        // sound, and any other code does nothing.
        switch (requestCode)
        {
            case 1:
            {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // The request is finished, so the pending pair goes back to -1.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings. The request is kept pending so
     * onActivityResult can resume it after the settings screen.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case -1:
                        {
                            // Opens the write-settings screen for this package; the result arrives
                            // in onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.pelverel.mp3suaraayamhutan"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        case -2:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 come from saveWithPermission. The track comes from pendingTrackIndex,
        // since the permission result does not carry it.
        switch (requestCode)
        {
            case 1:
            {
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Runs for every code, including ones passed to the parent, so a pending ringtone request
        // never outlives one permission result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, gives false.
        boolean telephony = (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return (telephony);
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // The group id names the action and the item id carries the track index;
        // onContextItemSelected reads both.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info; it is offered only when the row has an item.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag; the notification, alarm and
            // share entries need only their flags.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The item id is the track index; -1 goes straight to the parent.
        if (id != -1)
        {
            switch (item.getGroupId())
            {
                case 1 :
                {
                    // Groups 1 to 3 share one route: with write-settings already allowed, the
                    // storage permission is checked next; otherwise the user is sent to grant it
                    // first.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(1, id);
                        }
                        else
                        {
                            requestWriteSettings(1, id);
                        }

                        return (true);
                    }

                    break;
                }

                case 2 :
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(2, id);
                        }
                        else
                        {
                            requestWriteSettings(2, id);
                        }

                        return (true);
                    }

                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(3, id);
                        }
                        else
                        {
                            requestWriteSettings(3, id);
                        }

                        return (true);
                    }

                    break;
                }

                case 4 :
                {
                    if (shareEnabled)
                    {
                        Intent emailIntent = null;

                        // Shares the chosen track's description, or the app label when
                        // describeTrack gives an empty string; a missing playlist or item shows an
                        // error toast and falls through.
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(id);

                            if (selectedItem != null)
                            {
                                String text = describeTrack(selectedItem);

                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, defaultIconRes));
                                }

                                emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (emailIntent != null)
                        {
                            startActivity(emailIntent);

                            return (true);
                        }
                    }

                    break;
                }

                case 6 :
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null)
                        {
                            // Group 6 only records the item and opens dialog 3; onPrepareDialog
                            // starts the fetch when the dialog is prepared.
                            selectedItem.type.isLiveStream();

                            // The track info is fetched when the progress dialog is prepared.

                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 11 :
                {
                    // Download the track to the cache, then start playback.

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);

                        // Downloadable, non-live tracks only. The play intent is wrapped in a
                        // PendingIntent that the download receives with autoplay, so the track
                        // starts playing once it is cached.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            Intent playIntent;
                            PendingIntent future;

                            playIntent = new Intent("com.pelverel.mp3suaraayamhutan.audio.action.PLAY", null,
                                this, AudioService.class);
                            playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                            {
                                // The playlist id, manager prefix and title go along, together
                                // with a second PendingIntent that loads this screen's playlist
                                // file.
                                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio279911_PlaylistManager.getPackagePrefix());

                            if (selectedItem.title != null && !selectedItem.title.isEmpty())
                            {
                                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TITLE", selectedItem.title);
                            }

                            Intent playlistIntent = Audio279911_PlaylistManager.createLoadIntent(
                                this, "Audio279911_playlist.json");

                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the load intent and the play intent stay distinct.
                            playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            future = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (future != null)
                            {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with the DOWNLOAD action and the
                                // same URI, autoplay flag and PendingIntent as extras.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, future);
                                }
                                else
                                {
                                    Intent downloadIntent;

                                    downloadIntent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT", future);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return (true);
                            }

                            // getService gave no PendingIntent, so the user sees an error; the
                            // item still counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return (true);
                        }
                    }

                    break;
                }

                case 12 :
                {
                    // Queue the track for download to the cache without autoplay.

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Same check as group 11, but the download is only queued, with no
                            // autoplay.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri);
                                return true;
                            }
                            else
                            {
                                Intent playIntent;

                                playIntent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", selectedItem.uri);
                                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
                                startService(playIntent);

                                return true;
                            }
                        }
                    }

                    break;
                }

                case 13 :
                {
                    // Cancelling a download needs the bound cache service; without it the case
                    // falls through to the handled return below.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);

                            return true;
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both just play the track.
                case 14 :
                case 15 :
                {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16:
                {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // track is its current one.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 0;
                        audioService.setResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }

                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 0;
                        audioService.setResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }

                    break;
                }

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;

                        // For the current track, playback seeks back to 0 and the cached progress
                        // is reset; for any other track only the cached progress is reset, which
                        // needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            // Reset the active track to the start.

                            audioService.playerType = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            }

                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            reset = true;
                        }

                        if (reset)
                        {
                            // The rows are redrawn so each shows its reset progress.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                }

                case 19 :
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(selectedItem.uri);
                                return true;
                            }
                            else
                            {
                                Intent playIntent;

                                playIntent = new Intent("com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", selectedItem.uri);
                                startService(playIntent);

                                return true;
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    // Unknown groups go to the parent class.
                    return (super.onContextItemSelected(item));
                }
            }

            // A known group whose checks failed still ends here, so the item counts as handled.
            return (true);
        }

        return (super.onContextItemSelected(item));
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener yesNoCallback,
        DialogInterface.OnCancelListener cancelCallback)
    {
        // The same listener serves OK and Cancel; its which argument (-1 or -2) tells them apart.
        // Back or tapping outside calls cancelCallback instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(text)
            .setPositiveButton(android.R.string.ok, yesNoCallback)
            .setNegativeButton(android.R.string.cancel, yesNoCallback)
            .setOnCancelListener(cancelCallback).create().show();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded into the same content slot used in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 2 shows the track info and dialog 3 is the progress shown while it is fetched.
        // The framework creates each once and prepares it on every showDialog until removeDialog
        // discards it.
        switch (id)
        {
            case 2 :
            {
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3 :
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface unused)
                    {
                        // Cancelling the progress stops the fetch and removes the dialog, so the
                        // next showDialog(3) builds a fresh one; with no active task the cancel
                        // changes nothing.
                        if (activeTask != null)
                        {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            }

            default :
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each section is shown with its heading and divider when its value is non-empty, and
            // all three are hidden (GONE) otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHead != null)
                    {
                        artistHead.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHead != null)
                    {
                        artistHead.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHead != null)
                    {
                        albumHead.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHead != null)
                    {
                        albumHead.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHead != null)
                    {
                        yearHead.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHead != null)
                    {
                        yearHead.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View icyHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View icyLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView icyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (icyHead != null)
                    {
                        icyHead.setVisibility(View.VISIBLE);
                    }

                    if (icyLine != null)
                    {
                        icyLine.setVisibility(View.VISIBLE);
                    }

                    if (icyText != null)
                    {
                        icyText.setText(trackInfoShoutcast);
                        icyText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (icyHead != null)
                    {
                        icyHead.setVisibility(View.GONE);
                    }

                    if (icyLine != null)
                    {
                        icyLine.setVisibility(View.GONE);
                    }

                    if (icyText != null)
                    {
                        icyText.setVisibility(View.GONE);
                    }
                }

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHead != null)
                    {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the description scroll position.

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posting the scroll defers it until the view has been laid out, since
                            // a scroll before layout would not stick.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHead != null)
                    {
                        descriptionHead.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Start fetching the track info for the item chosen from the context menu.

            AudioItem selectedItem = pendingItem;

            if (selectedItem != null)
            {
                // A live stream is fetched only if its URI is not the one recorded in lastBadHtml;
                // otherwise the dialog opens at once with empty stream info.
                if (selectedItem.type.isLiveStream())
                {
                    if (isNewHtml(selectedItem.uri))
                    {
                        pendingItem = selectedItem;
                        StreamInfoListener streamListener = new StreamInfoListener(this, selectedItem);
                        HtmlFetchTask streamTask = new HtmlFetchTask(streamListener);
                        // The task is recorded in activeTask, so cancelling the progress dialog or
                        // onDestroy can stop it.
                        activeTask = streamTask;
                        streamTask.execute(new String[] {selectedItem.uri});
                    }
                    else
                    {
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = selectedItem;

                    TrackInfoListener showTaskListener = new TrackInfoListener(this, selectedItem);

                    if (selectedItem.isAsset())
                    {
                        AssetMetadataLoader taskAsset = new AssetMetadataLoader(showTaskListener);
                        activeTask = taskAsset;

                        try
                        {
                            String fname = selectedItem.uri;
                            // Example: with playlist folder "tracks" and uri "a.mp3" the asset
                            // opened is "tracks/a.mp3"; an empty or null folder leaves the uri
                            // unchanged.
                            String path = playlist.folder;

                            if (path != null && !"".equals(path))
                            {
                                fname = path + "/" + fname;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(fname);
                            taskAsset.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // openFd failed, so the pending state is cleared and the progress
                            // dialog is removed through the handler, after onPrepareDialog has
                            // returned.
                            activeTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoFailure(this, selectedItem));
                            }
                        }
                    }
                    else
                    {
                        // Anything not an asset is handed to LocalMetadataLoader by its URI.
                        LocalMetadataLoader taskFile = new LocalMetadataLoader(showTaskListener);
                        activeTask = taskFile;
                        taskFile.execute(new String[] {selectedItem.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no pending item, such as after recreation, the progress dialog is just
                    // removed.
                    handler.post(new ShowTrackInfoEmpty(this));
                }
            }
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager service to load the saved playlist file. maxAge is in milliseconds; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.action.LOAD", null, this,
            Audio279911_PlaylistManager.class);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279911_playlist.json");
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.action.SAVE", null, this,
            Audio279911_PlaylistManager.class);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279911_playlist.json");
        // The playlist goes through the manager's static setCurrentPlaylist slot rather than the
        // intent, so it is set before the service starts.
        Audio279911_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateRefreshMenu()
    {
        // With the menu built, the refresh item becomes a spinner; otherwise the request is
        // recorded for onCreateOptionsMenu to apply.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            // Restores the plain refresh icon; the flag is cleared either way.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshInProgress = false;
    }

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the array resources and save it
        // afterwards. A builder with the current modes and the same path as onCreate is placed in
        // the static slot before the service starts, and the spinner shows until PLAYLIST_EXPANDED
        // or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio279911_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio279911/playlist_765276_495624_279911";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio279911_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279911_track_files);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279911_track_titles);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279911_track_descriptions);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279911_track_types);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.FILENAME", "Audio279911_playlist.json");
        intent.putExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    private void refreshPlaylistView()
    {
        // Creates the adapter the first time and afterwards only gives it the new playlist, then
        // scrolls to the listIndex that savePlaybackState stored.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio279911));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listindex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listindex);
            }
        }

        // Autoplay needs both a playlist and a service, so it is skipped until onServiceConnected
        // when the service is not there yet. The rules match those in onServiceConnected: a
        // stopped service, or one paused on another playlist.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // No explicit track and no start-of-list autoplay, so nothing more to do;
                // autoPlayOnStart is already false.
                if (!autoPlayOnStart)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int itemId = view.getId();

        if (itemId == R.id.play)
        {
            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

                int trackIndex = 0;

                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);

                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (itemId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (itemId == R.id.prev)
        {
            // While the service holds this playlist, previous and next are sent to it; otherwise
            // only the local cursor moves and the rows are redrawn.
            if (isPlayingPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (itemId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (itemId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            Playlist.ShuffleMode newMode = getShuffleMode();

            if (newMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (itemId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode newMode = getRepeatMode();

            switch (newMode)
            {
                case OFF:
                {
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playingState)
    {
        boolean playing;

        // The pause button shows only when the state says playing and the service holds this
        // playlist; exactly one of the two buttons is visible.
        if (playingState && isPlayingPlaylist())
        {
            playing = true;
        }
        else
        {
            playing = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // Only asks whether the service holds the same playlist, not whether it is actually
        // playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call, since onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // With this playlist in the service the bar reflects the service. Otherwise everything
            // resets to 0:00 and no_track, and blinking stops.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's maximum is the duration, so its progress and the position share
                    // one unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view is not cached yet, no
                    // status is known, or the status is the no_track placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second polling in progressRunnable while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Drags seek the service only
                // while it holds this playlist, but the time text follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // The rows are redrawn so none of them still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        // Looks the bar up if needed and sets it, and the time text, back to zero.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the freshly loaded playlist over to the service, keeping the current track.
    private void handOverPlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                // When the service's list does not match the activity's playlist, the hand-over
                // goes on only for the same playlist; a different one is left in the service.
                Playlist.sync();

                if (!oldPlaylist.matches((Object) playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }

                    int trackIndex = oldPlaylist.getCurrentIndex();

                    // If the old index is -1 or no longer points at the item the service is
                    // playing, the playing item is searched for in newList, first with indexOf and
                    // then by URI.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = newList.indexOf(currentItem);

                            if (trackIndex == -1)
                            {
                                trackIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // Example: the playing track sat at index 3 of the old list and at 5 after
                    // expansion; the lookup finds 5 and makes it current. An index of -1 is not
                    // applied.
                    if (newList.isValidIndex(trackIndex))
                    {
                        newList.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pelverel.mp3suaraayamhutan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or holds this one.
                boolean playingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The user's modes are read before the swap and put back on the new list, so
                // loading never changes shuffle or repeat.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newplaylist = Audio279911_PlaylistManager.getCurrentPlaylist();

                if (newplaylist != null)
                {
                    playlist = newplaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    handOverPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is written back to the playlist file right away.
                    savePlaylist();

                    // A service that was on this playlist, or had none, now gets the new instance.
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on this playlist makes the current time blink again.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newplaylist = Audio279911_PlaylistManager.getCurrentPlaylist();

                if (newplaylist != null)
                {
                    playlist = newplaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Same swap as for a load, but without saving, since the expand request
                    // already asks the manager to save afterwards.
                    handOverPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshMenu();
            }
            else if (!"com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.pelverel.mp3suaraayamhutan.Audio279911.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.PlaylistManager.extra.STATUS");

                // The status extra must hold a PlaylistStatus name for valueOf. Only
                // ERROR_EXPANDING changes the screen: the spinner goes away.
                if (text != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break ;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshMenu();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.pelverel.mp3suaraayamhutan.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.STATE");
                intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name for valueOf.
                AudioService.PlaybackState mediaState = AudioService.PlaybackState.valueOf(state);

                switch (mediaState)
                {
                    // Preparing: shows the new title, switches to the pause button and resets the
                    // position.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A real title is cleared to an empty string on stop, while the no_track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // Playing: a full refresh sets duration, position and title and restarts
                        // the progress polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                }

                // Each state change redraws the rows so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.pelverel.mp3suaraayamhutan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. While the service is stopped and a
                // real title had been shown, the text is blanked instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if (!"com.pelverel.mp3suaraayamhutan.broadcast.TRACK_CHANGED".equals(action)
                && "com.pelverel.mp3suaraayamhutan.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Example: a stored "ONE_TRACK" gives ONE_TRACK, and a missing key gives OFF. The later
        // fallbacks to the playlist, the service and OFF are used only when getPrefs gives null.
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode newMode = null;

        if (settings != null)
        {
            newMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREFERENCE,
                Playlist.RepeatMode.OFF.name()));
        }

        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                newMode = audioService.getRepeatMode();
            }
            else
            {
                newMode = Playlist.RepeatMode.OFF;
            }
        }

        return newMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode newMode = null;

        if (settings != null)
        {
            newMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_PREFERENCE,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                newMode = audioService.getShuffleMode();
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newMode;
    }

    private SharedPreferences getPrefs()
    {
        // A named store for shuffle and repeat, separate from getPreferences(MODE_PRIVATE), which
        // holds the list position and track state.
        SharedPreferences retval = getSharedPreferences("com.pelverel.mp3suaraayamhutan.AudioActivity",
            Context.MODE_PRIVATE);

        return (retval);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1)
            {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        // Playback state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a cache service or with a null or empty name; otherwise it asks whether
        // the cached file exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index becomes current on the playlist before the item is fetched through the
            // adapter, so a missing adapter or item stops here without playing.
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            selectedItem = (AudioItem) adapter.getItem(index);
        }

        if (selectedItem != null && audioService != null)
        {
            // The service gets this playlist, then a play command for the index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            playIntent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TRACK_INDEX", index);

            startService(playIntent);

            titleView = null;

            // A service whose connection dropped is bound again with the play intent; the refresh
            // waits for onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setRingtone(int trackIndex, int type)
    {
        // Checks, in order: external storage mounted, a playlist, a valid index with an item, a
        // non-live track, and telephony when the type is a ringtone. Each failure shows its own
        // toast.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                        return;
                    }

                    // The service copies the audio file and sets it as the chosen sound.

                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    startIntent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.pelverel.mp3suaraayamhutan.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(startIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    private String getTypeName(int type)
    {
        int nameRes;

        // Maps the three RingtoneManager types to their names for the toasts; any other type
        // throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            nameRes = R.string.alarm_sound;
        }

        return getString(nameRes);
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored even when no title view exists, so saved state and later
        // comparisons with no_track still see it.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlink()
    {
        // Stopping needs the time view, and leaves it visible so a blink cannot leave it hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu modeMenu;

        // Checks the radio item matching each stored mode before the menu opens; a repeat mode
        // other than ONE_TRACK or ALL_TRACKS checks Off.
        item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            modeMenu = item.getSubMenu();

            if (modeMenu != null)
            {
                item = modeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            modeMenu = item.getSubMenu();

            if (modeMenu != null)
            {
                Playlist.RepeatMode playlistMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (playlistMode)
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

                item = modeMenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        int statusColor = inactiveColor;

        if (image != null)
        {
            // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other
            // mode reset the drawable and tint it inactive.
            switch (newMode)
            {
                case SEQUENTIAL:
                {
                    //noinspection deprecation
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    statusColor = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    statusColor = activeColor;
                    break;
                }

                default:
                {
                    //noinspection deprecation
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    statusColor = inactiveColor;
                    break;
                }
            }

            image.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String statusString)
    {
        // The activity's list takes the mode first and is shuffled when the mode is SHUFFLE.
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playbackList = null;

        if (audioService != null)
        {
            playbackList = audioService.getPlaylist();
        }

        if (playbackList != null)
        {
            playbackList.shuffleMode = newShuffleMode;

            // The service's list is shuffled only when its order differs from this playlist's, or
            // there is no playlist. Example: when both share one instance, the shuffle above
            // already set the order, so it is not shuffled again.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !playbackList.hasSameOrder(playlist) : true))
            {
                playbackList.shuffle();
            }
        }

        // Icon, stored preference and optional toast follow, so the mode persists across launches.
        updateShuffleIcon(newShuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREFERENCE, newShuffleMode.name());
                editor.commit();
            }
        }

        if (statusString != null && statusString.length() > 0)
        {
            showToast(statusString);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        int statusColor = inactiveColor;

        if (image != null)
        {
            // ONE_TRACK has its own drawable; OFF and ALL_TRACKS share one and differ only in
            // tint. The filter applied after the switch stays on the icon: active for ONE_TRACK
            // and ALL_TRACKS, inactive otherwise.
            switch (newMode)
            {
                case OFF:
                {
                    //noinspection deprecation
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    statusColor = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    //noinspection deprecation
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    statusColor = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    //noinspection deprecation
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    statusColor = activeColor;
                    break;
                }

                default:
                {
                    //noinspection deprecation
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    statusColor = inactiveColor;
                    break;
                }
            }

            image.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeat, String statusString)
    {
        // The service gets the mode first, then the playlist, the icon, the stored preference and
        // the optional toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newRepeat;
        }

        updateRepeatIcon(newRepeat);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREFERENCE, newRepeat.name());
                editor.commit();
            }
        }

        if (statusString != null && statusString.length() > 0)
        {
            showToast(statusString);
        }
    }

    private void showToast(String status)
    {
        // Empty or null text shows nothing.
        if (status != null && status.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(status);
                toast.show();
            }
        }
    }

    private static String getEventName()
    {
        // Always gives "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Background pass that reconciles the cache records of every playlist item with the files on
     * disk and with playback. doInBackground reads through owner, which must be set before
     * execute; the Boolean result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio279911 owner;

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // connected comes from NetworkState.isAvailable and wifi from
                // NetworkState.isConnected; the first gates the file checks, the second the queued
                // downloads.
                boolean connected = NetworkState.isAvailable();
                boolean wifi = NetworkState.isConnected();

                if (owner.audioService != null)
                {
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // With the service on another playlist, activeItem is the empty item, so no
                    // row counts as active.
                    AudioItem activeItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem selectedItem = owner.playlist.getItem(i);

                        if (selectedItem != null)
                        {
                            String uri = selectedItem.uri;
                            boolean active = selectedItem.isSameAs(activeItem);

                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // A record marked downloaded whose file is missing, or checked
                                // while not connected, is marked not downloaded. A record in state
                                // DOWNLOADED but not marked gets the flag when the file exists and
                                // is reset to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(connected && owner.cachedFileExists(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (connected && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState mediaState = cacheItem.state;

                                // With wifi, queued downloadable non-live items start downloading.
                                // A PLAYING or STREAMING record that is not the active track
                                // becomes STOPPED.
                                if (wifi && mediaState == CacheItem.CacheState.QUEUED)
                                {
                                    if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(selectedItem.uri);
                                    }
                                }
                                else if ((mediaState == CacheItem.CacheState.PLAYING ||
                                    mediaState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !active))
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active track's record takes the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the record is
                            // left as it is.
                            if (playingPlaylist && active)
                            {
                                CacheItem.CacheState newState;

                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                owner.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, with the same rules as above.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem selectedItem = owner.playlist.getItem(i);

                        if (selectedItem != null)
                        {
                            String uri = selectedItem.uri;

                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (connected && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    owner.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (connected && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            // The flag is boxed, since the untyped AsyncTask returns an Object.
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object value)
        {
            Boolean result = (Boolean) value;

            // The rows are redrawn only when the pass was not cancelled and changed something.
            if (!isCancelled() && result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    final class ShowTrackInfoEmpty implements Runnable
    {
        ShowTrackInfoEmpty(Audio279911 context)
        {
        }

        @Override
        public void run()
        {
            // Posted through the handler; it only removes the progress dialog.
            removeDialog(3);
        }
    }

    final class ShowTrackInfoFailure implements Runnable
    {
        private AudioItem tmpItem;

        ShowTrackInfoFailure(Audio279911 context, AudioItem item)
        {
            tmpItem = item;
        }

        @Override
        public void run()
        {
            // Drops the item and removes the progress dialog; the info dialog does not open.
            tmpItem = null;
            removeDialog(3);
        }
    }

    // Receives the stream server info for a live stream.
    final class StreamInfoListener implements HtmlFetchTask.Listener
    {
        private final AudioItem selectedItem;

        StreamInfoListener(Audio279911 context, AudioItem audio)
        {
            selectedItem = audio;
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo result)
        {
            // A null result fails instanceof, so the URI is recorded in lastBadHtml and the dialog
            // opens with empty stream info; isNewHtml then skips fetching that stream next time.
            if (result instanceof ShoutcastInfo)
            {
                showTrackInfo(selectedItem, (ShoutcastInfo) result);
            }
            else
            {
                lastBadHtml = selectedItem.uri;
                showTrackInfo(selectedItem, ShoutcastInfo.empty());
            }
        }

        @Override
        public void onError(String url, int code)
        {
        }
    }

    // Receives the metadata read from an asset or a local file.
    final class TrackInfoListener implements com.pelverel.mp3suaraayamhutan.TrackInfoListener
    {
        private final AudioItem selectedItem;

        TrackInfoListener(Audio279911 context, AudioItem audio)
        {
            selectedItem = audio;
        }

        @Override
        public void onTrackInfo(final TrackInfo result)
        {
            // The fetch is done, so the task and item are cleared before the UI work is posted.
            activeTask = null;
            pendingItem = null;

            if (handler != null)
            {
                // Title and description come from the item, the other fields from the tags read.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        trackInfoTitle = selectedItem.title;
                        // With a null result, artist, album and year are empty and their sections
                        // are hidden.
                        trackInfoArtist = result != null ? result.artist : "";
                        trackInfoAlbum = result != null ? result.album : "";
                        trackInfoYear = result != null ? result.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = selectedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;

        // The shared empty instance is compared by identity and treated like no info.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String nl = System.getProperty("line.separator");

            // Example: item title "Birds" and song title "Dawn" give "Birds", a blank line, then
            // "Dawn"; an empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

            // Five lines: status, current and unique listeners, peak, maximum and bitrate. A
            // non-zero status shows online.
            shoutcast = getString(info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clears the fetch state at once and posts the UI work: remove the progress, fill the
        // fields, reset the scroll and open dialog 2.
        activeTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html)
    {
        // Example: with lastBadHtml holding a URI, that URI gives false and any other non-null one
        // gives true; null always gives false.
        return (html != null && !html.equals(lastBadHtml));
    }

    private String describeTrack(AudioItem selected)
    {
        String text = "";

        if (selected != null)
        {
            String currentTrackName = selected.title;

            if (currentTrackName != null && currentTrackName.length() > 0)
            {
                String selectedArtist = selected.artist;
                String selectedAlbum = selected.album;
                String selectedYear = selected.year;

                boolean hasArtist = selectedArtist != null && selectedArtist.length() > 0;
                boolean hasAlbum = selectedAlbum != null && selectedAlbum.length() > 0;
                boolean hasYear = selectedYear != null && selectedYear.length() > 0;

                // Example: title "Song", artist "A", year "1999" give "Song (A, 1999)"; album "B"
                // alone gives "Song (B)"; no details leave "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = currentTrackName + " (";

                    if (hasArtist)
                    {
                        details += selectedArtist;

                        if (hasAlbum)
                        {
                            details += ", " + selectedAlbum;
                        }

                        if (hasYear)
                        {
                            details += ", " + selectedYear;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details += selectedYear;
                        }
                    }
                    else
                    {
                        details += selectedAlbum;

                        if (hasYear)
                        {
                            details += ", " + selectedYear;
                        }
                    }

                    currentTrackName = details + ")";
                }

                // A shareable URI is appended after a space.
                if (selected.hasShareableUri())
                {
                    text = (currentTrackName.length() > 0 ? currentTrackName + " " : currentTrackName) + selected.uri;
                }
                else
                {
                    text = currentTrackName;
                }
            }
            else
            {
                // Without a title the URI alone is used, if there is one.
                String uri = selected.uri;

                if (uri != null && uri.length() > 0)
                {
                    text = selected.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; otherwise the empty string is
        // returned so callers can pick a fallback.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }
}

/*
 * Drives the Audio279893 screen end to end under Robolectric. setUp fixes every track's length and
 * runs AsyncTasks inline. open launches the screen and runs the started services so the playlist
 * arrives. Each helper that acts on the screen (tap, click, menu, contextMenu) then runs the
 * services again before the test asserts. State is held in controller, screen and service, and
 * closeTheScreen tears the controller down after every test.
 */
package com.pelverel.mp3suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio279893's jobs, each started from the launcher. The test plays the device's part: it runs
 * the services the app starts, answers the permission requests, and tells the host's media player
 * and tag reader about the shipped tracks (each lasts 3 seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio279893Test {
    /**
     * Row titles expected in playlist order.
     */
    private static final List<String> TITLES = Arrays.asList("Suara Ayam Hutan 1", "Suara Ayam Hutan 2",
            "Suara Ayam Hutan 3");

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Audio279893 screen;

    @Before
    public void setUp() {
        // Every data source reports 3000 ms with no preparation delay, so the total time shows
        // "0:03" (3000 / 1000 = 3 seconds).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // AsyncTasks run on the calling thread, so work such as tag reads is done before the next
        // statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = ScreensTest.startPlayer();
    }

    @After
    public void closeTheScreen() {
        // Every test must set controller, through open or ScreensTest.launch, or this teardown
        // fails.
        controller.pause().stop().destroy();
    }

    @Test
    public void listShowsTheExpandedPlaylistAndStartsItsFirstTrack() throws Exception {
        open();
        assertEquals(TITLES, rowTitles());
        assertEquals("Suara Ayam Hutan 1", text(R.id.track_title));
        assertTrue(service.isPlaying());
        // After the list expands, the manager saves it, so the stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio279893_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapPlaysTheTrackWithTitleTimesAndAMovingSeekBar() throws Exception {
        open();
        tap(1);
        assertEquals("Suara Ayam Hutan 2", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // One second of playback moves the clock to "0:01". Progress is checked with >= because
        // the bar updates on ticks.
        ScreensTest.idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 1000);
    }

    @Test
    public void playPauseNextPreviousAndStop() throws Exception {
        open();
        // A track is started first so the pause button is there to press.
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Suara Ayam Hutan 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Suara Ayam Hutan 1", text(R.id.track_title));
        // Stop is a toolbar menu item, not a button.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tap(0);
        // fromUser true makes this a user drag to 2000 ms. idle(0) runs the posted seek, and 2000
        // ms shows as "0:02".
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 2000, true);
        ScreensTest.idle(0);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedAfterARestart() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        // The screen is destroyed and launched again, so the checked items can only come from
        // stored settings.
        controller.pause().stop().destroy();
        open();
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
        // Each indicator click moves its mode one step: shuffle from on to off, repeat from single
        // to all songs.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Playing a track hands the changed modes to the service.
        tap(0);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void goToTheCurrentTrackSaysNoneIsPlaying() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // Tags are keyed on the asset's DataSource, the same one the app builds. No album is
        // added, so the album row must be hidden.
        DataSource track = asset("ayam_hutan_2.wav");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hen");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        contextMenu(1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Suara Ayam Hutan 2", text(info, R.id.title_text));
        assertEquals("Hen", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void shareFromTheContextMenuAndTheOptionsMenu() throws Exception {
        open();
        contextMenu(2, "Share");
        // The context menu shares its row's track, while the options menu shares the track now
        // playing, which tap(0) sets.
        assertEquals("Listening to Suara Ayam Hutan 3", sharedText());
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Suara Ayam Hutan 1", sharedText());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundThroughThePermissionRequests() throws Exception {
        // The device: a media store, mounted storage, and the app not yet allowed to change settings.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_DEFAULT leaves write-settings ungranted, so the screen must first send the user to
        // the system settings screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        open();
        contextMenu(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreensTest.idle(0);
        // The settings screen is started for a result, and its return resumes the flow.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The user allows it on the settings screen, then grants storage in the system's dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage request that follows is answered granted, which lets the screen start
        // SetRingtoneService.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs the queued service, which copies the track and sets the default ringtone.
        ScreensTest.runServices(service);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // The permissions are held now, so these two requests go straight to the service and both
        // run in one pass.
        contextMenu(1, "Set as notification sound");
        contextMenu(2, "Set as alarm sound");
        ScreensTest.runServices(service);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshExpandsTheListAgainUnderASpinner() throws Exception {
        open();
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        // While the manager expands the list again, the refresh item shows a spinner as its action
        // view. The spinner is removed once the services have run.
        toolbarMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        ScreensTest.runServices(service);
        assertNull(refresh.getActionView());
        assertEquals(TITLES, rowTitles());
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts the launcher activity explicitly and finishes this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAPlaylistYetNextAndPreviousSaySo() throws Exception {
        // Services are not run here, so no playlist ever arrives.
        controller = ScreensTest.launch(app.getString(R.string.Audio279893_activity_title));
        screen = (Audio279893) controller.get();
        click(R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeReadShowsAnErrorAndOnlyItsTitleAsInfo() throws Exception {
        DataSource track = asset("ayam_hutan_3.wav");
        // Both the player and the tag reader throw for this data source, so playing fails and the
        // info dialog has only the title.
        ShadowMediaPlayer.addException(track, new IOException("unreadable"));
        ShadowMediaMetadataRetriever.addException(track, new IllegalArgumentException("unreadable"));
        open();
        tap(2);
        assertEquals("Unable to play Suara Ayam Hutan 3", text(R.id.track_title));
        assertTrue(service.isStopped());
        contextMenu(2, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Suara Ayam Hutan 3", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Opens the screen from the launcher and lets its playlist arrive. */
    private void open() throws Exception {
        // The screen is found in the launcher by its activity title.
        controller = ScreensTest.launch(app.getString(R.string.Audio279893_activity_title));
        screen = (Audio279893) controller.get();
        ScreensTest.runServices(service);
    }

    /** The host reads a shipped track through its place in the app's package. */
    private DataSource asset(String name) throws IOException {
        // The key depends only on the offset, so the descriptor the app opens itself, which is a
        // different one, still maps to "asset at " plus the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The descriptor is closed as soon as the key is built.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio279893/" + name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private List<String> rowTitles() {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Reads the row views attached to the RecyclerView, in display order.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tap(int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        ScreensTest.runServices(service);
    }

    private void click(int button) throws Exception {
        screen.findViewById(button).performClick();
        ScreensTest.runServices(service);
    }

    private Menu toolbarMenu() {
        // The screen's toolbar sits at appcompat's action_bar id, and its menu holds the items.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void menu(int item) throws Exception {
        toolbarMenu().performIdentifierAction(item, 0);
        ScreensTest.runServices(service);
    }

    /** A long press on the row, then the context menu's item of this label. */
    private void contextMenu(int row, String label) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long press shows the context menu as an AlertDialog list, and the item to click is
        // found by its label.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> labels = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            labels.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        // A missing label gives index -1.
        shadowOf(menu).clickOnItem(labels.indexOf(label));
        ScreensTest.runServices(service);
    }

    private String sharedText() {
        // This takes the next started activity off the queue, so each call sees a new share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private String text(int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private static String text(Dialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }
}

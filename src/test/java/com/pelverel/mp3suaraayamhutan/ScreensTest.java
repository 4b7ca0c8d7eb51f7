/*
 * Drives the app as a user would. The launcher's list gives each screen's label, launch() opens
 * that screen through a real tap and the intent it starts, and runServices() plays the system's
 * part for whatever services the screens start. Both tests share one AudioService, made by
 * startPlayer() and bound to every screen, so what a screen asks of the player can be checked on
 * that instance. runServices must follow each action that may start a service, since started
 * services do not run on their own under Robolectric.
 */
package com.pelverel.mp3suaraayamhutan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Every screen the launcher lists: opened from it, a track played, paused and skipped. Also the
 * device's part that the screen tests share: the player in its one instance, the started services
 * run as the system would, and the launcher's list tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void everyScreenPlaysPausesAndSkipsToTheNextTrack() throws Exception {
        // Every media source reports a 3000 ms duration and no preparation delay, so the shadow
        // player can prepare and play any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService service = startPlayer();
        ListView labels = launcherList(Robolectric.buildActivity(MainActivity.class).setup().get());
        for (int i = 0; i < labels.getCount(); i++) {
            ActivityController<? extends Activity> controller = launch(labels.getItemAtPosition(i).toString());
            Activity screen = controller.get();
            // Runs the services the screen started as it opened, before its rows are read.
            runServices(service);
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            rows.getChildAt(0).performClick();
            runServices(service);
            assertEquals(rowTitle(rows, 0), text(screen, R.id.track_title));
            assertTrue(service.isPlaying());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

            screen.findViewById(R.id.pause).performClick();
            runServices(service);
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

            screen.findViewById(R.id.next).performClick();
            runServices(service);
            assertEquals(rowTitle(rows, 1), text(screen, R.id.track_title));
            assertTrue(service.isPlaying());
            // The playlist the player holds is expected to carry the screen's class name as its
            // id, the same value the playlist managers send as PLAYLIST_ID.
            assertEquals(screen.getClass().getName(), service.getPlaylist().id);
            // The screen is torn down before the next label is opened, while the one player
            // instance carries on into the next screen.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyScreenOpenedAgainLeavesItsPlayingTrackAlone() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService service = startPlayer();
        ListView labels = launcherList(Robolectric.buildActivity(MainActivity.class).setup().get());
        for (int i = 0; i < labels.getCount(); i++) {
            String label = labels.getItemAtPosition(i).toString();
            ActivityController<? extends Activity> controller = launch(label);
            runServices(service);
            RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
            // Row 1 is used rather than row 0, so a screen that restarted its list when reopened
            // would show a different title.
            rows.getChildAt(1).performClick();
            runServices(service);
            String playing = rowTitle(rows, 1);
            controller.pause().stop().destroy();

            // The screen is opened again while the player still plays, and it must neither stop
            // the track nor change it.
            controller = launch(label);
            runServices(service);
            assertTrue(label, service.isPlaying());
            assertEquals(label, playing, service.getCurrentItem().title);
            controller.pause().stop().destroy();
        }
    }

    /** The player, one instance for every screen that binds it. */
    static AudioService startPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registers this instance's binder for the AudioService component, so every bindService
        // from a screen is answered with it instead of with a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        return service;
    }

    /** Opens the screen of this label, as a tap on it in the launcher's list does. */
    static ActivityController<? extends Activity> launch(String label) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = launcherList(launcher);
        int position = 0;
        // A linear search by label, so the label must be in the list.
        while (!label.equals(screens.getItemAtPosition(position).toString())) {
            position++;
        }
        // performItemClick runs the list's item listener, which is expected to start the screen;
        // the shadow keeps that intent instead of starting the activity.
        screens.performItemClick(null, position, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        idle(0);
        return controller;
    }

    /** Runs the services the app started, as the system would; the player is the bound one. */
    static void runServices(AudioService player) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs posted work first, so the services it starts are queued before the loop reads them.
        idle(0);
        // Each intent is taken once. Idling after each one lets the services it started join the
        // queue, and the loop ends when none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                // Start commands for the player go to the bound instance, so started and bound
                // calls meet in one service.
                player.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // A fresh instance has its onHandleIntent called on the test thread, so its work
                // is done by the time this returns.
                handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            } else {
                // Any other service gets a fresh instance with create and one onStartCommand,
                // start id 1.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    static void idle(long millis) {
        // Runs the main-looper tasks due within millis of simulated time; 0 runs only those due
        // now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ListView launcherList(Activity launcher) {
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String rowTitle(RecyclerView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }
}

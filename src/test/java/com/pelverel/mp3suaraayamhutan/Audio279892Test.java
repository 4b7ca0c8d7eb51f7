package com.pelverel.mp3suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio279892's onStop saves its expandable playlist unless the manager is saving or expanding,
 * as every sibling screen does. The test plays the manager's part: it persists the manager's
 * status and broadcasts the list it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio279892Test {
    private static final String MANAGER = "com.pelverel.mp3suaraayamhutan.Audio279892.PlaylistManager";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onStopSavesWhileTheManagerLoadsButNotWhileItSaves() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // The screen is recreated while the manager loads its expandable list.
        managerStatus("LOADING");
        Bundle saved = new Bundle();
        saved.putBoolean("PlaylistIsExpandable", true);
        ActivityController<Audio279892> screen = Robolectric.buildActivity(Audio279892.class).create(saved).start();

        // The load ends; the screen takes the list and asks for it to be saved, and the save runs.
        Audio279892_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app)
                .fromResources(app, R.array.Audio279892_track_files, R.array.Audio279892_track_titles,
                        R.array.Audio279892_track_descriptions, R.array.Audio279892_track_types).build());
        managerStatus("FRESH");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MANAGER + ".broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, savesSent());
        managerStatus("SAVING");
        screen.stop();
        assertEquals(0, savesSent());

        // Back on the screen, the saved list is loaded again; leaving during that load saves it.
        managerStatus("SAVED");
        screen.restart();
        managerStatus("LOADING");
        screen.stop();
        assertEquals(1, savesSent());
    }

    private void managerStatus(String status) {
        app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", status).commit();
    }

    private int savesSent() {
        int saves = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ((MANAGER + ".action.SAVE").equals(started.getAction())) {
                saves++;
            }
        }
        return saves;
    }
}

package com.pelverel.mp3suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTagsTest {
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * The track info of an asset track shows the artist, album and year its tags hold: 06 and 11
     * once dropped the tags they had loaded.
     */
    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // The device's part: every asset reads as one tagged file, and binding reaches AudioService.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hen");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Audio279906 screen06 = open(Audio279906.class, R.string.Audio279906_activity_title);
        askTrackInfo(screen06);
        screen06.pendingTask.get(20, TimeUnit.SECONDS);
        assertTags();

        Audio279911 screen11 = open(Audio279911.class, R.string.Audio279911_activity_title);
        askTrackInfo(screen11);
        screen11.activeTask.get(20, TimeUnit.SECONDS);
        assertTags();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    /** Opens the screen with this title from the launcher's list. */
    private <T extends Activity> T open(Class<T> screenClass, int titleRes) {
        Application context = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.add(audio);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), audio.get().onBind(null));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (context.getString(titleRes).equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        ActivityController<T> screen = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The context menu's "track info" (group 6) on the first track. */
    private static void askTrackInfo(Activity screen) {
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
    }

    private static void assertTags() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hen", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Forest", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }
}

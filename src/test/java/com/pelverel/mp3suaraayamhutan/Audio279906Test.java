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

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio279906Test {
    /** The track info of an asset track shows the artist, album and year its tags hold. */
    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // The device's part: every asset reads as one tagged file, and binding reaches AudioService.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hen");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Application context = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), audio.get().onBind(null));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++) {
            if (context.getString(R.string.Audio279906_activity_title).equals(screens.getItemAtPosition(i).toString())) {
                screens.performItemClick(null, i, i);
            }
        }
        ActivityController<Audio279906> controller =
                Robolectric.buildActivity(Audio279906.class, shadowOf(launcher).getNextStartedActivity()).setup();
        Audio279906 screen = controller.get();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.pendingTask.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hen", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Forest", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        controller.pause().stop().destroy();
        audio.destroy();
    }
}

package com.pelverel.mp3suaraayamhutan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio279897Test {
    /** Issue 8: the track-info dialog shows the track's title and the file's album, not its album artist. */
    @Test
    public void trackInfoShowsTheTitleAndTheAlbum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: the tags of the screen's first asset track, known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio279897/ayam_hutan_1.wav");
        DataSource track = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Flock");

        // The host binds no service by itself: the screen's bind reaches a created player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++) {
            if (screens.getItemAtPosition(i).toString().equals("Ayam Hutan 7")) {
                screens.performItemClick(null, i, i);
            }
        }
        ActivityController<Audio279897> controller =
                Robolectric.buildActivity(Audio279897.class, shadowOf(launcher).getNextStartedActivity()).setup();
        Audio279897 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.layout(0, 0, 480, 800);

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(contextMenu.getListView()).performItemClick(0); // Track info
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();

        assertEquals("Suara Ayam Hutan 1", text(R.id.title_text));
        assertEquals("Forest", text(R.id.album_text));
        controller.pause().stop().destroy();
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}

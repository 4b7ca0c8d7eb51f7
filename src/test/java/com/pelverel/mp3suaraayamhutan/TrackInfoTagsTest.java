package com.pelverel.mp3suaraayamhutan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info of an asset track shows the tags it holds: 06 and 11 once dropped the tags they
 * had loaded, 88 showed them as a stream's status, and 97 showed the album artist as the album
 * and the album after the title.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTagsTest {
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        // The device's part: every asset reads as one tagged file; the lookups run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hen");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Flock");
        ShadowMediaMetadataRetriever.addMetadata("asset track", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ScreensTest.startPlayer();
    }

    @After
    public void closeTheScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void audio279888ShowsArtistAlbumAndYear() throws Exception {
        assertArtistAlbumAndYear(trackInfo("Ayam Hutan 2"));
    }

    @Test
    public void audio279906ShowsArtistAlbumAndYear() throws Exception {
        assertArtistAlbumAndYear(trackInfo("Ayam Hutan 9"));
    }

    @Test
    public void audio279911ShowsArtistAlbumAndYear() throws Exception {
        assertArtistAlbumAndYear(trackInfo("Ayam Hutan 10"));
    }

    @Test
    public void audio279897ShowsTheTitleAndTheAlbum() throws Exception {
        Dialog dialog = trackInfo("Ayam Hutan 7");
        assertEquals("Suara Ayam Hutan 1", text(dialog, R.id.title_text));
        assertEquals("Forest", text(dialog, R.id.album_text));
    }

    /** Opens the screen from the launcher and picks "track info" (group 6) for its first track. */
    private Dialog trackInfo(String screen) throws Exception {
        controller = ScreensTest.launch(screen);
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        controller.get().onContextItemSelected(trackInfo);
        ScreensTest.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private static void assertArtistAlbumAndYear(Dialog dialog) {
        assertEquals("Hen", text(dialog, R.id.artist_text));
        assertEquals("Forest", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(Dialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }
}

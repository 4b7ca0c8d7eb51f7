/*
 * Tests that the metadata loaders run as AsyncTasks and report exactly one TrackInfo to a
 * listener. Tags come from Robolectric's shadow retriever: an asset's byte range yields its tags,
 * and a path that throws yields null. Each test starts its loader through run, which waits for the
 * task, drains the main looper and checks the report count.
 */
package com.pelverel.mp3suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    /**
     * Holds every TrackInfo the listener receives, in order; JUnit makes a new instance per test,
     * so it starts empty each time.
     */
    private final List<TrackInfo> told = new ArrayList<>();
    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            told.add(info);
        }
    };

    @SafeVarargs
    private final <P> void run(AsyncTask<P, Void, TrackInfo> task, P... params) throws Exception {
        task.execute(params);
        // Waits at most 20 seconds for the background work; a timeout or a failure in the task
        // fails the test here.
        task.get(20, TimeUnit.SECONDS);
        // Idling the main looper runs whatever the task posted there, so a result delivered on the
        // main thread arrives before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told.size());
    }

    @Test
    public void assetLoaderReadsTheTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The asset covers bytes 16 to 47 of the 64-byte file.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The key must use the same descriptor, offset 16 and length 32 that the loader passes, or
        // the shadow retriever returns no tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hen");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Call");

        run(new AssetMetadataLoader(listener), asset);

        assertEquals("Hen", told.get(0).artist);
        assertEquals("Forest", told.get(0).album);
        assertEquals("2019", told.get(0).year);
        assertEquals("Call", told.get(0).title);
    }

    @Test
    public void localLoaderTellsNullWhenTheFileCannotBeRead() throws Exception {
        // The shadow retriever throws this when that path is set as its source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/missing.mp3"),
                new IllegalArgumentException("no such file"));

        run(new LocalMetadataLoader(listener), "/sdcard/missing.mp3");

        assertNull(told.get(0));
    }
}

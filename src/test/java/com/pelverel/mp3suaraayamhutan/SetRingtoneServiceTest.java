/*
 * Checks SetRingtoneService end to end. setAsSound starts the service as a screen does and then
 * runs it on the test thread. The test then inspects the copied file, the rows MediaProvider
 * received, the default sound URIs and the replies broadcast back. MediaProvider is registered
 * under the MediaStore authority in setUp, so the service's MediaStore inserts land in its list
 * with ids 1, 2 and so on.
 */
package com.pelverel.mp3suaraayamhutan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's request to set a track as a sound. The test plays the device's part: it runs the
 * started service, and a small media provider keeps the MediaStore rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.pelverel.mp3suaraayamhutan.SetRingtoneService.";

    private Application app;
    private MediaProvider media;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The provider is registered before any test runs the service, so the MediaStore authority
        // resolves to it.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // replies keeps only the action name of each RINGTONE_SET or ERROR broadcast, in the order
        // they were sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void assetTrackBecomesTheDefaultNotificationSound() throws IOException {
        Playlist playlist = screenPlaylist();
        // Item 0 of the Audio279886 list is set as the notification sound, with its folder passed
        // as the asset folder.
        setAsSound(playlist.getItem(0), playlist.folder, RingtoneManager.TYPE_NOTIFICATION);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "ayam_hutan_1.wav");
        // The asset is expected to be copied byte for byte into the public Notifications directory
        // under its own file name.
        assertArrayEquals(asset("Audio279886/ayam_hutan_1.wav"), Files.readAllBytes(file.toPath()));
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Suara Ayam Hutan 1", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The first insert gets id 1 from MediaProvider, so the default notification URI is the
        // external audio URI ending in /1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Only the requested type changes, and the ringtone default stays unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("[" + PREFIX + "RINGTONE_SET]", replies.toString());
    }

    @Test
    public void missingAssetEndsInError() {
        Playlist playlist = screenPlaylist();
        // An ASSET item whose file is not in the folder.
        setAsSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET, "", "", ""),
                playlist.folder, RingtoneManager.TYPE_ALARM);

        // With no copy there is no MediaStore row and no alarm default, and only ERROR is sent
        // back.
        assertEquals(0, media.rows.size());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("[" + PREFIX + "ERROR]", replies.toString());
    }

    /** Built as screen 279886 builds its list. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Audio279886_track_files, R.array.Audio279886_track_titles,
                R.array.Audio279886_track_descriptions, R.array.Audio279886_track_types);
        // The folder is expected to be this path's first segment, Audio279886, which is also where
        // the asset read by the first test lives.
        expander.path = "Audio279886/playlist_765276_495624_279886";
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        return expander.build();
    }

    /** What a screen's setAsSound starts, run as the system runs it. */
    private void setAsSound(AudioItem item, String folder, int type) {
        // startService only records the intent under Robolectric, so nothing runs until the next
        // lines.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        Intent intent = shadowOf(app).getNextStartedService();
        // A fresh service is built with the intent and its onHandleIntent is called on the test
        // thread. Idling the main looper then delivers the reply broadcasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            // available() is taken as the asset's whole size, and the assert fails the test if one
            // read returns fewer bytes.
            byte[] data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
            return data;
        }
    }

    /** The device's media provider: rows kept in order, each with its MIME type. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count, so ids start at 1 and the row with a given id sits at
            // index id - 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Maps the URI's id back to its row and returns that row's MIME_TYPE; an id with no
            // row throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // query answers null and delete and update report 0 rows, so only insert and getType
            // use the kept rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

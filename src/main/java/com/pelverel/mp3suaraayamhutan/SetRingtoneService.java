/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * extras, copy streams the track from open into the public folder that directoryFor picks, and
 * register swaps any MediaStore row for that path for a new one. The new row's uri then becomes
 * the default sound. An IOException or RuntimeException at any step stops the chain, and the
 * outcome goes back to the app as a local broadcast.
 */
package com.pelverel.mp3suaraayamhutan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification or alarm sound (AUDIO_ITEM, its playlist's asset
 * AUDIO_FOLDER, RINGTONE_TYPE 1, 2 or 4): copies it to the shared folder of that type, registers
 * the copy in the MediaStore and makes it the default sound. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra names and reply actions all start with this prefix, so senders and receivers must
     * spell them the same, for example PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.pelverel.mp3suaraayamhutan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the request counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result;
        // The steps depend on each other in this order: the copy must exist before it is
        // registered, and only a registered uri can become the default.
        try {
            File file = copy(item, folder, type);
            Uri uri = register(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        }
        catch (IOException | RuntimeException ex) {
            // A type other than 1, 2 or 4 fails here too, since directoryFor throws
            // IllegalArgumentException.
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + result);
        // Every category of an intent must appear in a receiver's filter for it to match, so
        // listeners must also list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The track's sound, as an asset of the folder, a local file or a download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets live under the playlist's folder; folder "Audio279893" and uri "ayam_hutan_2.wav"
        // give "Audio279893/ayam_hutan_2.wav".
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.type == AudioItem.TrackType.FILE) {
            return new FileInputStream(item.uri);
        }
        // Any type that is neither an asset nor a FILE is read as a URL.
        return new URL(item.uri).openStream();
    }

    /** Copies the track under its own file name into the shared folder of the sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // The return value is ignored; if the folder cannot be made, the FileOutputStream below
        // throws instead.
        dir.mkdirs();
        // Two tracks with the same last segment share one target, and the later copy overwrites
        // the earlier one.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // The source is opened before the target, so a source that cannot be opened leaves no new
        // or truncated file behind.
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The finally blocks close out before in, and each stream is closed even when a
                // read or write throws.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            throw new IllegalArgumentException("not a sound type: " + type);
        }
    }

    /** A MediaStore row for the copy, flagged for the sound type; an earlier row of it goes first. */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The text after the last dot is lowercased, so "Call.MP3" looks up "mp3". With no dot,
        // lastIndexOf gives -1 and the whole name is looked up.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        // For types 1, 2 and 4 exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The row for this path is deleted first, so setting the same file again does not leave
        // two rows.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[] {path});
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert becomes an IOException, so the caller replies ERROR.
        if (uri == null) {
            throw new IOException("the MediaStore took no row for " + path);
        }
        return uri;
    }
}

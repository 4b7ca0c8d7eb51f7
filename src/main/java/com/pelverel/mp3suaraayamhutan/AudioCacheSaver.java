package com.pelverel.mp3suaraayamhutan;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the map that AudioCacheService has registered under FILENAME to that file in the app's
 * files directory, then broadcasts SAVED, or ERROR, or CANCELLED when no map is registered.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.pelverel.mp3suaraayamhutan.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                write(this, filename, map);
                result = "SAVED";
            }
            catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.pelverel.mp3suaraayamhutan.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            map.writeTo(writer);
        }
        finally {
            writer.close();
        }
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService from
     * Android O on, so they go foreground at once, in the channel the service made.
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
            service.startForeground(R.id.audio_cache_file_notification, notification);
        }
    }
}

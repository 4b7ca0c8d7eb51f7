/*
 * Runs on the IntentService worker thread, one intent at a time. It parses the named file into a
 * new map with no listeners and hands it to the cache service. It then reports the outcome in a
 * local broadcast whose action ends in the result word, so receivers filter on the full action.
 */
package com.pelverel.mp3suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache file FILENAME from the app's files directory, registers the map with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.pelverel.mp3suaraayamhutan.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.pelverel.mp3suaraayamhutan.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // A request without the extra echoes false.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            return AudioCacheMap.readFrom(reader);
        }
        finally {
            reader.close();
        }
    }
}

package com.pelverel.mp3suaraayamhutan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished for a cache file that is no longer the
 * current one. KEY is marked downloaded at PATH in AUDIO_CACHE_FILENAME's map (the registered
 * one, else the file's), which is then saved. SAVED or ERROR carries the request's extras, so
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to the cache service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.KEY");
        String path = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        }
        catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.pelverel.mp3suaraayamhutan.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

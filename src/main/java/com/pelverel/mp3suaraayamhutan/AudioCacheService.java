/*
 * Keeps one current AudioCacheMap of audio URLs and their local files, and runs downloads, loads,
 * saves and merges by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services with intents. Results come back as local broadcasts to four inner
 * receivers, which update the current map and re-broadcast them as AudioCache.broadcast.* events.
 * The static cacheMaps registry hands maps between components by cache filename. The
 * loadingFilename and savingFilename fields drop duplicate or stale jobs. pendingDownloads and
 * activeDownloads count running downloads, and they drive the foreground notification and the save
 * made when the count reaches zero. onCreate must run before any broadcast, because it creates
 * broadcastManager and registers the receivers.
 */
package com.pelverel.mp3suaraayamhutan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service through the binder from onBind, or through intents handled in
 * onStartCommand. Both paths work on the same currentCache.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * A process-wide registry of maps, keyed by cache filename. startSaver registers a map here
     * under the same filename it puts in the saver's intent. switchCache leaves the old map here
     * so that switching back can reuse it without a reload.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate. Every broadcast in this class is sent through it, so none can be sent
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * An empty value means no cache file has been chosen yet. switchCache treats that as the first
     * selection and adopts the new file with a merge.
     */
    private String currentFilename = "";
    /**
     * When a save ends with SAVED, CANCELLED or ERROR and this is non-empty, the saver receiver
     * loads this file and then clears the field.
     */
    private String deferredFilename = "";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The name of the save in progress. startSaver skips a second save of the same name, and the
     * saver receiver acts only on results for this name before resetting it to "".
     */
    private String savingFilename;
    private long lastSaveTime;
    /**
     * Recorded when a save starts. On SAVED it is copied into lastSaveTime.
     */
    private long saveStartTime;

    /**
     * The name of the load in progress. loadFile ignores a repeat request for it, and the loader
     * receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The URLs of downloads this service counts as its own. The set is null rather than empty once
     * the last URL is removed, so membership is checked through isPendingDownload.
     */
    private Set<String> pendingDownloads;

    /**
     * The number of downloads started by startDownload that have not yet ended. It is clamped at
     * zero on each decrement, so extra end broadcasts cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * When non-null, it receives each status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener externalListener;

    /**
     * Stamped on each status change, merge and load. It is compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;


    /**
     * The map calls this after deleting a file. On success it sends DELETED with the map's
     * filename as FROM_URI. On failure it sends ERROR with a message that names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = (filename, toPath, result) -> {
        if (result) {
            broadcastDeleted(filename, toPath);
        }
        else {
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * This first map has no status listener. onCreate attaches statusListener to it, or to its
     * replacement.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);


    /**
     * Every status change moves lastChangeTime forward, which makes hasUnsavedChanges true until a
     * later save completes. The status is sent as the enum's name() string.
     */
    private StatusListener statusListener = (filename, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.STATUS", status.name());
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);

        if (externalListener != null) {
            externalListener.onStatusChanged(filename, status);
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this instance on each bind.
        return new ServiceBinder<>(this);
    }


    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it. This
     * matters because ConcurrentHashMap rejects null keys and values.
     */
    public static void putCacheMap(String name, final AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                }
                else {
                    cacheMaps.remove(name);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty name, and before the first putCacheMap call creates the
     * registry.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }


    /**
     * Called when the active download count reaches zero and from onDestroy. startSaver ignores
     * the call when currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }


    /**
     * Stores a "notfound_"+filename flag in the private "AudioCacheService" preferences.
     * mergeCache reads this flag and starts no merge for a file that has it. apply() writes the
     * change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Returns early when a save of the same name is already running. Starting a save for a
     * different name replaces savingFilename, and from then on the saver receiver ignores results
     * for the earlier name.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (filename.equals(savingFilename)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, cacheMap);
            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // From Android O, the service is started with startForegroundService, which obliges it
            // to call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, intent);
            }
            else {
                startService(intent);
            }
        }
    }


    /**
     * If no map is registered for the filename, a fresh empty map becomes current, is registered,
     * and an asynchronous load is started. The LOADED result later calls this method again with
     * merge true.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(mapListener);
            currentCache.setStatusListener(statusListener);
            putCacheMap(filename, currentCache);
            loadFile(filename);
        }
        else {
            cacheMap.setDeleteListener(mapListener);
            cacheMap.setStatusListener(statusListener);
            // When merge is true and the registered map is a different object, merge is called on
            // it with the outgoing currentCache, before the registered map becomes current.
            if (merge && currentCache != null && cacheMap != currentCache) {
                cacheMap.merge(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFilename = filename;
    }


    /**
     * lastChangeTime moves on every status change, merge and load. lastSaveTime moves only when
     * the saver reports SAVED, to the time that save started, so a save that is still running or
     * has failed, or a change made while it ran, leaves the cache counted as changed.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }


    /**
     * The builder is created once and reused for the foreground notification and for the progress
     * updates. Its channel id "audio_cache" matches the channel created in onCreate on Android O
     * and later. setOnlyAlertOnce stops each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * This always saves currentCache, so it must be called before setCurrentFile replaces it, as
     * switchCache does.
     */
    private void saveCacheFile(String filename) {
        startSaver(filename, currentCache);
    }


    /**
     * The set ignores duplicates, so a URL added by startDownload and again on DOWNLOADING appears
     * only once.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }


    // Returns the part of the path after the last '/' (or '\' if there is none).
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        // For example, with "dir/song.mp3", lastIndexOf('/') is 3, so the substring starts at 4
        // and the result is "song.mp3". A path with no separator is returned unchanged.
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }


    /**
     * loadingFilename is set before the loader starts, so a second request for the same file is
     * dropped until a result clears the field.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // Clears deferredFilename when it names this file, so the saver receiver does not
            // start the same load a second time.
            if (filename.equals(deferredFilename)) {
                deferredFilename = "";
            }
        }
    }


    /**
     * MERGE_AND_DELETE marks results of jobs started by mergeCache. All other results belong to
     * loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelverel.mp3suaraayamhutan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.extra.MERGE_AND_DELETE", false);

                    // A merge applies only to a registered map for a file other than the current
                    // one. That map takes in the current entries, becomes currentCache, and is
                    // registered under currentFilename. The other file is then deleted and marked
                    // not found, and its registry entry is removed. currentFilename itself does
                    // not change.
                    if (merge) {
                        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                        if (cacheMap != null && filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            if (cacheMap != null) {
                                cacheMap.setDeleteListener(mapListener);
                                cacheMap.setStatusListener(statusListener);
                                if (cacheMap != currentCache && currentCache != null) {
                                    cacheMap.merge(currentCache);
                                }
                                currentCache = cacheMap;
                                AudioCacheService.putCacheMap(currentFilename, currentCache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete task's result is ignored.
                            File file = getFileStreamPath(filename);
                            String toPath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask((result) -> { });
                                task.execute(toPath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            // Merged content counts as unsaved, so the next saveIfChanged writes
                            // it under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Passing merge true folds entries recorded in the interim map, such as
                        // download statuses set during loading, into the loaded map when the two
                        // are different objects.
                        setCurrentFile(filename, true);
                        if (filename.equals(deferredFilename)) {
                            deferredFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.extra.MERGE_AND_DELETE", false);

                // For a merge job, a missing file is flagged so that later mergeCache calls skip
                // it. For a plain load, a generic ERROR is broadcast instead.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.extra.MERGE_AND_DELETE", false);

                // Merge errors are dropped without a broadcast and without the not-found flag, so
                // a later mergeCache for the same file starts the loader again.
                if (merge) {
                    return;
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelverel.mp3suaraayamhutan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before the DOWNLOADED broadcast. A
                    // cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) { }
                        }
                    }

                    // Only a key still in pendingDownloads adjusts the count. Any other key just
                    // gets the DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // The last counted download to end triggers a save if there are unsaved
                        // changes, and removes the foreground notification with
                        // stopForeground(true).
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The FILE extra is the empty string, so listeners cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The URL goes in FROM_URI and the local file in TO_PATH. DOWNLOADED and DOWNLOADING use the
     * same pair of extras.
     */
    final void broadcastDeleted(String url, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", url);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastDownloaded(String url, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", url);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * This shares the ERROR action with broadcastError, but it also carries a message and the file
     * or URL that failed.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Acts only on results whose filename matches savingFilename, so results of a save that was
     * replaced by a newer one are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.mp3suaraayamhutan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent reply = new Intent();
                    reply.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.SAVED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(reply);
                    // Cleared so that startSaver accepts the next save of the same name.
                    savingFilename = "";
                    // A deferred file is loaded only after the running save ends, whichever way it
                    // ends.
                    if (deferredFilename != null && deferredFilename.length() > 0) {
                        loadFile(deferredFilename);
                        deferredFilename = "";
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (deferredFilename != null && deferredFilename.length() > 0) {
                        loadFile(deferredFilename);
                        deferredFilename = "";
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (deferredFilename != null && deferredFilename.length() > 0) {
                        loadFile(deferredFilename);
                        deferredFilename = "";
                    }
                }
            }
        }
    }


    /**
     * AUDIO_CACHE_FILENAME is the cache file that was current when the download was started.
     * isCurrentCache is false once the cache has been switched since then. Even so, a URL the
     * current map tracks is still applied to it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

            if ("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentCache || currentCache.isTracked(url))) {
                    String toPath = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.TO_PATH");
                    // The URL is added to pendingDownloads here as well, so downloads the current
                    // map tracks are counted as controlled.
                    currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(url);
                    broadcastDownloading(url, toPath);
                }
            }

            // DOWNLOADING was handled by the separate if above and matches none of the branches
            // from here on.
            if ("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || currentCache.isTracked(url)) {
                        String toPath = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.TO_PATH");
                        currentCache.setDownloaded(url, true);
                        currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) { }
                            }
                        }

                        // Computed before the URL is removed from pendingDownloads, because after
                        // the removal isPendingDownload would return false.
                        boolean controlled = (isCurrentCache || isPendingDownload(url));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, toPath);


                        // A download that is neither for the current file nor pending does not
                        // touch the count, because startDownload never counted it.
                        if (controlled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the current map tracked the URL, so the owning
                    // cache file is also updated by the updater service.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.TO_PATH");

                        // The download belongs to another cache file: let the updater record it there
                        if (filename != null && filename.length() > 0 && url != null && url.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updater = new Intent("com.pelverel.mp3suaraayamhutan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all the downloader's extras, including any AUTOPLAY and
                                // AUTOPLAY_INTENT. The three extras set after this override keys
                                // of the same name.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.pelverel.mp3suaraayamhutan.extra.KEY", url);
                            updater.putExtra("com.pelverel.mp3suaraayamhutan.extra.PATH", path);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ContextCompat.startForegroundService(AudioCacheService.this, updater);
                            }
                            else {
                                AudioCacheService.this.startService(updater);
                            }
                        }
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentCache || currentCache.isTracked(url))) {
                    // Both byte counts default to 0. A maximum of 0 with indeterminate false shows
                    // no progress bar. The int casts wrap for values above Integer.MAX_VALUE.
                    long progressBytes = intent.getLongExtra("com.pelverel.mp3suaraayamhutan.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.pelverel.mp3suaraayamhutan.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.TO_PATH");
                    String name = (toPath != null) ? getFileName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentCache || currentCache.isTracked(url))) {
                    currentCache.setStatus(url, CacheItem.CacheState.CANCELLED);

                    // As with DOWNLOADED, only a download for the current file or a pending URL
                    // decrements the count.
                    boolean controlled = (isCurrentCache || isPendingDownload(url));

                    if (controlled) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentCache || currentCache.isTracked(url))) {
                    currentCache.setStatus(url, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the URL as FILE. Otherwise
                    // the generic ERROR with an empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        Intent reply = new Intent();
                        reply.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.ERROR");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra("com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE", message);
                        reply.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILE", url);
                        broadcastManager.sendBroadcast(reply);
                    }
                    else {
                        broadcastError();
                    }

                    boolean controlled = (isCurrentCache || isPendingDownload(url));

                    if (controlled) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * setDownloaded, setProgress2 and setStatus each do nothing when currentCache is null, as it
     * is after onDestroy.
     */
    public void setDownloaded(String url, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(url, downloaded);
        }
    }
    public void setProgress2(String url, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(url, progress);
        }
    }
    public void setStatus(String url, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(url, status);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must match the one the builder uses. IMPORTANCE_LOW, with lights and
        // vibration disabled, keeps the download notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared AudioCacheMap.EMPTY is replaced with a fresh map before statusListener is
        // attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(mapListener);
        }
        currentCache.setStatusListener(statusListener);

        // Each receiver is created and registered only once, guarded by a null check. Its filter
        // lists exactly the actions its onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the tracked save and load names at registration means no earlier job's
                // result is matched.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.mp3suaraayamhutan.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.mp3suaraayamhutan.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }


    /**
     * The intent's action selects the operation. START and SET_ITEM only make sure the service is
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.pelverel.mp3suaraayamhutan.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.pelverel.mp3suaraayamhutan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the call.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped while hasUnsavedChanges is false.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        }
        else if (action.equals("com.pelverel.mp3suaraayamhutan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.pelverel.mp3suaraayamhutan.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.pelverel.mp3suaraayamhutan.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT");
            // The boolean result is ignored here. An offline start is reported only through the
            // return value to binder callers.
            startDownload(url, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.pelverel.mp3suaraayamhutan.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI");
            deleteCache(url);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }


    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    public boolean download(String url) {
        return startDownload(url, false, false, null);
    }


    /**
     * Returns true when the URL is already pending or already cached, and also after a new
     * download is started. Returns false when offline or when the URL is empty.
     */
    public boolean startDownload(String url, boolean overwrite, boolean autoplay,
            PendingIntent pendingIntent) {
        if (isPendingDownload(url)) {
            return true;
        }

        boolean started = true;
        if (currentCache != null && url != null && url.length() > 0) {
            File file;
            // An entry marked downloaded whose file no longer exists falls through and is
            // downloaded again.
            if (!overwrite && currentCache.isDownloaded(url)) {
                String path = currentCache.getPath(url);
                file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", url);
                    intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return started;
                }
            }
            if (NetworkState.isAvailable()) {
                currentCache.setStatus(url, CacheItem.CacheState.QUEUED);
                // The directory is created before createPath gives the target path. The result of
                // mkdirs is not checked.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                String path = currentCache.createPath(url);
                currentCache.setPath(url, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", url);
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TO_PATH", currentCache.getPath(url));
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file, which FileDownloaderReceiver
                // compares against currentFilename when results arrive.
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.pelverel.mp3suaraayamhutan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a download that FileDownloader is started for is counted.
                // Every counted start must be matched by one DOWNLOADED, CANCELLED or ERROR for a
                // controlled url. When the count reaches zero, the cache is saved and the foreground
                // notification is removed.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Recording the URL as pending makes a repeat startDownload for it return true
                // without starting a second download.
                addPendingDownload(url);
            }
            else {
                started = false;
            }
        }
        else {
            started = false;
        }

        return started;
    }


    void broadcastDownloading(String url, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.mp3suaraayamhutan.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", url);
        intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * A cancel is sent only for URLs in the QUEUED or DOWNLOADING state. The downloader's
     * CANCELLED broadcast then releases the count in FileDownloaderReceiver.
     */
    public void cancelDownload(String url) {
        if (currentCache != null) {
            if (url != null && url.length() > 0) {
                CacheItem.CacheState status = currentCache.getStatus(url);
                if (status == CacheItem.CacheState.QUEUED ||
                        status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.pelverel.mp3suaraayamhutan.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FROM_URI", url);
                    intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }


    final boolean isPendingDownload(String url) {
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }


    /**
     * Returns true when the URL was marked downloaded, even if its path is empty or the delete is
     * still running. The actual outcome arrives later as a DELETED or ERROR broadcast. Nothing is
     * done while NetworkState reports no network.
     */
    public boolean deleteCache(String url) {
        boolean deleted = false;
        if (currentCache != null && url != null && url.length() > 0 && NetworkState.isAvailable()) {
            if (currentCache.isDownloaded(url)) {
                String path = currentCache.getPath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask((result) -> {
                            if (result) {
                                currentCache.setDownloaded(url, false);
                                currentCache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        currentCache.setDownloaded(url, false);
                        currentCache.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                deleted = true;
            }
        }
        return deleted;
    }


    /**
     * Falls back to CacheItem.empty() when there is no current cache, as after onDestroy.
     */
    public CacheItem getCacheItem(String url) {
        return (currentCache != null) ? currentCache.getItem(url) : CacheItem.empty();
    }


    public boolean isTracked(String url) {
        return (currentCache != null) ? currentCache.isTracked(url) : false;
    }


    public boolean isDownloaded(String url) {
        return (currentCache != null) ? currentCache.isDownloaded(url) : false;
    }


    /**
     * Results are handled by the MERGE_AND_DELETE branches of AudioCacheLoaderReceiver. A file
     * flagged by markNotFound, or the current file itself, is skipped.
     */
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.FILENAME", filename);
                intent.putExtra("com.pelverel.mp3suaraayamhutan.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    /**
     * The same file does nothing. If no file has been chosen yet, the new file is adopted with a
     * merge, so entries recorded so far carry over. Otherwise the old map is registered and saved,
     * then the new file becomes current without a merge.
     */
    public void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // Registering the old map under its name lets getCacheMap return it from memory if
                // the cache is switched back.
                AudioCacheService.putCacheMap(currentFilename, currentCache);
                saveCacheFile(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }


    public String getCachePath(String url) {
        return (currentCache != null) ? currentCache.getPath(url) : "";
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    /**
     * The receivers are unregistered before the final save starts, so that save's SAVED result is
     * not received here. saveIfChanged must run before currentCache is nulled, because it saves
     * currentCache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            currentCache.setStatusListener(null);
            currentCache.setDeleteListener(null);
        }
        // After this, every public query falls back to its default value: "", false or an empty
        // item.
        currentCache = null;

        super.onDestroy();
    }
}

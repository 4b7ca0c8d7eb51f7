/*
 * Downloads one URL per queued intent to a file on the service's worker thread and reports each
 * stage as a local broadcast (downloading, progress, downloaded, cancelled, error). Each broadcast
 * carries the request's own extras plus the source URL. onHandleIntent reads the request, and
 * downloadFile resolves the target path, holds a wifi lock and hands the transfer to Downloader
 * with a DownloadProgressListener; the outcome then picks the final broadcast. Cancellation
 * arrives through onStartCommand on the main thread, so volatile fields carry the current URL,
 * timestamp and cancel flags between threads, and the listener's flag is what the running transfer
 * sees.
 */
package com.pelverel.mp3suaraayamhutan;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.pelverel.mp3suaraayamhutan.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING = "com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED = "com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_DOWNLOADED = "com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.pelverel.mp3suaraayamhutan.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.pelverel.mp3suaraayamhutan.extra.FROM_URI";
    public static final String EXTRA_PROGRESS_BYTES = "com.pelverel.mp3suaraayamhutan.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.pelverel.mp3suaraayamhutan.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.pelverel.mp3suaraayamhutan.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.pelverel.mp3suaraayamhutan.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.pelverel.mp3suaraayamhutan.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelverel.mp3suaraayamhutan.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.pelverel.mp3suaraayamhutan.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.pelverel.mp3suaraayamhutan.extra.ERROR_MESSAGE";
    /**
     * Set by onStartCommand or onDestroy on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the request being handled, stored by onHandleIntent so that
     * onStartCommand can match a cancel request against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set when onStartCommand has already broadcast CANCELLED, so onHandleIntent does not
     * broadcast it a second time.
     */
    private volatile boolean cancelBroadcastSent;
    /**
     * Obtained in onCreate; every broadcast method depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the transfer in progress, kept here so a cancel can flip its flag while
     * Downloader is still running.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Returns the written or existing file. Returns null when either path is null, or when an
     * IOException occurred after ERROR was broadcast. Throws IllegalArgumentException when toFile
     * is a directory and no file name can be derived from the URL.
     */
    private File downloadFile(String fromUri, String toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toFile == null) {
            return null;
        }

        File file = new File(toFile);
        // A directory target gets a file name from URLUtil.guessFileName appended, and the file is
        // saved inside that directory.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // Don't download anything if the file exists already and overwrite is set to false
        if (!overwrite && file.exists()) {
            // No DOWNLOADING broadcast is sent in this case, yet onHandleIntent still reports the
            // existing file as DOWNLOADED.
            return file;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // Some devices refuse the wifi lock; the download goes on without it.
                    ex.printStackTrace();
                }
            }

            String tp = file.getAbsolutePath();
            {
                // The original extras are copied first, so EXTRA_TO_PATH is replaced by the
                // resolved absolute path rather than a directory the caller may have passed.
                Intent to = new Intent();
                to.setAction(ACTION_DOWNLOADING);
                to.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    to.putExtras(intent.getExtras());
                }
                to.putExtra(EXTRA_FROM_URI, fromUri);
                to.putExtra(EXTRA_TO_PATH, tp);
                broadcastManager.sendBroadcast(to);
            }

            // Published through the field before the transfer starts, so onStartCommand or
            // onDestroy can reach it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            // Carries over a cancel that arrived before this listener existed.
            if (cancelled) {
                progressListener.cancelled = true;
            }
            // Blocks the worker thread until the transfer ends; progress and cancellation pass
            // through the listener.
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);


            return file;

        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), intent);
            return null;

        } finally {
            // Reached on success, on IOException and on any other exception from the transfer, so
            // the lock is not left held.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent to = new Intent();
        to.setAction(ACTION_CANCELLED);
        to.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            to.putExtras(intent.getExtras());
        }
        to.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(to);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent to = new Intent();
        to.setAction(ACTION_ERROR);
        to.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            to.putExtras(intent.getExtras());
        }
        to.putExtra(EXTRA_FROM_URI, fromUri);
        to.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(to);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Cancels were already acted on in onStartCommand, so queued cancel intents only need
        // skipping here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toFile = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toFile == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {

            File file = downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation takes precedence over a returned file. A null file without cancellation
            // means downloadFile already broadcast ERROR, so nothing more is sent.
            if (cancelled) {
                if (!cancelBroadcastSent) {
                    broadcastCancelled(fromUri, intent);
                }
            } else if (file != null) {
                String fu = fromUri;
                String tp = file.getAbsolutePath();
                Intent to = new Intent();
                to.setAction(ACTION_DOWNLOADED);
                to.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    to.putExtras(intent.getExtras());
                }
                to.putExtra(EXTRA_FROM_URI, fu);
                to.putExtra(EXTRA_TO_PATH, tp);
                broadcastManager.sendBroadcast(to);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fu = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: a download started with timestamp 1000 is cancelled by a request
                // stamped 1000 or 1500 but not by one stamped 900; a zero on either side skips the
                // check.
                boolean timestampsIfBothThereCorrect = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A cancel without a URL matches whatever is current; otherwise the URL must be
                // non-empty and equal to the stored fromUri.
                if (fu == null || (fu.length() > 0 && fu.equals(fromUri) && timestampsIfBothThereCorrect)) {
                    cancelBroadcastSent = true;
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued, and onHandleIntent discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements Downloader.ProgressListener {
        volatile boolean cancelled;
        private String url;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Example: a 104,857,600 byte total gives 5,242,880 bytes, while 10,485,760 gives
            // 524,288, so the 2,097,152 byte floor applies; before setTotalBytes is called,
            // totalBytes is 0 and the floor is used.
            return Math.max((int)(totalBytes * 0.05), 2 * 1048576);           // 5% or 2MB chunk size minimum
        }

        @Override
        public final boolean onProgress(long soFar) {
            if (!cancelled) {
                broadcastProgress(url, soFar, totalBytes, originalIntent);
            }
            // Hands the cancel flag back to the caller, and no progress is broadcast once it is
            // set.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Extras of the original request are added first, so the URL and byte counts put after them
     * take precedence.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent to = new Intent();
        to.setAction(ACTION_PROGRESS);
        to.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            to.putExtras(originalIntent.getExtras());
        }
        to.putExtra(EXTRA_FROM_URI, fromUri);
        to.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        to.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(to);
    }
}

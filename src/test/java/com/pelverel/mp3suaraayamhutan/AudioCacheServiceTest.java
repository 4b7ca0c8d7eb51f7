package com.pelverel.mp3suaraayamhutan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The DOWNLOAD and DELETE intents as the screens send them, and the cache file. The test plays the
 * system's part: it runs each service the code starts, and serves the tracks from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared start of every action, extra and component name the service reads.
     */
    private static final String PREFIX = "com.pelverel.mp3suaraayamhutan.";
    /**
     * 3000 zero bytes, the body of every response; the download test compares the cached file with
     * it byte for byte.
     */
    private static final byte[] TRACK = new byte[3000];

    private Application app;
    private HttpServer server;
    private String baseUrl;
    private String tmpDir;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private PendingIntent play;
    /**
     * One entry per request the server answers, so its size counts the fetches.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Starts of services the test does not run, in the order they were queued; the autoplay PLAY
     * lands here.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Message extras of the cache's ERROR broadcasts, one per failed download.
     */
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Android gives an app its cache directory as java.io.tmpdir.
        tmpDir = System.getProperty("java.io.tmpdir");
        // The old value was saved just above so tearDown can put it back.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system choose a free port, which is read back for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> serve(exchange, "audio/mpeg"));
        server.createContext("/page.mp3", exchange -> serve(exchange, "text/html; charset=UTF-8"));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // The controller only creates the service; its onStartCommand runs only when
        // runStartedServices hands it an intent.
        startService();
        // A PLAY aimed at AudioService by class name; when the cache fires it, the start is queued
        // and ends up in otherStarts.
        play = PendingIntent.getService(app, 1, new Intent(PREFIX + "audio.action.PLAY")
                .setClassName(app, PREFIX + "AudioService"), 0);
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
    }

    @After
    public void tearDown() {
        // Destroying first and then draining runs anything the shutdown queued before the receiver
        // and server go away.
        controller.destroy();
        runStartedServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(errorReceiver);
        server.stop(0);
        // The cache maps are static and outlive the test instance, so they are emptied by name
        // here.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("other.dat", null);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    public void downloadKeepsTheTrackAndPlaysIt() throws IOException {
        String url = baseUrl + "/track.mp3";
        // A non-null PendingIntent makes the AUTOPLAY extra true.
        app.startService(download(url, play));
        runStartedServices();

        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
        // The request asked for any audio type.
        assertEquals("audio/*", acceptHeaders.get(0));
        // The PLAY start is the only start the test did not run itself.
        assertEquals(1, otherStarts.size());
        assertEquals(PREFIX + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(0, notifications());

        // A track already in the cache is not fetched again and puts up no notification.
        app.startService(download(url, null));
        // No second request reaches the server, and the item is left in the READY state rather
        // than DOWNLOADED.
        runStartedServices();
        assertEquals(1, acceptHeaders.size());
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertEquals(0, notifications());
    }

    @Test
    public void refusedTypeAndUnreachableUrlEndInError() throws IOException {
        // Binding and then closing a socket on the server's address yields a port that is free, so
        // a connection to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        // The first URL is reached but returns text/html; the second cannot be reached at all.
        String[] urls = {baseUrl + "/page.mp3", "http://127.0.0.1:" + closed.getLocalPort() + "/track.mp3"};
        for (String url : urls) {
            app.startService(download(url, play));
            runStartedServices();

            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isDownloaded(url));
            assertFalse(new File(service.getCachePath(url)).exists());
        }
        // The message is also the assertion's text, so a failure prints it.
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertEquals(2, errors.size());
        assertEquals(0, otherStarts.size());
        assertEquals(0, notifications());
    }

    @Test
    public void deleteRemovesTheCopy() throws InterruptedException {
        String url = baseUrl + "/track.mp3";
        app.startService(download(url, null));
        runStartedServices();
        File file = new File(service.getCachePath(url));
        assertTrue(file.exists());

        app.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url));
        runStartedServices();
        // The file is deleted in the background.
        for (int i = 0; i < 500 && service.isDownloaded(url); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void savedCacheLoadsBackTheSame() {
        String url = baseUrl + "/track.mp3";
        String queued = baseUrl + "/later.mp3";
        // What a screen does once it is bound to the service.
        service.switchCache("audio_cache.dat");
        runStartedServices();
        // A URL that is tracked but never fetched; its QUEUED state must survive the save and
        // reload.
        service.setStatus(queued, CacheItem.CacheState.QUEUED);
        // The end of the download saves the cache.
        app.startService(download(url, null));
        runStartedServices();
        String path = service.getCachePath(url);

        // A new process: nothing registered, a new service.
        controller.destroy();
        runStartedServices();
        // Emptying the static map forces the next switchCache to read the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startService();
        service.switchCache("audio_cache.dat");
        runStartedServices();

        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertEquals(path, service.getCachePath(url));
        assertTrue(service.isTracked(queued));
        assertFalse(service.isDownloaded(queued));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(queued).state);
    }

    @Test
    public void downloadForTheCacheLeftBehindIsRecordedThere() throws IOException {
        String url = baseUrl + "/track.mp3";
        service.switchCache("audio_cache.dat");
        runStartedServices();
        // Called directly, so the fetch is only queued; the switch below happens before
        // runStartedServices runs it.
        service.onStartCommand(download(url, play), 0, 1);
        // The cache changes while the download runs.
        service.switchCache("other.dat");
        runStartedServices();

        // The finished download is written to the cache that was current when it started, not to
        // the new one.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(url));
        assertFalse(service.isTracked(url));
        assertEquals(1, otherStarts.size());
        assertEquals(PREFIX + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(0, notifications());
    }

    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * AUTOPLAY follows whether a PendingIntent is given; a null intent means no autoplay.
     */
    private Intent download(String url, PendingIntent autoplayIntent) {
        return new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", autoplayIntent != null)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
    }

    /**
     * Records the Accept header and sends a fixed-length body; closing the body stream ends the
     * exchange.
     */
    private void serve(HttpExchange exchange, String contentType) throws IOException {
        acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, TRACK.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(TRACK);
        }
    }

    /**
     * Counts the notifications currently posted, so 0 means none was left up.
     */
    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** Runs each started service as the system would, one intent at a time, until none is left. */
    private void runStartedServices() {
        // Idling first runs main-looper tasks, which may queue more starts.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // The one service instance is reused so its in-memory cache carries over between
                // intents.
                service.onStartCommand(intent, 0, 1);
            }
            else if (name.equals(FileDownloader.class.getName())) {
                // Each worker gets a fresh instance, and its onHandleIntent runs on the test
                // thread before the next intent.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            }
            else {
                otherStarts.add(intent);
            }
            // Results posted to the main looper are delivered before the next queued intent runs.
            shadowOf(getMainLooper()).idle();
        }
    }
}

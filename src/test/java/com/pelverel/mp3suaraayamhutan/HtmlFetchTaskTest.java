/*
 * Tests HtmlFetchTask against a local HTTP server that answers every path with the status and body
 * held in two fields. Each test sets those fields, runs a lookup through lookUp, and compares what
 * the listener was told. The server also records the requested path and User-Agent, so a test can
 * check which page the task asked for.
 */
package com.pelverel.mp3suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    private HttpServer server;
    /**
     * These fields are written by the test thread and read by the server's handler thread, hence
     * volatile.
     */
    private volatile int status;
    private volatile String page;
    private volatile String requested;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; streamUrl reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Path and User-Agent are joined by a space, e.g. "/7.html Mozilla/...", the form the
            // first test expects.
            requested = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs a lookup for the stream url and returns what the listener was told, in order. */
    private List<Object> lookUp(String url) throws Exception {
        final List<Object> told = new ArrayList<>();
        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                told.add(info);
            }

            @Override
            public void onError(String url, int code) {
                told.add(url + " " + code);
            }
        });
        task.execute(url);
        // Waits up to twenty seconds for the background work, then idles the main looper so that
        // callbacks posted to it reach the listener before the list is returned.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return told;
    }

    private String streamUrl() {
        // The stream address ends in "/stream;", but the first test expects the task to request
        // "/7.html" on the same host instead.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
    }

    @Test
    public void readsTheStreamsStatusPage() throws Exception {
        status = 200;
        page = "<html><head></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        List<Object> told = lookUp(streamUrl());

        assertEquals(1, told.size());
        ShoutcastInfo info = (ShoutcastInfo) told.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
        assertTrue(requested, requested.startsWith("/7.html Mozilla/"));
    }

    @Test
    public void failuresTellTheUrlAndCodeThenNull() throws Exception {
        String url = streamUrl();
        status = 200;
        page = "<html><body>It works!</body></html>";
        // A 200 page without the comma-separated fields yields code -1. Each failure is followed
        // by a null info, so the list holds two entries.
        assertEquals(Arrays.asList(url + " -1", null), lookUp(url));

        status = 404;
        page = "Not found";
        // An HTTP error status yields -3.
        assertEquals(Arrays.asList(url + " -3", null), lookUp(url));

        int closedPort;
        // Binding a socket and closing it at once gives a port with, most likely, nothing
        // listening, so the connection fails with -2.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/";
        assertEquals(Arrays.asList(unreachable + " -2", null), lookUp(unreachable));
    }
}

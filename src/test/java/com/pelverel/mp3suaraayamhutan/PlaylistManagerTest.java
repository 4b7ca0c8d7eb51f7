/*
 * Runs the same playlist-manager checks for each of ten screens, each with its own manager class,
 * action prefix and saved-file name. The manager is created as a service, and each intent is
 * handed straight to its onHandleIntent on the test thread, so every step finishes before the next
 * one. Every broadcast the manager sends through LocalBroadcastManager is recorded and read back
 * through received(). The manager's static current playlist and status are reached by reflection
 * through staticMethod.
 */
package com.pelverel.mp3suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each present screen's playlist manager, driven by its own intents. The managers name their
 * status reader and current-playlist accessors differently, so those are found by signature.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.pelverel.mp3suaraayamhutan.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Parameters(name = "{0}")
    public static List<String> screens() {
        return Arrays.asList("Audio279886", "Audio279888", "Audio279889", "Audio279891", "Audio279892",
                "Audio279893", "Audio279897", "Audio279903", "Audio279906", "Audio279911");
    }

    private final String screen;
    /**
     * For example "Audio279886_playlist.json", the file that every LOAD, SAVE and EXPAND here
     * names.
     */
    private final String filename;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<?> managerClass;
    private IntentService manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        this.filename = screen + "_playlist.json";
    }

    @Before
    public void startManager() throws Exception {
        managerClass = Class.forName(PACKAGE + screen + "_PlaylistManager");
        manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        // Each action becomes, for example,
        // "...Audio279886.PlaylistManager.broadcast.PLAYLIST_SAVED"; received() strips this prefix
        // back off.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // All of an intent's categories must be in the filter, so DEFAULT is added for broadcasts
        // that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static, so it is cleared before each test to keep one test's
        // list out of the next.
        setCurrent(null);
    }

    @Test
    public void loadOfMissingFileEndsNotFoundAndOfAFileWithNoPlaylistErrorLoading() throws Exception {
        handle(load(DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), received());

        // A file that exists but is not a saved playlist gives ERROR_LOADING. The first broadcast
        // stays in the list, so this one is at index 1.
        Files.write(app.getFileStreamPath(filename).toPath(), "no playlist".getBytes("UTF-8"));
        handle(load(DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", received().get(1));
    }

    @Test
    public void saveThenLoadGivesTheListBackFreshAndAnOldFileStale() throws Exception {
        Playlist.PlaylistExpander expander = template().fromResources(app, array("files"), array("titles"),
                array("descriptions"), array("types"));
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist saved = expander.build();
        // SAVE writes whatever the manager holds as current. The built list is set first and
        // cleared after, so the load that follows is the only source of the list checked.
        setCurrent(saved);
        handle(new Intent(prefix() + "action.SAVE").putExtra(EXTRA + "FILENAME", filename));
        setCurrent(null);

        handle(load(DAY));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        assertEquals(titles(saved), titles(loaded));
        assertEquals(saved.getUri(2), loaded.getUri(2));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(saved.id, loaded.id);

        File file = app.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moving the saved timestamp back two days makes the file 48 hours old against a 24-hour
        // MAX_AGE, so the load reports STALE instead of FRESH.
        json.put("timestamp", json.getLong("timestamp") - 2 * DAY);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        handle(load(DAY));
        assertEquals(PlaylistStatus.STALE, status());
        // The FRESH load broadcast PLAYLIST_LOADED with no STATUS extra; only the failed load adds
        // one.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE"), received());
    }

    @Test
    public void expandBroadcastsTheIdAndSaves() throws Exception {
        // The template is built without the resource arrays, and its four slots are set so the
        // test can see them carried into the expanded list.
        Playlist template = template().build();
        template.description = "slot 1";
        template.info = "slot 2";
        template.annotation = "slot 3";
        template.image = "slot 4";
        setCurrent(template);
        // The player is given the template, and the expand is expected to replace it with the very
        // object the manager then holds as current.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(template);
        handle(expand());
        // PLAYLIST_EXPANDED carries the owner class name as its PLAYLIST_ID, and
        // SAVE_AFTER_EXPANDING adds PLAYLIST_SAVED after it.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:" + PACKAGE + screen, "PLAYLIST_SAVED"), received());
        Playlist expanded = current();
        assertEquals(Arrays.asList("Suara Ayam Hutan 1", "Suara Ayam Hutan 2", "Suara Ayam Hutan 3"), titles(expanded));
        // The folder is expected to equal the screen name, which is the first segment of the
        // template's path.
        assertEquals(screen, expanded.folder);
        assertEquals(Arrays.asList("slot 1", "slot 2", "slot 3", "slot 4"),
                Arrays.asList(expanded.description, expanded.info, expanded.annotation, expanded.image));
        assertEquals(PlaylistStatus.SAVED, status());
        assertSame(expanded, service.getPlaylist());
    }

    @Test
    public void cancelStopsExpand() throws Exception {
        Playlist template = template().build();
        setCurrent(template);
        // CANCEL is given to onStartCommand rather than to onHandleIntent. The EXPAND handled
        // after it is expected to stop with CANCELLED_EXPANDING, send no PLAYLIST_EXPANDED or
        // PLAYLIST_SAVED, and leave the template as current.
        manager.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);
        handle(expand());
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(template, current());
    }

    /** The template a screen builds before it asks its manager to expand. */
    private Playlist.PlaylistExpander template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops "Audio", so Audio279886 gets the path
        // "Audio279886/playlist_765276_495624_279886".
        expander.path = screen + "/playlist_765276_495624_" + screen.substring(5);
        expander.folderMode = Playlist.FolderMode.AUTOMATIC;
        // This class name comes back as the expanded playlist's id in PLAYLIST_EXPANDED.
        expander.ownerClassName = PACKAGE + screen;
        return expander;
    }

    /**
     * maxAge is the greatest age, in milliseconds, that a saved file may have and still load as
     * FRESH.
     */
    private Intent load(long maxAge) {
        return new Intent(prefix() + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return new Intent(prefix() + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String prefix() {
        return PACKAGE + screen + ".PlaylistManager.";
    }

    private int array(String name) {
        // Looks up an array by name, e.g. R.array.Audio279886_track_files; getIdentifier returns 0
        // when no such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private void handle(Intent intent) throws Exception {
        // onHandleIntent is protected in IntentService, so it is reached by reflection. Calling it
        // directly runs the intent synchronously, and idling the main looper then delivers the
        // broadcasts it sent.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() throws Exception {
        // The status reader takes the manager as a ContextWrapper, passed here as its one
        // argument.
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, manager);
    }

    private Playlist current() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    /**
     * Matches on static-ness, exact return type and exact parameter list, and returns the first
     * match. getDeclaredMethods has no fixed order, so each signature must occur only once in the
     * manager. No match fails the test.
     */
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no static " + returns + " method in " + managerClass);
    }

    /** The broadcasts so far, by name, with their STATUS or PLAYLIST_ID where they carry one. */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Cuts off the prefix and "broadcast.", leaving a name such as PLAYLIST_NOT_LOADED.
            String name = intent.getAction().substring(prefix().length() + "broadcast.".length());
            // STATUS wins when present; otherwise only PLAYLIST_EXPANDED gets a detail, its
            // PLAYLIST_ID. This gives e.g. "PLAYLIST_NOT_LOADED:NOT_FOUND" or
            // "PLAYLIST_EXPANDED:com.pelverel.mp3suaraayamhutan.Audio279886".
            String detail = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
                    : name.equals("PLAYLIST_EXPANDED") ? intent.getStringExtra(EXTRA + "PLAYLIST_ID") : null;
            names.add(detail == null ? name : name + ":" + detail);
        }
        return names;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }
}

package com.pelverel.mp3suaraayamhutan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in row order, with the current track and the play modes. The screen,
 * its playlist manager and AudioService share one instance rather than copies.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum FolderMode {
        /** The asset folder is the part of the path before its first "/". */
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL,
        /** The player finished the current track. */
        COMPLETED
    }

    /** The track type of an entry that PlaylistExpander resolves into tracks (an M3U list). */
    private static final String EXPANDABLE_TYPE = "playlist";

    /** The owner screen's class name. */
    public String id;
    /** The path "Audio2798NN/playlist_..." the list was built under. */
    public String name;
    /** The sub-folder of assets/ that holds the asset tracks. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Four metadata slots that the managers carry over into an expanded list. */
    public String description;
    public String info;
    public String annotation;
    public String image;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order under SHUFFLE: a permutation of the item indexes; null until shuffled. */
    private Integer[] shuffleOrder;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order, used while shuffleMode is SHUFFLE. */
    public void shuffle() {
        Integer[] order = new Integer[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Collections.shuffle(Arrays.asList(order));
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. ALL_TRACKS wraps around at the end; OFF and ONE_TRACK
     * stay on the last track (repeating one track is the player's business, not a skip's).
     */
    public void next(AdvanceReason reason) {
        step(1);
    }

    /** Moves to the previous track in play order, wrapping only under ALL_TRACKS. */
    public void previous() {
        step(-1);
    }

    private void step(int direction) {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            position = direction > 0 ? 0 : order.size() - 1;
        } else {
            position += direction;
            if (position < 0 || position >= order.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return;
                }
                position = (position + order.size()) % order.size();
            }
        }
        currentIndex = order.get(position);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return Arrays.asList(shuffleOrder);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** The same logical list: the same owner screen. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The other list has these tracks in this (shuffled) play order. */
    public boolean hasSameOrder(Playlist other) {
        return other == this || other != null && hasSameItems(other)
                && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /** The same object, or the same list with the same tracks and current track. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSamePlaylist(playlist) && currentIndex == playlist.currentIndex
                && hasSameItems(playlist);
    }

    private boolean hasSameItems(Playlist other) {
        if (items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by the screens before they compare their list with the service's. The shared list
     * needs no preparation, so there is nothing to do.
     */
    public static void sync() {
    }

    /**
     * Whether the screen's list has an entry that must be expanded in the background (by its
     * playlist manager) before it can be shown.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (EXPANDABLE_TYPE.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a Playlist. A screen builds its list from its four resource arrays (fromResources) or
     * builds an empty template for its playlist manager; the manager rebuilds the template's id and
     * name and expands the arrays (expand), on its worker thread.
     */
    public static class PlaylistExpander {
        /** Given by the screens; the managers have none of their own for reading assets. */
        private static Context applicationContext;

        public String path;
        public FolderMode folderMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        public String description;
        public String info;
        public String annotation;
        public String image;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
            applicationContext = context.getApplicationContext();
        }

        /** Rebuilds the settings of the template playlist with this id and name. */
        public PlaylistExpander(String id, String name) {
            ownerClassName = id;
            path = name;
            folderMode = FolderMode.AUTOMATIC;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds the tracks of the four index-aligned arrays, resolving each "playlist" entry into the
         * tracks its M3U list names. A failure shows as build() returning null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (EXPANDABLE_TYPE.equals(types[i])) {
                        addList(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.TrackType.parse(types[i]), "", "", ""));
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Reads an M3U list: from the web for an http(s) location, else from the asset folder.
         * "#EXTINF:seconds,Title" titles the next line; web lines are remote tracks, other lines
         * assets of the same folder.
         */
        private void addList(String location, String description) throws IOException {
            InputStream in = isWebAddress(location) ? new URL(location).openStream()
                    : applicationContext.getAssets().open(folder() + "/" + location);
            String title = null;
            for (String line : readText(in).split("\r?\n")) {
                line = line.trim();
                if (cancelled) {
                    return;
                } else if (line.startsWith("#EXTINF:")) {
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    boolean remote = isWebAddress(line);
                    items.add(new AudioItem(line, title != null ? title : line, description,
                            remote ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET,
                            "", "", ""));
                    title = null;
                }
            }
        }

        private static boolean isWebAddress(String location) {
            return location.startsWith("http://") || location.startsWith("https://");
        }

        private String folder() {
            if (folderMode != FolderMode.AUTOMATIC || path == null) {
                return null;
            }
            int slash = path.indexOf('/');
            return slash == -1 ? path : path.substring(0, slash);
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = ownerClassName;
            playlist.name = path;
            playlist.folder = folder();
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }

        /** Called from the main thread; expand() stops at the next entry or list line. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist file, JSON in the app's private files, stamped with the time it
     * was written. open() reads the file, readPlaylist() then gives its playlist; save() writes the
     * playlist given to the constructor.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from the main thread to stop a read. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A file that holds no playlist leaves the loader failed;
         * a missing one throws FileNotFoundException.
         */
        public void open(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            String text = readText(context.openFileInput(filename));
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.getString("uri"), item.getString("title"),
                            item.getString("description"),
                            AudioItem.TrackType.parse(item.getString("type")),
                            item.getString("artist"), item.getString("album"),
                            item.getString("year")));
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.currentIndex = json.getInt("currentIndex");
                result.description = json.optString("description", null);
                result.info = json.optString("info", null);
                result.annotation = json.optString("annotation", null);
                result.image = json.optString("image", null);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist file", e);
            }
        }

        /** Writes the playlist with the time now; a cancel does not stop a write. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.toName())
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("description", playlist.description).put("info", playlist.info)
                        .put("annotation", playlist.annotation).put("image", playlist.image)
                        .put("items", array).toString();
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** open() found no playlist in the file. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Made but not yet reading or writing. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}

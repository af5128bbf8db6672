package com.mivorio.dev763908.app1073451;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A page's list of tracks, with a current track and a play order.
 *
 * Indexes are display indexes (the order of the track arrays). The play order is the display
 * order when shuffleMode is SEQUENTIAL, and the order made by {@link #shuffle()} when it is
 * SHUFFLE. {@link #advance(AdvanceReason)} and {@link #previous()} move the current index
 * through the play order under {@link #repeatMode}.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the current track moves on: MANUAL = the user asked (Next); END_OF_TRACK = the track finished. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** The track list and shuffle order; playlists that share it shuffle together. */
    private static class Tracks {
        final List<AudioItem> items;
        int[] order;

        Tracks(List<AudioItem> items) {
            this.items = items;
        }
    }

    /** The owning page's class name. */
    public String id;
    /** The page key "Audio6260NN/playlist_K". */
    public String name;
    /** Asset sub-folder; null or "" for the assets root. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description, imageUrl, author, copyright;
    /** When the tracks were built or expanded (ms since the epoch); kept by the saved file. */
    long timestamp;

    private final Tracks tracks;
    private volatile int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.tracks = new Tracks(Collections.unmodifiableList(new ArrayList<>(items)));
    }

    /** True when a track of the arrays is a remote playlist (m3u) that a PlaylistManager must expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], i < files.length ? files[i] : null) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    public static void checkState() {
    }

    public int size() {
        return tracks.items.size();
    }

    /** The item at a display index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The current display index, -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The display index of this very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        List<AudioItem> items = tracks.items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The display index of the first item with this uri, -1 when absent. */
    public int indexOfUri(String uri) {
        List<AudioItem> items = tracks.items;
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at a display index (the audio cache key), or null. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves the current index back one track in play order. From the first track it wraps to the
     * last under ALL_TRACKS, else it stays; with no current track it goes to the first.
     * @return true when the current index changed
     */
    public boolean previous() {
        int[] order = playOrder();
        int pos = positionOf(order, currentIndex);
        if (order.length == 0 || (pos == 0 && repeatMode != RepeatMode.ALL_TRACKS)) {
            return false;
        }
        currentIndex = order[pos < 0 ? 0 : (pos == 0 ? order.length - 1 : pos - 1)];
        return true;
    }

    /**
     * Moves the current index to the next track in play order. With reason END_OF_TRACK and
     * RepeatMode.ONE_TRACK the current track stays (it is played again); a MANUAL advance always
     * moves on. After the last track it wraps to the first under ALL_TRACKS; under OFF and
     * ONE_TRACK it stays on the last and returns false. With no current track it goes to the first.
     * @return true when there is a track to play next (the current index)
     */
    public boolean advance(AdvanceReason reason) {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int pos = positionOf(order, currentIndex);
        if (pos + 1 < order.length) {
            currentIndex = order[pos + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /** Makes a new random play order that starts with the current track (used when shuffleMode is SHUFFLE). */
    public void shuffle() {
        int n = size();
        int[] order = new int[n];
        Random random = new Random();
        for (int i = 0; i < n; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        int pos = positionOf(order, currentIndex);
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
        tracks.order = order;
    }

    /** Same playlist id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Both share one track list and shuffle order. */
    public boolean hasSameTracks(Playlist other) {
        return other != null && other.tracks == tracks;
    }

    private int[] playOrder() {
        int n = size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (tracks.order == null || tracks.order.length != n) {
                shuffle();
            }
            return tracks.order;
        }
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Builds a Playlist: on a page from the track arrays, in a PlaylistManager by expanding them. */
    public static class PlaylistExpander {
        public String id, name;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, imageUrl, author, copyright;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private boolean expanded;
        private long timestamp;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per entry of the four parallel arrays, without the network. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                    AudioItem.TrackType.parse(at(types, i), files[i])));
            }
            return this;
        }

        /** Adds the arrays' tracks, downloading each m3u entry and adding its entries as files. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            expanded = true;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i), files[i]);
                    if (type == AudioItem.TrackType.M3U) {
                        readM3u(files[i], at(descriptions, i));
                    } else {
                        items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), type));
                    }
                }
                timestamp = System.currentTimeMillis();
                finish(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The playlist; null when an expansion failed, was cancelled or gave no track. */
        public Playlist build() {
            if (expanded && (state != PlaylistLoader.LoaderState.DONE || items.isEmpty())) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.timestamp = expanded ? timestamp : System.currentTimeMillis();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void finish(PlaylistLoader.LoaderState end) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = end;
            }
        }

        private void readM3u(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                String title = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String uri = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(title != null ? title : Uri.parse(uri).getLastPathSegment(),
                            uri, description, AudioItem.TrackType.FILE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }
    }

    /** Reads and writes a playlist file (JSON, in internal storage). */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist's tracks were expanded (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a playlist file. A missing file throws FileNotFoundException; an unreadable or
         * unparsable one sets hasFailed() and throws IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            begin();
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title"), t.getString("uri"),
                        t.optString("description"), AudioItem.TrackType.parse(t.optString("type"), t.getString("uri")));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(string(json, "id"), string(json, "name"), items);
                p.folder = string(json, "folder");
                p.description = string(json, "description");
                p.imageUrl = string(json, "imageUrl");
                p.author = string(json, "author");
                p.copyright = string(json, "copyright");
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                p.timestamp = timestamp = json.getLong("timestamp");
                playlist = p;
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist that load() read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist given to the constructor, keeping its expansion timestamp. */
        public void save(Context context, String fileName) throws IOException {
            begin();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                Playlist p = playlist;
                JSONArray array = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.getItem(i);
                    array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description)
                        .put("type", item.source.name().toLowerCase(Locale.ROOT))
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject()
                    .put("timestamp", p.timestamp != 0 ? p.timestamp : System.currentTimeMillis())
                    .put("id", nullable(p.id)).put("name", nullable(p.name)).put("folder", nullable(p.folder))
                    .put("description", nullable(p.description)).put("imageUrl", nullable(p.imageUrl))
                    .put("author", nullable(p.author)).put("copyright", nullable(p.copyright))
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.getCurrentIndex()).put("tracks", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void begin() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private static Object nullable(String s) {
            return s == null ? JSONObject.NULL : s;
        }

        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}

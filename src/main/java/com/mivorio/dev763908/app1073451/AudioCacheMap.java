/*
 * Keeps an insertion-ordered index from keys to CacheItem records. Every setter rebuilds the key's
 * record through put, which evicts the earliest-added key when the count goes over maxEntries and
 * can delete that key's file. File names inside the cache folder are stored relative to it and are
 * turned back into absolute paths by getPath. read and write convert the whole map to and from a
 * JSON file in app-private storage, and the instance methods other than the private helpers are
 * synchronized on the map.
 */
package com.mivorio.dev763908.app1073451;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: remote uri to {@link CacheItem}, kept in a file by the loader, saver and updater.
 */
public class AudioCacheMap {

    /**
     * Shared placeholder with a cap of zero and no delete listener; with a cap of zero, a put
     * evicts the entry it has just added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Told of each record change made through put; when null, nobody is told.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxEntries;
    /**
     * Paths under this folder are kept as bare names; read replaces it with the folder saved in
     * the file.
     */
    private String folder = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mivorio.dev763908.app1073451/audio_cache").getPath() + "/";
    /**
     * In insertion order a new key goes last while an update keeps the key's place, so evictOldest
     * always removes the key added earliest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * Each change rebuilds the whole record, applies the cap and notifies the listener, even when
     * the cap has just evicted this same key.
     */
    private void put(String key, CacheItem.CacheState state, boolean pinned, String fileName, int seek) {
        items.put(key, new CacheItem(state, pinned, fileName, seek));
        if (items.size() > maxEntries) {
            evictOldest();
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    private void evictOldest() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Reached only after a put has made the size exceed maxEntries, so there is at least one
        // entry and next() cannot fail.
        Map.Entry<String, CacheItem> oldest = it.next();
        it.remove();
        String name = oldest.getValue().fileName;
        // An empty name means no file was recorded, and a leading slash marks a path stored
        // outside the folder.
        if (name.length() > 0) {
            File file = new File(name.startsWith("/") ? name : folder + name);
            // The file is deleted only when a delete listener is set, and that listener receives
            // the result of File.delete.
            if (file.exists() && deleteListener != null) {
                deleteListener.onFileDeleted(oldest.getKey(), file.getPath(), file.delete());
            }
        }
    }

    synchronized void setCached(String key, boolean cached) {
        // getItem gives an empty record for an unknown key, so a setter on a new key creates it
        // with state NONE, unpinned, no file and seek 0, apart from the field being set.
        CacheItem item = getItem(key);
        put(key, item.state, cached, item.fileName, item.seek);
    }

    synchronized void setSize(String key, int seek) {
        CacheItem item = getItem(key);
        put(key, item.state, item.pinned, item.fileName, seek);
    }

    synchronized void setSizeAndStatus(String key, int seek, CacheItem.CacheState state) {
        CacheItem item = getItem(key);
        put(key, state, item.pinned, item.fileName, seek);
    }

    synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = getItem(key);
        put(key, state, item.pinned, item.fileName, item.seek);
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = getItem(key);
        // With folder /x/cache/, the path /x/cache/a.mp3 is stored as a.mp3, while /y/a.mp3 is
        // kept whole.
        put(key, item.state, item.pinned, path.startsWith(folder) ? path.substring(folder.length()) : path, item.seek);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The absolute path of the key's file; a bare file name (as pages pass) is taken in the cache folder. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // Without a record, the key itself is tried as a bare file name; a key that contains a
        // slash, such as a URL, gives an empty path.
        if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
            return "";
        }
        return name.startsWith("/") ? name : folder + name;
    }

    synchronized String getFilePath(String key) {
        String path = getPath(key);
        // An empty path stays empty, so callers test its length rather than receive a bare scheme.
        return path.length() > 0 ? "file://" + path : "";
    }

    synchronized String getDirectory() {
        return folder;
    }

    /** A new path in the cache folder, used by no file and no entry. */
    synchronized String createPath(String key) {
        // guessFileName derives a name from the URL. A clash with a file on disk or a recorded
        // name adds a counter prefix, giving song.mp3, then 1_song.mp3, then 2_song.mp3.
        String name = URLUtil.guessFileName(key, null, null);
        String candidate = name;
        for (int i = 1; new File(folder + candidate).exists() || hasFileName(candidate); i++) {
            candidate = i + "_" + name;
        }
        return folder + candidate;
    }

    private boolean hasFileName(String fileName) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the entries of other; they win over this map's own. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Locks other as well, so its items cannot change during the copy. Keys already present
        // keep their position but take other's record; the cap and listeners are not involved.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Reads a map written by {@link #write}; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Loops until read returns -1, so the whole file is buffered before parsing.
            while ((count = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The cap comes from the service default, not from the file, and no listeners are
        // attached.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.folder = json.getString("folder");
        JSONObject items = json.getJSONObject("items");
        for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject item = items.getJSONObject(key);
            CacheItem.CacheState state;
            try {
                // optString gives an empty string when the state is missing, and valueOf rejects
                // it, so a missing or unknown state loads as NONE.
                state = CacheItem.CacheState.valueOf(item.optString("state"));
            } catch (IllegalArgumentException e) {
                state = CacheItem.CacheState.NONE;
            }
            // Entries go straight into items, bypassing put, so the cap is not applied and no
            // listener is told.
            map.items.put(key, new CacheItem(state, item.optBoolean("pinned"),
                    item.optString("fileName"), item.optInt("seek")));
        }
        return map;
    }

    synchronized void write(Context context, String file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("folder", folder);
        JSONObject entries = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("pinned", item.pinned).put("fileName", item.fileName).put("seek", item.seek));
        }
        json.put("items", entries);
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            // openFileOutput with MODE_PRIVATE replaces the whole content of the file.
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}

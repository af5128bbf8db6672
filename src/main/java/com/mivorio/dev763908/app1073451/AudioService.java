package com.mivorio.dev763908.app1073451;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    /** Called by a PlaylistManager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    /** Called by a PlaylistManager's worker thread when it has expanded source into a new playlist. */
    public static void onPlaylistExpanded(Playlist source) {
        if (source != null && source.id != null) {
            playlists.remove(source.id);
        }
    }

    /** The playlist last loaded under this id, or null. */
    static Playlist findPlaylist(String id) {
        return id == null ? null : playlists.get(id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Plays a playlist's tracks through one MediaPlayer at a time and reports each change as a local
 * broadcast. Start actions reach onStartCommand, which picks a track index and calls play or
 * playItem. playItem builds a fresh player whose prepareAsync hands control to onPrepared, and
 * onCompletion advances the playlist or stops. Each state change goes through setState, which
 * broadcasts the state and now-playing text and moves the service into or out of the foreground;
 * Stopped also ends the service. A PLAY for a playlist the service lacks is served from the static
 * map of loaded playlists, or waits for the loader's broadcast through a temporary receiver.
 */
package com.mivorio.dev763908.app1073451;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with MediaPlayer. Pages bind to it (action START) and start it with
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from playItem until onPrepared; only Playing and Paused have a prepared
     * player whose position and duration may be read.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Each action and extra constant below, and each broadcast this service sends, starts with
     * this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev763908.app1073451.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * Read from PLAY intents, defaulting to -1, and also sent with each TRACK_CHANGED broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Sent with every STATE_CHANGED broadcast, always as 0.
     */
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * A PendingIntent that playWhenReady sends to have a missing playlist loaded; it only works
     * together with the manager prefix extra.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Loaded playlists by id, shared by all service instances. It is a concurrent map because
     * PlaylistManager worker threads write it while the main thread reads it.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    /** Called by a PlaylistManager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // A null playlist or id is ignored; a later load under the same id replaces the earlier
        // entry.
        if (playlist != null && playlist.id != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    /** Called by a PlaylistManager's worker thread when it has expanded source into a new playlist. */
    public static void onPlaylistExpanded(Playlist source) {
        // After expansion the source id is no longer found, so findPlaylist returns null for it
        // until a playlist with that id is loaded again.
        if (source != null && source.id != null) {
            playlists.remove(source.id);
        }
    }

    /** The playlist last loaded under this id, or null. */
    static Playlist findPlaylist(String id) {
        return id == null ? null : playlists.get(id);
    }

    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Never null: it is empty() whenever stopped, so matches() and isRemote() need no null check.
     */
    private AudioItem currentItem = AudioItem.empty();
    /**
     * Set only in playItem for non-asset tracks; isStreaming reads it together with the state.
     */
    private boolean playingCachedFile;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /**
     * The playlist id and track index that a PLAY request waits for while playlistReceiver is
     * registered; null and -1 when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver playlistReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground posts a notification on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns
        // START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no playlist id, or with the id of the playlist already set, plays from
            // the current playlist; any other id goes through playWhenReady.
            if (id == null || (playlist != null && id.equals(playlist.id))) {
                play(index);
            } else {
                playWhenReady(intent, id, index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS do nothing without a playlist or when it will not move. Otherwise
            // playItem reloads from scratch, even when the current track was paused.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playItem(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playItem(playlist.getCurrentIndex());
            }
        }
        // The system will not recreate this service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the player and unregisters any waiting playlist receiver, so that receiver gets no
        // more broadcasts.
        releasePlayer();
        setPendingPlaylist(null, null, -1);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a file on this device. */
    public boolean isStreaming() {
        // True for an http or https track that is not playing from a cached file. Once stopped it
        // is false, since currentItem is then empty anyway.
        return state != PlaybackState.Stopped && currentItem.isRemote() && !playingCachedFile;
    }

    /** A track is prepared: its position and duration are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The position in ms, -1 when unknown. */
    public int getPosition() {
        // hasTrack guards the player calls: in Playing and Paused a prepared, unreleased player
        // exists.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not the one the player settles on.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public String getNowPlayingText() {
        // The no-track string is shown when stopped because currentItem is empty then.
        return state == PlaybackState.Stopped ? getString(R.string.no_track) : currentItem.title;
    }

    /** The track playing or paused; AudioItem.empty() when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode has
        // no effect.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** Plays a track of the playlist; resumes when it is the paused current track; -1 = the current or first. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // An invalid index such as -1 falls back to the current index. If that is invalid too, the
        // playlist is advanced once to pick a track; if advance returns false, the index stays as
        // it was.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                index = playlist.getCurrentIndex();
            }
        }
        // Three cases. The paused current track resumes without reloading. A different track, or
        // any track while stopped, is loaded anew. The current track while Playing or Preparing is
        // left alone. Example: play(2) while track 2 prepares does nothing.
        boolean current = currentItem.matches(playlist.getItem(index));
        if (current && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!current || state == PlaybackState.Stopped) {
            playItem(index);
        }
    }

    private void playItem(int index) {
        // Each track gets a fresh MediaPlayer, and the old one is released first; onPrepared
        // ignores any player other than the current one.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist's folder, and a null or empty folder
                // means the asset root. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                    folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd);
                // setDataSource does not keep the caller's descriptor, so it is closed at once.
                fd.close();
            } else {
                // A track that the audio cache has downloaded plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // Every non-asset track is looked up in the cache map by uri; with no map or no
                // entry, the uri itself goes to the player.
                playingCachedFile = cache != null && cache.isCached(currentItem.uri);
                player.setDataSource(playingCachedFile ? cache.getPath(currentItem.uri) : currentItem.uri);
            }
            // prepareAsync returns at once, and playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error(getString(R.string.error_playing, currentItem.title));
            return;
        }
        // TRACK_CHANGED goes out before the Preparing state change, so listeners learn the new
        // index first.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Only a playing track pauses; a request during Preparing is dropped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player other than the current one is ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same player from 0 without any state broadcast. Otherwise the
        // playlist picks the next track, and the service stops when it cannot advance.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            playItem(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        error(getString(R.string.error_playing, currentItem.title));
        return true;
    }

    private void error(String message) {
        // Releases the player, broadcasts ERROR with the message, then sets Stopped, which also
        // ends the service.
        releasePlayer();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // currentItem is cleared before the broadcasts so the now-playing text reads the no-track
        // string.
        if (newState == PlaybackState.Stopped) {
            currentItem = AudioItem.empty();
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
            .putExtra(EXTRA_PLAYER_TYPE, 0));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
            .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Stopped removes the notification and ends the service. Paused leaves the notification
        // shown but takes the service out of the foreground. Preparing and Playing post or refresh
        // the notification in the foreground.
        if (newState == PlaybackState.Stopped) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else if (newState == PlaybackState.Paused) {
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** The notification while a track plays: it opens the page that owns the playlist. */
    private Notification buildNotification() {
        // The playlist id is used as the activity class name to open. A playlist must be set here,
        // which holds whenever the state is Preparing or Playing.
        Intent page = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(currentItem.title)
            .setContentText(playlist.name)
            .setContentIntent(PendingIntent.getActivity(this, 0, page, PendingIntent.FLAG_UPDATE_CURRENT))
            .setOngoing(true)
            .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, matching filters that add that category, as the
        // one in setPendingPlaylist does.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Plays a track of the playlist with this id without a page: from the loaded playlists, or once the
     * page's PlaylistManager (prefix) has loaded it through the load PendingIntent.
     */
    private void playWhenReady(Intent intent, String id, int index) {
        // A playlist already in the static map plays at once, with no loading.
        Playlist loaded = findPlaylist(id);
        if (loaded != null) {
            setPlaylist(loaded);
            play(index);
            return;
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without both the load intent and the manager prefix, there is no way to hear when the
        // playlist loads, so the request fails.
        if (loadIntent == null || managerPrefix == null) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // The receiver is registered before the load intent is sent, so a quick PLAYLIST_LOADED
        // broadcast is not missed.
        setPendingPlaylist(managerPrefix, id, index);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent unregisters the receiver and reports the error.
            setPendingPlaylist(null, null, -1);
            error(getString(R.string.error_no_playlist));
        }
    }

    private void setPendingPlaylist(String managerPrefix, String id, int index) {
        // Any earlier receiver is dropped first, so at most one request waits at a time and a
        // newer PLAY replaces an older one.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        pendingPlaylistId = id;
        pendingTrackIndex = index;
        // A null prefix only clears the pending request.
        if (managerPrefix != null) {
            // Listens for the three outcomes of the loading PlaylistManager, under its own prefix.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The id and index are read before setPendingPlaylist clears them.
                    Playlist loaded = findPlaylist(pendingPlaylistId);
                    int index = pendingTrackIndex;
                    setPendingPlaylist(null, null, -1);
                    // Plays only when the action is PLAYLIST_LOADED and the map now holds the id.
                    // NOT_LOADED, ERROR, or a loaded broadcast for another id end in the
                    // no-playlist error.
                    if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED") && loaded != null) {
                        setPlaylist(loaded);
                        play(index);
                    } else {
                        error(getString(R.string.error_no_playlist));
                    }
                }
            };
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
}

/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome to in-process receivers through LocalBroadcastManager. Each step records
 * its progress with setStatus, which updates a volatile field and also commits the status name to
 * a private SharedPreferences file, so other components can query it through readStatus and the
 * isLoading, isExpanding and isSaving helpers without binding. A cancel intent is handled in
 * onStartCommand on the main thread, where it can reach the loader or expander that a running job
 * is using. A loaded or expanded playlist is kept in a static field that later expand and save
 * jobs read.
 */
package com.mivorio.dev763908.app1073451;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626059_PlaylistManager extends IntentService {
    public Audio626059_PlaylistManager() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent.
        super("Audio626059_PlaylistManager");
    }

    /**
     * Shared by the action names and the broadcast names; getActionPrefix exposes it to callers.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev763908.app1073451.Audio626059.PlaylistManager.";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    /**
     * The filename extra is used in both directions: it is read from load, expand and save
     * intents, and it is put back on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
        "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String STATUS_PREFS_FILENAME =
        "com.mivorio.dev763908.app1073451.Audio626059.PlaylistManager";
    /**
     * Key under which writeStatusPref stores the PlaylistStatus name and readStatus reads it back.
     */
    private static final String STATUS_PREF_NAME = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, so a cancel reaches whichever loader was created most
     * recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel intent; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; set when a playlist is loaded or expanded, and
     * read by expand and save jobs.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sends a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age; an
     * intent without the extra gets one day instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            ctx,
            Audio626059_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preference file or key is absent; valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String sStatus;
        SharedPreferences preferences = wrapper.getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF_NAME)) {
            sStatus = preferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so an expand job reports as
        // both.
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader doing the save, so it is not marked
        // cancelled; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent works through queued
     * intents one at a time, so a cancel must be acted on here to reach a job already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass queues every intent, including cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that readers of the preference see LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel overwrites any status loadPlaylist
                // set (FRESH, STALE and so on) with CANCELLED_LOADING, and a playlist that was
                // read is not broadcast.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status name on this broadcast carries the reason: STALE, NOT_FOUND
                        // or ERROR_LOADING; a loader that failed or was cancelled leaves it at
                        // LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the playlist held in the static field; when none is
                // held, the result is ERROR_EXPANDING.
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                // Each array id must be supplied, because an absent extra defaults to 0, which is
                // not a valid resource id.
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveToFilename = intent.
                    getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false; savePlaylist
                // then reports ERROR_SAVING.
                boolean saveToFile =
                    (!"".equals(saveToFilename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                // If the job was cancelled before expanding, a second error broadcast with
                // ERROR_EXPANDING follows below, because playlist is null, unless the expander
                // field still holds a cancelled expander from an earlier job.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    playlist = null;
                } else {
                    playlist = expandPlaylist(oldPlaylist,
                        filesResId, titlesResId, descriptionsResId,
                        trackTypesResId);
                }
                // A cancelled expander takes precedence, even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    // AudioService receives the old playlist; the broadcast then replaces the
                    // static playlist with the new one, and an optional save afterwards moves the
                    // status on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    broadcastPlaylistExpanded(playlist, playlist.id);
                    if (saveToFile) {
                        savePlaylist(playlist,
                            saveToFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Assigns a fresh loader to the field before loading so that a cancel arriving mid-load can
     * mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so that the time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a maxAge of zero or less accepts a saved playlist of any age
                    long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age, which is STALE unless maxAge
                    // is 0 or less; for example, with maxAge of one day (86,400,000 ms) and a save
                    // two days old, age is 172,800,000, so the result is STALE and null is
                    // returned.
                    if (maxAge <= 0 ||
                        (age >= 0 && age <= maxAge)
                    ) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The static playlist is set later, in broadcastPlaylistLoaded, and only
                        // if the job was not cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the old id and name from four parallel string arrays, and carries
     * over repeat mode, shuffle mode, description and image URL; the expander is stored in the
     * field so that a cancel can stop it.
     */
    private Playlist expandPlaylist(Playlist oldPlaylist,
        int filesResId, int titlesResId, int descriptionsResId,
        int trackTypesResId) {
        Playlist playlist = null;
        if (oldPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                    oldPlaylist.name);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expander.repeatMode = oldPlaylist.repeatMode;
                    expander.description = oldPlaylist.description;
                    expander.shuffleMode = oldPlaylist.shuffleMode;
                    expander.imageUrl = oldPlaylist.imageUrl;
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) ||
            (filename == null) || "".equals(filename)
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Needed for the save after an expand, which arrives here with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later cancel marks this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when save throws IOException; unchecked exceptions are not caught here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preference always change together; the field feeds the broadcasts and
        // onDestroy, and the preference feeds readStatus.
        this.status = status;
        writeStatusPref(STATUS_PREF_NAME, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio626059_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why no playlist was delivered.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; the filename and playlist id are added only when
        // they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
            STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus called after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }
}

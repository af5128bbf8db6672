/*
 * Runs playlist requests one at a time on a background worker thread: loading a playlist from a
 * file, expanding the current playlist from four string-array resources, and saving it to a file.
 * Results go out as local broadcasts that carry the file name, the playlist id or the status. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so static
 * helpers such as getStatus can read the last state from any context. The loaded or expanded
 * playlist is kept in a static field that callers read through getCurrentPlaylist. A cancel
 * request is caught in onStartCommand on the main thread; it flags the service, cancels the active
 * loader or expander and stops the service.
 */
package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio626060_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names; getPrefix also hands it out.
     */
    private static final String Prefix = "com.mivorio.dev763908.app1073451.Audio626060.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String ExtraPrefix = "com.mivorio.dev763908.app1073451.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under the PREF_STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev763908.app1073451.Audio626060.PlaylistManager";

    static final String ACTION_LOAD_PLAYLIST = Prefix + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = Prefix + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = Prefix + "action.SAVE";
    static final String EXTRA_FILENAME = ExtraPrefix + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = ExtraPrefix + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = ExtraPrefix + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = ExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = ExtraPrefix + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = ExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = ExtraPrefix + "extra.STATUS";
    static final String BROADCAST_ERROR = Prefix + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = Prefix + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = Prefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = Prefix + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = Prefix + "broadcast.PLAYLIST_SAVED";
    static final String EXTRA_PLAYLIST_ID = ExtraPrefix + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = ExtraPrefix + "extra.MAX_AGE_MILLISECS";

    /**
     * Private, and checked in onStartCommand before the intent is queued, so a cancel does not
     * wait behind the request that is running.
     */
    private static final String ACTION_CANCEL = Prefix + "action.CANCEL";

    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel request and never reset, so every later load or expand on this
     * instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the latest load or save request, kept so that cancel and onDestroy can reach it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it lasts across service instances for as long as the process does and is shared
     * with setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio626060_PlaylistManager() {
        super("Audio626060_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio626060_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed, with the
     * status set to match. Example: maxAge 86400000 and a timestamp two days old give age
     * 172800000, which is over the limit, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgePlaylist) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before loading, so the time the load takes is not counted in
                // the playlist's age.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // When the loader is cancelled or fails without throwing, no status is set here,
                // so it stays LOADING and the method returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = timeNow - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp in the future, is rejected unless maxAge
                    // is 0 or less.
                    if (maxAgePlaylist <= 0 ||
                            (playlistAge >= 0 && playlistAge <= maxAgePlaylist)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it
                        // and broadcasts.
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
     * Reads the saved status rather than the field, so it works without a running service and
     * gives UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return Prefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio626060_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast
     * before anything is written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (   playlist == null
                || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {

            // SAVING is stored first so that isSavingOrExpanding reports true during the write and
            // onDestroy leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    e.printStackTrace();
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences together, so the broadcasts and the static status
     * checks agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        Intent notifyMediaManagerIntent = new Intent();
        notifyMediaManagerIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notifyMediaManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyMediaManagerIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(notifyMediaManagerIntent);
    }

    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The current status is attached so that receivers can tell which step failed. The file name
     * and the id are added only when they are not null.
     */
    private void broadcastError(String fileName, String id) {
        Intent notifyMediaManagerIntent = new Intent();
        notifyMediaManagerIntent.setAction(BROADCAST_ERROR);
        notifyMediaManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //noinspection SwitchStatementWithTooFewBranches
        switch (status) {
            default:
                notifyMediaManagerIntent.putExtra(EXTRA_STATUS, status.name());
                if (fileName != null) notifyMediaManagerIntent.putExtra(EXTRA_FILENAME, fileName);
                if (id != null) notifyMediaManagerIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(notifyMediaManagerIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (   status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (   status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a write in progress keeps going when
        // the service is destroyed.
        if (   status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link Service#onStartCommand}
     *               for details.
     */
    @SuppressWarnings("PointlessBooleanExpression") @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which the platform passes on restart, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgePlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name is reported as ERROR_LOADING without touching
                // storage.
                if (   filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgePlaylist);
                    // A cancellation wins over the result, so a playlist that did load is dropped
                    // if any cancel flag is set.
                    if (   cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {

                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or
                            // LOADING when the loader failed without an exception.
                            Intent notifyMediaManagerIntent = new Intent();
                            notifyMediaManagerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notifyMediaManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notifyMediaManagerIntent.putExtra(EXTRA_STATUS, status.name());
                            notifyMediaManagerIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notifyMediaManagerIntent);

                        } else {
                            if (playlist != null) {
                                Intent notifyMediaManagerIntent = new Intent();
                                notifyMediaManagerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                notifyMediaManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                notifyMediaManagerIntent.putExtra(EXTRA_FILENAME, filename);
                                notifyMediaManagerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notifyMediaManagerIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so it needs an earlier load or a
                // call to setCurrentPlaylist.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // The playlist as it was before expansion is kept for AudioService, because
                    // playlist is reassigned to the expanded result.
                    final Playlist original = playlist;
                    String id = playlist.id;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, including the
                    // default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is true and the file name is not empty; for
                    // example, a name of "" with the flag set skips the save.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // The cancel flag is checked once here; a cancel that arrives during
                        // expand is caught later through the expander.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            playlist = null;
                        } else {
                            if (playlist == null) {
                            } else {
                                Resources resources = getResources();
                                if (resources == null) {
                                    playlist = null;
                                } else {
                                    // The expander takes the id, the name and the metadata fields
                                    // from the current playlist and builds a new Playlist from the
                                    // four arrays.
                                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                    if (playlistExpander == null) {
                                        playlist = null;
                                    } else {
                                        final String[] files = resources.getStringArray(filesResId);
                                        final String[] titles = resources.getStringArray(titlesResId);
                                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        playlistExpander.description = playlist.description;
                                        playlistExpander.imageUrl = playlist.imageUrl;
                                        playlistExpander.author = playlist.author;
                                        playlistExpander.copyright = playlist.copyright;
                                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                    // A cancelled expander wins over any result, and the error broadcast carries
                    // the id taken before expansion.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        } else {
                            // If a save follows, this status is replaced by SAVING and then by
                            // SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(original);
                            if (playlist != null) {
                                Intent notifyMediaManagerIntent = new Intent();
                                notifyMediaManagerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                notifyMediaManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static playlist means a later save request writes
                                // the expanded version.
                                currentPlaylist = playlist;
                                notifyMediaManagerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notifyMediaManagerIntent);
                            }
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist may overwrite this at once with ERROR_SAVING if the playlist or the
                // file name is unusable.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

                }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so this cancels work that is already running on
        // the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // stopSelf without a start id stops the service no matter how many start requests are
            // outstanding, and onDestroy then runs its own cancel checks.
            this.stopSelf();
        }
        // The superclass still enqueues the intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

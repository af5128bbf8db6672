/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's progress is recorded as a PlaylistStatus, both in a field and in private shared
 * preferences, so other components can poll it through readStatus and its helpers. A load reads a
 * file through a PlaylistLoader, checks its age and publishes the result in the static
 * currentPlaylist plus a local broadcast. An expand starts from currentPlaylist, so a load must
 * have set it first, and a save writes currentPlaylist out. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the volatile loader and expander the worker
 * thread is using.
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

public class Audio626075_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL does its work in onStartCommand, and its branch
     * in onHandleIntent is empty.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.action.SAVE";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this app process get
     * them; every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file and its single key, which holds the status enum name
     * written by saveStatus and parsed by readStatus.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // Parameters
    private static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Load-only limit on file age; zero or less turns the staleness check in loadPlaylist off, and
     * when the extra is absent onHandleIntent uses 86400000 ms (one day).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast extras
    private static final String EXTRA_STATUS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";
    /**
     * Added to loaded, expanded and error broadcasts so receivers can tell which playlist the
     * result is about.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";

    //
    // Shared state
    //
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so every later load or expand
     * on the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call that broadcasts through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single intent and service instance: load writes it, expand
     * reads and replaces it, save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Shares the prefix of every ACTION_, BROADCAST_ and PREFS constant; the EXTRA_ keys lack the
     * Audio626075 segment and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio626075_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Sends a max age of 0, which disables the staleness check, so a file of any age is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio626075_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Last value passed to setStatus; the error and not-loaded broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio626075_PlaylistManager() {
        super("Audio626075_PlaylistManager");
    }

    /**
     * Filename and id are added only when non-null, so receivers must cope with either extra being
     * missing.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            bi.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as saving, so callers treat an expansion as busy in both
     * senses.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand with save-after-expanding goes on to call savePlaylist, which is why EXPANDING
     * also counts here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so readStatus called from another component sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast. The loader field is replaced by one wrapping the playlist; onDestroy leaves
     * it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null unless the file loads, is not cancelled or failed, and is fresh. A cancelled or
     * failed load without an exception leaves status unchanged (LOADING from the caller).
     * Otherwise status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();    // Shared state
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Example with maxAgeMillis 86400000 and startTime 5,000,000: a timestamp of
                // 4,990,000 gives an age of 10,000, which is fresh; a timestamp of 5,001,000 gives
                // -1,000, and a negative age counts as stale.
                long playlistAgeMillis = startTime - loader.timestamp;
                if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only reached for a fresh playlist, before the caller rechecks for cancellation.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not cancelled while status is SAVING, so destroying the service mid-save
     * leaves the save's loader alone; a pending or running expander is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A request from buildLoadIntent always carries 0 here, so the one-day default applies
            // only to intents built elsewhere without the extra.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFilename, maxAge);

            // A cancel that lands after loadPlaylist returned still wins, even if a playlist was
            // obtained.
            if (cancelled ||
                    loader != null && loader.isCancelled() ||
                    expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) {
                // Notify recipient
                if (playlist != null) {
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that reacts by asking for
                    // an expand finds the new playlist.
                    currentPlaylist = playlist;  // save this for expander
                    bi.putExtra(EXTRA_FILENAME, playlistFilename);
                    bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bi);
                }
            } else {
                Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                // when the loader reported failure without throwing.
                bi.putExtra(EXTRA_STATUS, status.name());
                bi.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(bi);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion needs a playlist left by an earlier load or expand; without one it fails
            // at once.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = oldPlaylist.id;
            // Each of the four ids must name a string-array resource; a missing extra gives 0,
            // which getStringArray rejects with Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a null filename still passes this test; savePlaylist
            // then rejects it and reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
            } else {
                if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // The expander constructor takes only id and name, so the remaining
                            // metadata is copied over by hand before expanding.
                            expander.description = oldPlaylist.description;
                            expander.copyright = oldPlaylist.copyright;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
            }
            // A cancel during expansion takes precedence over a built playlist, which is then
            // discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (playlist != null) {
                    // Notify recipient
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced so a later ACTION_SAVE writes the expanded playlist rather than the
                    // loaded one.
                    currentPlaylist = playlist;  // may be needed by savePlaylist
                    bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bi);
                }
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last load or expand left, in this or an earlier service instance;
            // if none, savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel can
     * reach a loader or expander the worker is still busy with. The cancel intent is still passed
     * to super and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Let worker threads know we're being destroyed
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by the intent's action, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. Progress is kept as a PlaylistStatus in a volatile field and in a private
 * preferences file, so the static readStatus, isLoading, isSaving and isExpanding helpers can
 * query it from any component. A static field holds the last loaded or expanded playlist: a load
 * sets it, an expand reads and replaces it, and a save writes it. Cancellation arrives through
 * onStartCommand on the main thread and sets flags that the worker checks after loading and
 * expanding.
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

public class Audio626065_PlaylistManager extends IntentService {

    /**
     * Prefix used for action intents.
     */
    static final String PREFIX_ACTION = "com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.";

    /**
     * Prefix used for intent extras.
     */
    private static final String PREFIX_EXTRA = "com.mivorio.dev763908.app1073451.PlaylistManager.";

    /**
     * Broadcast actions live under the PREFIX_ACTION namespace, while extras use the separate
     * PREFIX_EXTRA namespace, so receivers must filter on these full action strings.
     */
    private static final String PREFIX_BROADCAST = PREFIX_ACTION + "broadcast.";

    /**
     * Action sent when a playlist file is loaded successfully.
     */
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX_BROADCAST + "PLAYLIST_LOADED";

    /**
     * Action sent when a playlist file is NOT loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";

    /**
     * Action sent when a playlist file is saved successfully.
     */
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX_BROADCAST + "PLAYLIST_SAVED";

    /**
     * Action sent when a playlist is expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_BROADCAST + "PLAYLIST_EXPANDED";

    /**
     * Action sent when an error occurs.
     */
    static final String BROADCAST_ERROR = PREFIX_BROADCAST + "ERROR";

    /**
     * Static so it outlives each service instance, because an IntentService stops itself once its
     * queue is empty and a later expand or save request reads the playlist left here; it is
     * written by the worker thread and by setCurrentPlaylist from any caller.
     */
    private static Playlist currentPlaylist;

    /**
     * Action to cancel any playlist operation in progress.
     */
    public static final String ACTION_CANCEL = PREFIX_ACTION + "action.CANCEL";

    /**
     * A playlist filename represented by a {@link java.lang.String}.
     */
    public static final String EXTRA_FILENAME = PREFIX_EXTRA + "extra.FILENAME";

    /**
     * A playlist id represented by a {@link java.lang.String}.
     */
    public static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "extra.PLAYLIST_ID";

    /**
     * The {@link PlaylistStatus status} of this service represented
     * by a {@link java.lang.String}.
     */
    public static final String EXTRA_STATUS = PREFIX_EXTRA + "extra.STATUS";

    // Maximum age in millisecs
    public static final String EXTRA_MAX_AGE_MILLISECS =
            PREFIX_EXTRA + "extra.MAX_AGE_MILLISECS";

    // Name of the preferences file holding the status
    private static final String PREFS_NAME =
            "com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager";

    // Preference Keys
    private static final String STATUS = "STATUS";

    // Actions
    private static final String ACTION_LOAD = PREFIX_ACTION + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX_ACTION + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX_ACTION + "action.EXPAND";

    // Extras
    private static final String EXTRA_FILES_RES_ID =
            PREFIX_EXTRA + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PREFIX_EXTRA + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PREFIX_EXTRA + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PREFIX_EXTRA + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PREFIX_EXTRA + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by loadPlaylist and savePlaylist on each request and never cleared, so after a
     * request it still refers to the last loader; onStartCommand and onDestroy mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by ACTION_CANCEL and never reset, so on this service instance every later load or expand
     * is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio626065_PlaylistManager() {
        super("Audio626065_PlaylistManager");
    }

    /**
     * Persists as well as updating the field, so a static readStatus call from another component
     * sees the change once this returns, since commit writes synchronously.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void writeStatus(String statusKey, PlaylistStatus statusValue) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name so that readStatus can rebuild it with valueOf.
                editor.putString(statusKey, statusValue.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which stage failed; the
     * file name and playlist id are added only when they are known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String statusString = this.status.name();
        intent.putExtra(EXTRA_STATUS, statusString);
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the load succeeded, was not cancelled and the file passed the
     * age check; otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE, or
     * leaves LOADING in place when the loader reports failure or cancellation without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Get current time in UTC from which we can calc age
                long now = System.currentTimeMillis();

                // Now load file
                loader.load(this, fileName);

                // Check load was OK
                boolean loadFailed = loader.hasFailed();
                // A cancelled loader is handled like a failed one here; onHandleIntent then
                // reports it as CANCELLED_LOADING.
                boolean isStale = loader.isCancelled();
                if (!loadFailed && !isStale) {

                    long lastModified = loader.timestamp;
                    long age = now - lastModified;

                    // Expiry is off when maxAgeMilliSecs is 0 or less; otherwise a timestamp in
                    // the future, giving a negative age, also counts as expired. Example: a limit
                    // of 86400000 and a file written 90000000 ms before now gives an age of
                    // 90000000, which exceeds the limit, so the status becomes STALE and null is
                    // returned.
                    boolean isExpired =
                            (maxAgeMilliSecs > 0) && ((age <0 ) || (age > maxAgeMilliSecs));

                    if (!isExpired) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, sets
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first for a missing file to be reported as NOT_FOUND and not ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Passes a max age of 0, which turns the expiry check off; a load intent without this extra
     * falls back to the one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio626065_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A null list, a null or empty name, or an IOException all end in ERROR_SAVING with an error
     * broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist list, String fileName) {
        if (list != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns UNKNOWN until a status has been written; after that it rebuilds the stored enum name
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            result = PlaylistStatus.valueOf(
                    settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return PREFIX_ACTION;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the recorded status is not SAVING, so a loader
        // used for a save is left running; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();

        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.LOADING);

                // Get filename; maximum age defaults to one day
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Load playlist if filename non-null and not empty
                Playlist playlist = null;
                // A missing or empty name ends the request here with ERROR_LOADING, before any
                // loader is created.
                if (fileName != null && (!"".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Has load been cancelled?
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander !=null ) && expander.isCancelled())) {
                    // Reached even when loadPlaylist returned a playlist, so a cancel during the
                    // load discards the result and currentPlaylist keeps its old value, although
                    // AudioService was already told about the load.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Did load work?
                if (playlist != null) {
                    // Yes

                    // Notify listeners
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // No
                    // Notify listeners
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, ERROR_LOADING or STALE, or still LOADING if
                    // the loader failed without throwing.
                    String statusString = this.status.name();
                    broadcast.putExtra(EXTRA_STATUS, statusString);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);

                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Update status
                setStatus(PlaylistStatus.EXPANDING);

                // Get current playlist
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                }
                else {
                    // Expanding needs a playlist from an earlier load, expand or
                    // setCurrentPlaylist call.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Get Resource Ids
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get filename of final playlist
                 String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A null file name passes the empty-string test, so the save is still attempted
                // and ends in ERROR_SAVING inside savePlaylist.
                boolean saveAfterExpanding =
                        (!"".equals(fileName)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Check for cancellation
                Playlist newPlaylist = null;
                // Only the flag from an earlier ACTION_CANCEL is checked here; a cancel that
                // arrives during expansion is caught by the expander check further down.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else {

                    // Validate source playlist
                    if (sourcePlaylist != null) {

                        // Get resources
                        Resources resources = getResources();

                        // Make sure resources valid
                        if (resources != null) {

                            // Everything is OK here so create expander
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (expander != null) {

                                // Get files, titles, descriptions and track types
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Set up playlist details
                                expander.description= sourcePlaylist.description;
                                expander.author= sourcePlaylist.author;
                                expander.imageUrl= sourcePlaylist.imageUrl;
                                expander.copyright= sourcePlaylist.copyright;

                                // Expand
                                newPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes).
                                                build();

                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    }
                }
                // A cancel during expansion takes priority over a built playlist: the result is
                // dropped and currentPlaylist keeps the source playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell AudioService about playlist expansion
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Broadcast expansion details
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before any save, so a later ACTION_SAVE writes the expanded
                            // playlist and not the source.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save generated items if required
                        if (saveAfterExpanding) {
                            // The save sets its own status, SAVED or ERROR_SAVING, in place of
                            // EXPANDED, and sends its own broadcast.
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Update status
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if nothing has been loaded, expanded or
                // set, savePlaylist reports ERROR_SAVING.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
               // Handled by onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it, so ACTION_CANCEL
     * takes effect at once even while the worker is busy; the queued cancel intent then does
     * nothing in onHandleIntent.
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
                // Once the service stops, onDestroy cancels the loader and expander again and the
                // IntentService request queue is shut down.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

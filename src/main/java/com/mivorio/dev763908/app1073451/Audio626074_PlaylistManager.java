/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keyed by the intent action, and reports each outcome through local broadcasts. Every status
 * change goes through setStatus, which keeps it in a field and also writes it to shared
 * preferences, so the static is/readStatus helpers can query it from any ContextWrapper without a
 * service instance. The static currentPlaylist carries state between requests: LOAD and EXPAND
 * replace it, while EXPAND and SAVE read it, so an expand or save only has input after a load or
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which flags
 * cancellation and stops the running loader or expander while the worker may still be busy.
 */
package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One instance handles all queued intents in sequence; the loader and expander fields always refer
 * to the task of the request currently or last processed, which is what onDestroy and
 * onStartCommand cancel.
 */
public class Audio626074_PlaylistManager extends IntentService {

    /**
     * Loads and saves the playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expands the playlist from the resource arrays.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True if cancel event has been received.
     */
    private volatile boolean cancelled;
    /**
     * Last status set by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
     * name, and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Broadcast Manager instance.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Holds a reference to current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super is used by IntentService to name its worker thread.
     */
    public Audio626074_PlaylistManager() {
        super("Audio626074_PlaylistManager");
    }

    /**
     * Creates a new Intent to launch loadPlaylist() asynchronously
     *
     * @param context    the context to bind Intent to
     * @param aFilename  the name of the file that contains the playlist to load
     * @return           the new Intent
     */
    static Intent createLoadIntent(Context context, String aFilename) {
        // The action string here is the one onHandleIntent matches to start a load.
        Intent loadIntent = new Intent("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.action.LOAD", null, context,
                Audio626074_PlaylistManager.class); // explicit intent
        loadIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", aFilename);
        // A max age of 0 makes loadPlaylist skip the age check, so loads started from this intent
        // accept a file of any timestamp.
        loadIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * @param aFilename the file the playlist is loaded from
     * @param aMaxAge   the maximum age in milliseconds; a value of 0 or less skips the age check
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAge) {
        // Stays null on every path except a completed, fresh load.
        Playlist reply = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return reply;
        }
        try {
            // The clock is read before the load, so the age is measured from the start of the load
            // rather than its end.
            long now = System.currentTimeMillis();
            loader.load(this, aFilename);
            // loader cancelled or stopped while loading
            if (loader.isCancelled() || loader.hasFailed()) {
                return reply;
            }

            // Check age.
            long age = (now - loader.timestamp);
            // Example: timestamp 1000, now 5000, max age 3000 gives age 4000, over the limit, so
            // STALE and null; a timestamp later than now gives a negative age and is also treated
            // as stale.
            if ((aMaxAge > 0) && (age < 0 || age > aMaxAge)) {
                setStatus(PlaylistStatus.STALE);
                return reply;
            }

            reply = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is notified only after the status reads FRESH.
            AudioService.onPlaylistLoaded(reply);

        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return reply;
    }

    /**
     * Returns the status of playlist manager.
     *
     * @return the status of playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        // Returned when the key has never been written.
        PlaylistStatus reply = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = aContext.getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                reply = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return reply;
    }

    /**
     * Returns the package prefix used to bind resources to Intents.
     *
     * @return the package prefix
     */
    public static String getPackagePrefix() {
        // Matches the start of the action strings used here, but not the extra keys, which lack
        // the Audio626074 segment.
        return "com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.";
    }

    /**
     * Set the Current Playlist
     *
     * @param aCurrentPlaylist the Current Playlist
     */
    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        // Static, so the value is shared by every instance of this service in the process and
        // outlives onDestroy.
        currentPlaylist = aCurrentPlaylist;
    }

    /**
     * Saves the playlist and broadcasts the result.
     *
     * @param   aCurrentPlaylist the playlist to save
     * @param   aFilename Location where the list is to be saved.  If the playlist file does not exist, a new one is created.  Any existing file is overwritten.
     */
    private void savePlaylist(Playlist aCurrentPlaylist, String aFilename) {
        // A null playlist, null or empty file name skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((aCurrentPlaylist != null) && (aFilename != null) && !("".equals(aFilename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any load task, so a later cancel or onDestroy targets the save task
            // instead.
            this.loader = new Playlist.PlaylistLoader(aCurrentPlaylist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, aFilename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(aFilename);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFilename, null);
    }

    /**
     * @param aStatus The status to set
     */
    private void setStatus(PlaylistStatus aStatus) {
        // The field is set before persisting, so broadcastError, called right after, sends the new
        // status.
        this.status = aStatus;

        persistStatus("STATUS", aStatus);
    }

    /**
     * Broadcasts a message to the UI thread
     *
     * @param   aFilename the file the playlist was saved to
     */
    private void broadcastPlaylistSaved(String aFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", aFilename);

        // Broadcast whatever result we obtained.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Persists the status of the playlist manager under the given key.
     */
    private void persistStatus(String key, PlaylistStatus aStatus) {
        // Must use the same preferences name as readStatus, or the static helpers would never see
        // these values.
        SharedPreferences sp = super.getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor sped = sp.edit();
            if (sped != null) {
                sped.putString(key, aStatus.name());
                // commit writes synchronously, so the new status is readable through readStatus as
                // soon as this returns.
                sped.commit();
            }
        }
    }

    /**
     * Broadcasts an error message to the UI thread
     *
     * @param   aFilename   the name of the file
     * @param   aPlaylistId  id of the playlist
     */
    private void broadcastError(String aFilename, String aPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn which failure happened from this status name, e.g. ERROR_SAVING or
        // CANCELLED_LOADING.
        localIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", status.name());
        if (aFilename != null) {
            localIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", aFilename);
        }
        if (aPlaylistId != null) {
            localIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
        }

        // Broadcast whatever result we obtained.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper aContext) {
        // Reads the persisted value, so the answer still holds after this service has been
        // destroyed.
        PlaylistStatus currentStatus = readStatus(aContext);

        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        // True for the whole LOAD request, since LOADING is set before the file name is checked.
        PlaylistStatus currentStatus = readStatus(aContext);

        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns whether the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        // SAVING is set both by a SAVE request and by a save that follows an expand.
        PlaylistStatus currentStatus = readStatus(aContext);

        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts are sent from the worker thread, which only starts handling intents after
        // onCreate has set this.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left running while the status is SAVING, so destroying the
        // service does not cancel the write.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.action.LOAD".equals(action)) {
            // Set before validation, so a request with a bad file name still passes through
            // LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String playlistFile = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is absent; intents from createLoadIntent
            // always carry 0.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((playlistFile == null) || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);

            // Checked after the load because a cancel can arrive on the main thread while the load
            // runs.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers can read the new playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", playlistFile);
                        localIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader was cancelled or failed.
                    localIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", playlistFile);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }

        } else if ("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Requires a playlist from an earlier load or setCurrentPlaylist; without one the
            // request ends with ERROR_EXPANDING.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;

            String playlistId = sourcePlaylist.id;

            // Each extra holds a resource id of a string array; the four arrays go to the expander
            // in the order files, titles, descriptions, track types.
            int playlistFilesId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", 0);

            int playlistTitlesId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", 0);

            int playlistDescriptionsId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

            int playlistTrackTypesId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String saveOnFinishFile = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");

            // A null file name passes the empty check; if the flag is set, savePlaylist then
            // rejects it and reports ERROR_SAVING.
            boolean willSave = (!("".equals(saveOnFinishFile)) &&
                    intent.getBooleanExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
            } else if (sourcePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Get references to res to the expander task.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(playlistFilesId);
                        String[] titles = res.getStringArray(playlistTitlesId);
                        String[] descriptions = res.getStringArray(playlistDescriptionsId);
                        String[] tracktypes = res.getStringArray(playlistTrackTypesId);

                        // The expander is built from only the id and name, so the remaining
                        // metadata is copied from the source.
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        expander.description = sourcePlaylist.description;
                        expander.copyright = sourcePlaylist.copyright;
                        expander.author = sourcePlaylist.author;

                        expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                    }
                }
            }

            // Checked after expanding, since onStartCommand can cancel the expander from the main
            // thread meanwhile.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a later SAVE request writes the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // The save runs after the EXPANDED broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (willSave) {
                        savePlaylist(expandedPlaylist, saveOnFinishFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

        } else if ("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.action.SAVE".equals(action)) {
            // Set here even when savePlaylist then rejects its inputs and reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the last LOAD, EXPAND or setCurrentPlaylist left as current.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // process cancel request immediately.
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so this sees
            // CANCEL while the worker is still busy with an earlier request.
            String action = intent.getAction();
            if ("com.mivorio.dev763908.app1073451.Audio626074.PlaylistManager.action.CANCEL".equals(action)) {
                // Volatile, so the worker thread sees the change when it checks after loading or
                // before expanding.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; the CANCEL intent itself is still passed to super,
                // queued, and does nothing in onHandleIntent.
                stopSelf(); // triggers onDestroy() next
            }
        }

        // perform other commands normally
        return super.onStartCommand(intent, flags, startId);
    }

}

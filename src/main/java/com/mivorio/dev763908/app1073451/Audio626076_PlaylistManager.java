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
 * This service loads, expands and saves playlist files in a background thread.
 */
public class Audio626076_PlaylistManager extends IntentService {

    // An object to hold the current playlist
    private static Playlist currentPlaylist;
    // A loader to load a playlist file
    private volatile Playlist.PlaylistLoader loader;
    // An expander to expand a playlist
    private volatile Playlist.PlaylistExpander expander;
    // The local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // The current status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Set when loading or expanding is cancelled
    private volatile boolean cancelled;

    // The prefix for this class for shared preference and Intent actions and extras
    public static String getPrefix() {
        return "com.mivorio.dev763908.app1073451."
                + "Audio626076.PlaylistManager.";
    }

    // INTENT SERVICE ACTIONS

    public static final String ACTION_LOAD = "com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager.action.CANCEL";

    // INTENT SERVICE EXTRAS

    // Expects a String
    public static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";
    // Filter by only loading a playlist file in the last xxx milliseconds (defaults to 1 day)
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // An array resource containing a list of files names to be included in a playlist
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";
    // An array resource containing a list of titles to be included in a playlist
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";
    // An array resource containing a list of descriptions to be included in a playlist
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // An array resource containing a list of filetypes to be included in a playlist
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Whether to save the playlist after expanding it
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // INTENT SERVICE BROADCASTS

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager.broadcast.ERROR";

    // INTENT SERVICE BROADCAST EXTRAS

    // Expects a PLAYLIST_ID
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";
    // Expects the name of a status
    public static final String EXTRA_STATUS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";

    /**
     * Creates the service with a named worker thread.
     */
    public Audio626076_PlaylistManager() {
        super(Audio626076_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio626076_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    // Loads a playlist and return null if it can't be loaded
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Create the loader
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        // Load the playlist
        try {
            // Read the file
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Don't continue processing if cancelled
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // Check the age of the file
            long ageMillis = now - loader.timestamp;
            // If the file is too old, return null
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Parse the contents of the file
            Playlist playlist  = loader.getPlaylist(this);
            // Mark the playlist as fresh
            setStatus(PlaylistStatus.FRESH);
            // Send the playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
            // Return the playlist
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    // Returns the current status of the playlist manager
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return PlaylistStatus.UNKNOWN;
        }
        String statusName = prefs.contains("STATUS")?
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()):PlaylistStatus.UNKNOWN.name();
        return PlaylistStatus.valueOf(statusName);
    }

    // Sets the current status of the loader
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    // Sets the status in the shared preferences
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626076.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
    }

    // Sends a BROADCAST_PLAYLIST_LOADED
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends a BROADCAST_PLAYLIST_SAVED
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends a BROADCAST_PLAYLIST_NOT_LOADED
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);

    }

    // Sends a BROADCAST_ERROR for errors saving or loading
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    // Returns the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Sets the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Returns true if the playlistManager is currently expanding
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlistManager is currently loading
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlistManager is currently saving
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Saves a playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // If there is no playlist or filename, report an error and return
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set the status to saving
        setStatus(PlaylistStatus.SAVING);
        // Create a new playlist saver
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // Save the playlist
            loader.save(this, filename);
            // Set the status to saved
            setStatus(PlaylistStatus.SAVED);
            // Broadcast saved
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if it is running
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the expander if it is running
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @param intent Intent passed to service so that any extras can be used
     * ACTION_LOAD: Loads a single playlist (defined in EXTRA_FILENAME)
     * BROADCAST_PLAYLIST_LOADED is broadcast once the playlist is loaded
     * BROADCAST_PLAYLIST_NOT_LOADED is broadcast if there was a problem loading the playlist
     * (such as none was found in the EXTRA_FILENAME)
     * ACTION_EXPAND: Expands the current playlist with the tracks from the array resources
     * given in the extras, and saves it if EXTRA_SAVE_AFTER_EXPANDING is set.
     * BROADCAST_PLAYLIST_EXPANDED is broadcast once the playlist is expanded
     * ACTION_SAVE: Saves the current playlist to EXTRA_FILENAME
     * BROADCAST_PLAYLIST_SAVED is broadcast once the playlist is saved
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Load a playlist from an intent

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the current status
                setStatus(PlaylistStatus.LOADING);
                // Load the parts of the intent we are interested in
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // If no filename, report an error (shouldn't happen anyway)
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If loading was cancelled, report an error
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        //Broadcast whether it has been loaded or not
                        if (playlist == null) {
                            broadcastNotLoaded(filename);
                        } else {
                            broadcastLoaded(filename, playlist);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Save the latest status
                setStatus(PlaylistStatus.EXPANDING);
                // Get the playlist to expand
                Playlist playlist = null;
                Playlist importPlaylist = currentPlaylist;
                if (importPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = importPlaylist.id;
                    // Get the extras

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If cancelled report an error
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, importPlaylist.id);

                    // If no playlist to import there is nothing to expand (shouldn't happen anyway)
                    } else if (importPlaylist == null) {
                        // playlist already null

                    // Otherwise perform the import
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            // playlist already null

                        } else {

                            expander = new Playlist.PlaylistExpander(importPlaylist.id, importPlaylist.name);
                            if (expander == null) {
                                // playlist already null

                            } else {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = importPlaylist.description;
                                expander.imageUrl = importPlaylist.imageUrl;
                                expander.author = importPlaylist.author;
                                expander.copyright = importPlaylist.copyright;
                                // Expand the playlist and construct the result
                                playlist  = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If expanding was cancelled, report an error
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // If playlist is not null, then broadcast a playlist expanded event
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(importPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);

                        }
                        // If also saving the playlist, do it
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Report an error if the playlist could not be expanded

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set the status to saving
                setStatus(PlaylistStatus.SAVING);
                // Get the extras
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get the playlist
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handle this in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Stop on ACTION_CANCEL
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

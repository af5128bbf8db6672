/*
 * Runs playlist work on a background worker thread: loading a playlist file, expanding the current
 * playlist from string-array resources, saving it, or cancelling work in progress. Each request
 * arrives as an intent and is handled one at a time in onHandleIntent. That method records
 * progress through updateStatus, both in a field and in private SharedPreferences, then reports
 * the outcome as a local broadcast carrying the filename, playlist ID or status name. The latest
 * loaded or expanded playlist is kept in a static field, so EXPAND and SAVE work on whatever an
 * earlier LOAD, EXPAND or setCurrentPlaylist left there. Cancel requests skip the queue in
 * onStartCommand and flag the loader and expander, which the worker thread checks afterwards.
 */
package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev763908.app1073451.Playlist.PlaylistExpander;
import com.mivorio.dev763908.app1073451.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626072_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast method
     * can use it; broadcasts reach only receivers registered in this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so that other classes can read it through getCurrentPlaylist without a service
     * instance; EXPAND reads it as its source and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * The in-memory copy of the last status; updateStatus also persists it so the static is*
     * queries can see it from any context.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; the worker thread checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist, so a playlist
     * built from this intent is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.action.LOAD", null,
                context, Audio626072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the load was cancelled
     * or failed; in those last two cases the status stays LOADING, as no update is made here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {

            try {

                // Taken before the load, so the time the load itself takes does not count toward
                // the age of the file.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {

                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
                    // maxAge and the result is STALE with no playlist; a negative age, meaning a
                    // timestamp in the future, is also treated as stale, and a maxAge of 0 or less
                    // skips the check.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is fetched before FRESH is stored and AudioService is told,
                        // so by the time the status reads FRESH the playlist object already
                        // exists.
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }


            } catch (FileNotFoundException fnfe) {

                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException and would otherwise be caught
                // there as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ie) {

                ie.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that storeStatus persisted, so callers can query progress without binding
     * to the service; UNKNOWN is returned when nothing has been stored yet, and valueOf throws if
     * the stored string is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Every action and broadcast string used here begins with this prefix, so receivers can match
     * intents from this service by it.
     */
    public static String getActionPrefix() {

        return "com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING without touching the
     * loader; otherwise a loader is built around the playlist and writes it under the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename))) {

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            // Set before the save begins so that onDestroy sees SAVING and leaves this loader's
            // state alone.
            updateStatus(PlaylistStatus.SAVING);

            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {

                try {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ie) {

                    ie.printStackTrace();

                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences stay in step.
     */
    private void updateStatus(PlaylistStatus newStatus) {

        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {

        // Receivers learn from this broadcast only which filename was written, not which playlist
        // ID it held.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String name, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included, and it tells receivers which operation failed
     * and why; filename and ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {

            intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null) {

            intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        boolean rc = false;
        PlaylistStatus status = Audio626072_PlaylistManager.readStatus(contextWrapper);
        rc = (status == PlaylistStatus.EXPANDING);

        return rc;
    }

    /**
     * Checks the persisted status, so it reflects the last status the service stored, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        boolean rc = false;
        PlaylistStatus status = Audio626072_PlaylistManager.readStatus(contextWrapper);
        rc = ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));

        return rc;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        boolean rc = false;
        PlaylistStatus status = Audio626072_PlaylistManager.readStatus(contextWrapper);
        rc = ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));

        return rc;
    }

    public Audio626072_PlaylistManager() {

        // Names the worker thread that IntentService creates to run onHandleIntent.
        super("Audio626072_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress the loader's state is not changed, so the save is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {

            if ((playlistLoader != null) &&
                    ((playlistLoader.isPending()) ||
                            (playlistLoader.isRunning()))) {

                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) &&
                ((playlistExpander.isPending()) ||
                        (playlistExpander.isRunning()))) {

            // An expansion is cancelled here whatever the status is, including when it is followed
            // by a save.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored before the filename is validated, so an invalid request is
                // still recorded as a load that then failed.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
                // When the extra is missing the default is 86400000 ms, one day; intents from
                // buildLoadIntent always carry 0 instead.
                long maxAge = intent.getLongExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename == null) || ("".equals(filename))) {

                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the playlist result, so a playlist loaded
                    // before a cancel arrived is still reported as CANCELLED_LOADING and is not
                    // kept.
                    if ((cancelled) ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {

                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {

                        // A null playlist without a cancel covers STALE, NOT_FOUND, ERROR_LOADING
                        // and a failed load; the stored status name tells receivers which one it
                        // was.
                        Intent intentToPost = new Intent();
                        intentToPost.setAction("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentToPost.addCategory(Intent.CATEGORY_DEFAULT);
                        intentToPost.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", status.name());
                        intentToPost.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentToPost);
                    } else if (playlist != null) {
                        Intent intentToPost = new Intent();
                        intentToPost.setAction("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentToPost.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the source for any later EXPAND or SAVE.
                        this.currentPlaylist = playlist;
                        intentToPost.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
                        intentToPost.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentToPost);
                    }
                }
            } else if ("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.action.EXPAND".equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // EXPAND needs a playlist already in place from a LOAD, an earlier EXPAND or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING and a broadcast
                // that carries no filename or ID.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {

                    String playlistID = sourcePlaylist.id;

                    // A missing resource extra leaves the ID at 0, which names no resource, so
                    // getStringArray throws for it; callers must supply all four IDs.
                    int filesResID = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test and may enable saving, after which
                    // savePlaylist reports ERROR_SAVING; an empty filename never enables saving.
                    if (!"".equals(filename)) {

                        saveAfterExpanding =
                                intent.getBooleanExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {

                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {

                        if (sourcePlaylist != null) {

                            Resources resources = getResources();
                            if (resources != null) {

                                playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (playlistExpander != null) {

                                    String[] files = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] types = resources.getStringArray(trackTypesResID);
                                    playlistExpander.copyright = sourcePlaylist.copyright;
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.description = sourcePlaylist.description;

                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;

                                    playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // The expander's own cancel flag is checked before the null result, so a
                    // cancel that arrives during expansion is reported as CANCELLED_EXPANDING
                    // rather than as an error.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {

                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist == null) {

                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, not the expanded one, and the
                        // static field is replaced only afterwards.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent intentToPost = new Intent();
                            intentToPost.setAction("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentToPost.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on getCurrentPlaylist returns the expanded playlist, which
                            // is also what a following SAVE writes.
                            this.currentPlaylist = playlist;
                            intentToPost.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentToPost);
                        }

                        if (saveAfterExpanding) {

                            // Runs after the EXPANDED broadcast, so receivers first see the
                            // expansion and then PLAYLIST_SAVED or an error for the save.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {

                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.action.SAVE".equals(action)) {

                // SAVING is stored here as well as inside savePlaylist, so the status already
                // reads SAVING while the playlist and filename are still being checked.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.action.CANCEL".equals(action)) {

                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread when the intent is delivered, before it is queued, so a cancel
        // reaches work that the worker thread is still running; the volatile fields make the
        // change visible to that thread.
        if ((intent != null) &&
                ("com.mivorio.dev763908.app1073451.Audio626072.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

            cancelled = true;

            if (playlistLoader != null) {

                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {

                playlistExpander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its cancellation of the
            // expander; the CANCEL intent is still passed to the superclass below, and
            // onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist work on the IntentService worker thread, one request at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes one
 * to a file. CANCEL is handled on the main thread in onStartCommand. There it sets a flag and
 * stops the current loader or expander. Each step records its PlaylistStatus in the field and in
 * SharedPreferences, so other components can query it through the static predicates. Results go
 * out as local broadcasts whose extras include the status name. The static currentPlaylist links
 * the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND and SAVE
 * depend on an earlier LOAD in the same process.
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
 * a service on a separate handler thread: loading, expanding and saving playlists.
 */
public class Audio626081_PlaylistManager extends IntentService {

    /**
     * The most recently loaded or expanded playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * Obtained in onCreate, so it exists before onHandleIntent sends any broadcast; every
     * broadcast here stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
     * mirrors the value persisted under STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused by both the load and save paths, and replaced on each one; the main thread may set
     * its state to CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    // Action prefix
    public static String getActionPrefix() {
        // Action and broadcast names are this prefix plus a suffix such as "action.LOAD" or
        // "broadcast.ERROR", so receivers must match the full string; the extra keys use a
        // separate prefix without the Audio626081 segment.
        return "com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.";
    }

    // Last-known status
    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting, so a broadcast built right after this call
        // reports the new status through status.name().
        this.status = status;
        // Persist status in shared preferences
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Send a broadcast that we're done
        Intent resultIntent = new Intent();
        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the filename to tell which save finished.
        resultIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Reads the current status, so callers call setStatus first; receivers tell failure kinds
     * apart by the STATUS extra, and null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast that we're done (errored out)
        Intent resultIntent = new Intent();
        resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Creates an intent that asks the service to load the given playlist file, without a maximum age
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(context, Audio626081_PlaylistManager.class);
        load.setAction(getActionPrefix() + "action.LOAD");
        load.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, which loadPlaylist applies only when
        // maxAge is positive; without this extra, onHandleIntent defaults to 86400000 ms.
        load.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * Loads the playlist from the given file, rejecting it when it is older than maxAge (if positive)
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field before loading starts so a CANCEL or onDestroy on the main thread
        // can reach it.
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }
        try {
            // The time is taken before load, so the age is measured from when loading began, not
            // from when it finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If loading was cancelled
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // Example: maxAge 86400000 and a timestamp 90000000 ms before now give an age above
            // maxAge, which marks it STALE; a timestamp later than now gives a negative age, also
            // STALE.
            long age = now - loader.timestamp;
            if (maxAge > 0) {
	            if (age < 0 || age > maxAge) {
	                setStatus(PlaylistStatus.STALE);
	    	        return null;
	            }
            }
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass; otherwise a missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    public Audio626081_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio626081_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                // Ask a running loader or expander to stop after the current operation completes
                if (null != loader) {
                    // The loader is stopped by setting its state directly, while the expander is
                    // stopped through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // If service is waiting for new requests to process and nothing is currently executing, stop 
                this.stopSelf();
            }
        }
        // Allow parent method to process no-ops
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If savePlaylist() is executing right now, allow it to finish uninterrupted
        if (this.status != PlaylistStatus.SAVING) {
        	// Interrupt loader if loading is in progress
	        if (null != loader && (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        // Interrupt expander if expanding is in progress
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            // The expander is cancelled whatever the status is, SAVING included.
            expander.cancel();
        }
        // Then allow parent method to do any needed cleanup
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Actions are matched by full string, and intents with any other action do nothing.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
        		// LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
        		// load.
        		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
                // Intents from createLoadIntent pass 0, so this default applies only to LOAD
                // intents built without the extra.
                final long max_age = intent.getLongExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, max_age);
                    // Cancellation is checked before the null result, so a cancelled load sends an
                    // ERROR broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                    		|| (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist travels here: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed.
                        resultIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else if (playlist != null) {
                        // Keep track of which playlist is open
                        currentPlaylist = playlist;
        
                        // Send a broadcast that we're done
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPANDING is persisted before the checks below, so isExpanding is true even for
                // a request that fails straight away.
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot of the static field, so later writes by setCurrentPlaylist do
                // not change this request midway.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                	final String placeholder_id = loadedPlaylist.id;
                    // Get intent extras
                    final int placeholder_images_res_id = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int placeholder_titles_res_id = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int placeholder_descriptions_res_id = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int placeholder_track_types_res_id = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports it as ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    final Playlist expandedPlaylist;
                    // If expanding was cancelled
                    if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        expandedPlaylist = null;
                    } else if (loadedPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                    	final Resources resources = getResources();
                    	if (null == resources) {
                            expandedPlaylist = null;
                    	} else {
	                    	// Construct the expander
	                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
	                        if (expander != null) {
	    	                    // Load the track details from the string array resources
	    	                    final String[] filenames = resources.getStringArray(placeholder_images_res_id);
	    	                    final String[] titles = resources.getStringArray(placeholder_titles_res_id);
	    	                    final String[] descriptions = resources.getStringArray(placeholder_descriptions_res_id);
	    	                    final String[] trackTypes = resources.getStringArray(placeholder_track_types_res_id);
	                            // The playlist metadata is copied over here, while the id and name
	                            // come in through the constructor.
	                            expander.author = loadedPlaylist.author; 
	                            expander.imageUrl = loadedPlaylist.imageUrl; 
	                            expander.description = loadedPlaylist.description;
	                            expander.copyright = loadedPlaylist.copyright;
	                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
	                        } else {
	                            expandedPlaylist = null;
	                        }
                    	}
                    }
                    // Checked before the result, so an expander cancelled during expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, placeholder_id);
                    } else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            // Send a broadcast that we're done
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced so a later SAVE or getCurrentPlaylist sees the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        if (save_after_expanding) {
                            // The save runs in the same worker call, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, placeholder_id);
                    }
                }
        	} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is persisted first; onDestroy reads the field to leave the save loader
                // running.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when nothing was loaded this is null and
                // gives ERROR_SAVING.
                final Playlist loadedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Nothing to do here (cancellation is handled in onStartCommand())
        	}
        }
    }

    /**
     * Saves the playlist into the given file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field's loader, so a CANCEL during the save reaches this save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
        		// The return below skips the error path, so SAVED comes only after save returns
        		// without an exception.
        		setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
    		// Reached only when save threw an IOException.
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    
    // Status keys for shared preferences
    private static final String STATUS = "STATUS";

    /** Gets current Playlist instance
     */
    static Playlist getCurrentPlaylist() {
        // Process-wide and not persisted, so it does not survive a process restart, unlike the
        // persisted status.
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlistInstance) {
    	currentPlaylist = playlistInstance;
    }
    
    // Predicates
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Returns UNKNOWN when nothing has been stored yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager", MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /** Returns whether a playlist is currently being loaded or expanded */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        // Reflects the last persisted status, not whether the service is running now.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /** Returns whether a playlist is currently being saved or expanded */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /** Returns whether a playlist is currently being expanded */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * Writes to the same preferences file that readStatus reads, under the given key.
     */
    private void saveStatus(String field, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(field, status.name());
                // commit writes synchronously on the calling thread, so other components see the
                // status once setStatus returns.
                edit.commit();
            }
        }
    }
}

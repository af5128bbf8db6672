/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one request
 * intent at a time and reporting each outcome as a local broadcast. A successful load or expand
 * puts its result in the static current playlist. Expand and save both read that playlist, so an
 * expand needs an earlier successful load. Each status change goes to both a volatile field and
 * shared preferences, so other components can query progress through the static helpers without
 * holding this service. A cancel request is handled on the main thread in onStartCommand and sets
 * flags that the worker checks after loading or expanding.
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

public class Audio626069_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances of the service, so it outlives any one of them. Set after a
	 * successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread and read in onDestroy on the main thread. Its name is sent as
	 * the status extra of error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
	 * loader or expander the worker is using right now.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request, and nothing in this class sets it back to false. Only a new service
	 * instance starts with it cleared.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		// Common prefix for every action and broadcast name below.
		return "com.mivorio.dev763908.app1073451" + ".Audio626069.PlaylistManager.";
	}
	
	// Actions this service listens for
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcasts this service sends to its listeners
	static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	// Shared preferences name
	static final String SHARED_PREFS_NAME = "com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager";
	
	// Extra keys for use in both filters and intents
	static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";
	
	// Keys for storing in shared preferences
	private static final String STATUS = "STATUS";
	
	// Extra keys to include in intents
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio626069_PlaylistManager() {
		super("Audio626069_PlaylistManager");
	}

	// Intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String mediaPlaylistFilename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio626069_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, mediaPlaylistFilename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so the file loads however
		// old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
            	long maxAgeMilliseconds = 
            			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	// A null filename leaves the filename extra out of the error broadcast, and an
            	// empty one is sent as is.
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
    	    		return;
                }
            	
    	    	playlist = loadPlaylist(filename, maxAgeMilliseconds);
    	    	// The expander field may still hold one from an earlier expand request. If that
    	    	// expander was cancelled, this load is also reported as CANCELLED_LOADING.
    	    	if (cancelled ||
    	    			loader != null && loader.isCancelled() || 
    	    			expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    		broadcastError(filename, null);
    	    		return;
    	    	}
    	    	
            	if (playlist != null) {
                	if (playlist != null) {
            	    	Intent outIntent = new Intent();
            	    	outIntent.setAction(PLAYLIST_LOADED);
            	    	outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    	// The current playlist is replaced before the broadcast, so receivers
            	    	// calling getCurrentPlaylist see the new playlist.
            	    	currentPlaylist = playlist;
            	    	outIntent.putExtra(EXTRA_FILENAME, filename);
            	    	outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            	    	broadcastManager.sendBroadcast(outIntent);
                	}
            	} else {
            		Intent outIntent = new Intent();
        	    	outIntent.setAction(PLAYLIST_NOT_LOADED);
        	    	outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    	// The status here is whatever loadPlaylist left. That is STALE, NOT_FOUND or
        	    	// ERROR_LOADING, or still LOADING when the loader reported failure without
        	    	// throwing.
        	    	outIntent.putExtra(EXTRA_STATUS, status.name());
        	    	outIntent.putExtra(EXTRA_FILENAME, filename);
        	    	broadcastManager.sendBroadcast(outIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Copied to a local, so that a setCurrentPlaylist call from another thread cannot
            	// change the playlist partway through this request.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = sourcePlaylist.id;
            	// Each id must name a string array resource. 0 is used when an extra is absent.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs the flag and a filename that is not empty. A null filename passes
            	// this test, and savePlaylist then reports ERROR_SAVING.
            	boolean save = !"".equals(filename) && 
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist;
            	// After a cancel request, expansion is skipped entirely and no expander is
            	// created.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		expandedPlaylist = null;
            	} else {
            		expandedPlaylist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            	}
            	
            	// A cancellation that arrives while expanding is seen only here, after expand
            	// returns, and its result is then discarded.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
            	}

            	if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
            		// AudioService is told about the source playlist before the current playlist
            		// is replaced and listeners are notified.
            		AudioService.onPlaylistExpanded(sourcePlaylist);
                	if (expandedPlaylist != null) {
                    	Intent outIntent = new Intent();
                    	outIntent.setAction(PLAYLIST_EXPANDED);
                    	outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = expandedPlaylist;
                    	outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    	broadcastManager.sendBroadcast(outIntent);
                	}
            		// Saving runs after the expanded broadcast and reports its own PLAYLIST_SAVED
            		// or ERROR broadcast.
            		if (save) { // Note: called only when expand is successful
                    	savePlaylist(expandedPlaylist, filename);	
            		}
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current, whether it was loaded or expanded. With
            	// none, savePlaylist reports ERROR_SAVING.
            	Playlist expandedPlaylist = currentPlaylist;
            	savePlaylist(expandedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
	}

	// Load a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
		// A new loader for every call, stored in the field so a cancel request can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
    	try {
    		// Time is taken before loading, so the time spent loading does not count toward the
    		// file's age.
    		long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
    		long lastModified = loader.timestamp;
    		// Example: with a max age of 86400000 and a file timestamp 25 hours old, the age is
    		// 90000000, which is more than the max, so the result is STALE and null. A timestamp
    		// in the future gives a negative age and is also treated as stale.
    		if (maxAgeMilliseconds > 0) {
    			long ageMilliseconds = now - lastModified;
    			if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) {
			    	setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    		}
			playlist = loader.getPlaylist(this);
	    	setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the loaded playlist before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
	    	setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Expand a playlist
	private Playlist expandPlaylist(Playlist src, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist playlist = null;
		Resources res = getResources();
		if (res == null) {
			return null;
		}
		// Stored in the field so cancellation can reach it. The source's id and name carry over,
		// and its other metadata is copied just below.
		expander = new Playlist.PlaylistExpander(src.id, src.name);
		if (expander == null) {
			return null;
		}
		String[] files = res.getStringArray(filesResId);
		String[] titles = res.getStringArray(titlesResId);
		String[] descriptions = res.getStringArray(descriptionsResId);
		String[] trackTypes = res.getStringArray(trackTypesResId);
		expander.author = src.author;
		expander.description = src.description;
		expander.copyright = src.copyright;
		expander.imageUrl = src.imageUrl;
		// The four arrays are passed to expand in a fixed order: files, titles, descriptions,
		// track types.
		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		return playlist;
	}

	// Save a playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader in the field. While the status is SAVING, onDestroy leaves
			// this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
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
	
	// Create intent about playlist saved
	private void broadcastPlaylistSaved(String filename)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(outIntent);
	}
	
	// Create intent about error
	private void broadcastError(String filename, String playlistId)
	{
		Intent outIntent = new Intent();
		outIntent.setAction(ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outIntent);
	}
	
	// Support methods
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status from preferences, so it works from any context, even when the service is
	 * not running. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	 PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	 SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	 if (prefs == null) {
    		 return result;
    	 }
    	 if (prefs.contains(STATUS)) {
       		 String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    		 result = PlaylistStatus.valueOf(name);
    	 }
    	 return result;
	}
	
	/**
	 * Updates the field used in broadcasts and the stored copy read by the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
	   	 SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	 if (prefs == null) {
    		 return;
    	 }
    	 SharedPreferences.Editor editor = prefs.edit();
    	 if (editor == null) {
    		 return;
    	 }
    	 editor.putString(key, status.name());
    	 // commit writes synchronously, so a status read right after this call sees the new value.
    	 editor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, so it reaches only
		// receivers registered inside this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (Audio626069_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
	
	@Override
	public void onDestroy() {
    	// Pending or running loads are cancelled, but not while saving, so a save already in
    	// progress is allowed to finish.
    	if (status != PlaylistStatus.SAVING && 
    			loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
    	}
		super.onDestroy();
	}
	
	// Convenience methods
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
}

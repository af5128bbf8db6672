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

/*
 * Audio626061_PlaylistManager - intent service; loads, expands and saves playlists in the background
 */
public class Audio626061_PlaylistManager extends IntentService {

	public Audio626061_PlaylistManager() {
		super("Audio626061_PlaylistManager");
	}

	// holds the currently loaded playlist...
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;       // used to load and save playlist files
	private volatile Playlist.PlaylistExpander expander; // used to expand string-array resources into a playlist
	private volatile boolean cancelled;                  // true to signal that a cancel intent was issued
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // status of the last task

	private LocalBroadcastManager localBroadcastManager; // used to send broadcasts to the foreground

	// create an intent for loading a playlist from a file...
	static Intent createLoadIntent(Context ctxt, String filename) {
		// createLoadIntent always sets a max age of 0, so files loaded through it are never
		// rejected as stale; without that extra, LOAD falls back to one day.
		Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.action.LOAD", null, ctxt, Audio626061_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/*
	 * loadPlaylist
	 *   Opens and loads the given playlist file and then returns the loaded playlist.
	 * 
	 * Parameters:
	 * 		filename -- the filename of the playlist to load.
	 * 		maxAgeMillisecs -- if the playlist file is older than this number of milliseconds, then return null.
	 *                         0 (or less) means never reject the file due to being stale.
	 * Return: the loaded playlist, or "null" if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The clock is read before loading, so the time spent reading the file does not count
		// toward its age.
		long now = System.currentTimeMillis();
		long age;
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				loader.load(this, filename);

				// A cancelled or failed load returns null without changing the status, so it stays
				// at whatever the caller set (LOADING).
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// For example, now = 1,000,000 and timestamp = 900,000 gives an age of 100,000
					// ms, which is fresh under a one-day limit of 86,400,000.
					age = now - loader.timestamp;

					// if the file's timestamp lies in the future
					// or it is older than it should be, treat it as stale
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						
						errorStatus = PlaylistStatus.STALE;
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		
						// AudioService is told here, before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist); // tell AudioService to use the new playlist
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// STALE is applied only after the try block, so it is never set together with an
			// exception status.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			} 
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can query it from outside this
	 * service instance. The stored string must be a PlaylistStatus constant name, because valueOf
	 * throws for anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name())
				);
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING with an
	 * error broadcast. Success returns early, so the error path never runs after a good save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_SAVING;
			} 
		}
		
		if (errorStatus == PlaylistStatus.UNKNOWN)
			errorStatus = PlaylistStatus.ERROR_SAVING;
		
		setStatus(errorStatus);
		sendErrorBroadcast(filename, null);
	}


	/**
	 * The field feeds the STATUS extra in sendErrorBroadcast, so callers set the status before
	 * broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent); // send to the foreground
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				prefEdit.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		localBroadcastManager.sendBroadcast(intent); // send to the foreground
	}

	
	
	/////////// START STATIC METHODS /////////////
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper ctxt) { 
		return readStatus(ctxt) == PlaylistStatus.EXPANDING; 
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	///////// END STATIC METHODS /////////////

	//////////// START OVERRIDES ////////////
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is not cancelled here, so it is left to finish writing.
	 */
	@Override
	public void onDestroy() {
		// cancel any playlist loading or expanding...
		
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		long maxAgeMilliSecs;
		Playlist playlist;
		Intent broadcast;
		
		int filesResId, titlesResId, descsResId, typesResId;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		boolean shouldSave;
		Resources res;

		if (intent != null) {
			action = intent.getAction();
			
			if("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.action.LOAD".equals(action)) {
				
				// =====================================
				// handle an intent to load a playlist
				// =====================================
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
				// If this extra is absent, the default is one day (86,400,000 ms).
				maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", 
													  86400000L); // one day

				// let the foreground know what we have...
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel can arrive through onStartCommand while loading, so all three
					// cancellation sources are checked.
					if (!cancelled && 
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						
						if (playlist != null) {

							// tell the foreground that the playlist was loaded ok...
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// currentPlaylist changes only after a successful load; later
								// EXPAND and SAVE intents read it.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								localBroadcastManager.sendBroadcast(broadcast); // send to the foreground
							}
						} else {
							// could not load playlist, but still send the status
							// back to the foreground
	
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							// This status comes from loadPlaylist: NOT_FOUND, STALE,
							// ERROR_LOADING, or LOADING if the load was cancelled or failed.
							broadcast.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", filename);
							localBroadcastManager.sendBroadcast(broadcast); // send to the foreground
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
				
			} else if ("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.action.EXPAND".equals(action)) {

				// =====================================
				// handle an intent to expand a playlist
				// =====================================
				setStatus(PlaylistStatus.EXPANDING);
				
				// IntentService handles intents one at a time, so a LOAD queued before this EXPAND
				// has already finished.
				Playlist sourcePlaylist = currentPlaylist; // use the playlist loaded by a previous load task
				
				if (sourcePlaylist != null) {
					// grab data needed for expanding from the intent...
					String currentPlaylistId = sourcePlaylist.id;
					
					// All four resource ids must be supplied; getStringArray throws
					// Resources.NotFoundException for the default of 0.
					filesResId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", 0);
					descsResId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still enables it, and
					// savePlaylist then reports ERROR_SAVING.
					shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					// expand the playlist if it was loaded okay...
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						playlist = null;
					} else if (sourcePlaylist != null) {
						res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descsResId);
								trackTypes = res.getStringArray(typesResId);

								// expand the playlist from the string-arrays...
								// must use the global info from the original playlist as
								// a starting point, then expand it with the string-array data...
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.copyright = sourcePlaylist.copyright;
								expander.imageUrl = sourcePlaylist.imageUrl;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();

							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				
					// playlist was either cancelled or the expander failed?
					// 	 if the expander failed, then playlist will be null
					//   and the error will be handled below...
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylistId);
					} else if (playlist != null) {
				
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
					
						// tell the foreground that the playlist was expanded ok...
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
							// The expanded playlist replaces the source, so a later SAVE writes
							// the expanded version.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
							localBroadcastManager.sendBroadcast(broadcast); // send to the foreground
						}
						
						if (shouldSave)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}

			} else if ("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.action.SAVE".equals(action)) {

				// ==========================
				// handle intent to save
				// ==========================
				setStatus(PlaylistStatus.SAVING);
				// With no successful LOAD or EXPAND, currentPlaylist is null and the save ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.action.CANCEL".equals(action)) {
				
				// ===============
				// HANDLE CANCEL
				// ===============
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// handle cancel at this point only...
		if (intent != null) {
			String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so cancelling takes effect
			// while the worker is busy. The flag is never reset, so later LOAD and EXPAND intents
			// on this instance also report cancelled.
			if("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf ends the service, which leads to onDestroy; intents still queued are
				// not handled.
				stopSelf();
			}
		}
		
		// Other actions, and CANCEL too, are queued for onHandleIntent here, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	//////////// END OVERRIDES ////////////

}

/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread,
 * announcing outcomes through LocalBroadcastManager and recording a status value in private shared
 * preferences so other components can poll progress through the static helpers. Loading reads a
 * file with a Playlist.PlaylistLoader, checks the file's timestamp against a maximum age and
 * publishes the result in the static currentPlaylist. Expanding takes that current playlist plus
 * four string-array resource ids, builds a new playlist with a PlaylistExpander and can save it
 * afterwards. Saving writes the current playlist to a named file. Cancel intents are handled on
 * the calling thread in onStartCommand, setting flags that the worker checks after each long step.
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

public class Audio626064_PlaylistManager extends IntentService {

	/**
	 * Default maximum age when a load intent has no age extra: 24*60*60*1000 = 86,400,000 ms,
	 * which still fits in an int.
	 */
	private static final int FRESH_PLAYLIST_MAX_AGE_MILLISECONDS = 24*60*60*1000;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; the
	 * same value is mirrored into preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields rather than locals so the main thread can cancel a load, save or expansion
	 * that is in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Shared by every instance of the service: load and expand write it, while expand and save
	 * read it as their input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	static final String ACTION_PREFIX = "com.mivorio.dev763908.app1073451.Audio626064.PlaylistManager.";
	
	private static final String PREFNAME = "com.mivorio.dev763908.app1073451.Audio626064.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public Audio626064_PlaylistManager() {
		super("Audio626064_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must act here, because onHandleIntent runs queued intents one at a time and would
		// only reach this intent after the running job ends. The intent is still passed to super,
		// so it is queued and later ignored.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
	    // The loader is not cancelled while saving
		if (status != PlaylistStatus.SAVING && loader != null && 
			(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, an active expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The int default is widened to long. createLoadIntent sends 0, which turns the age
			// check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESH_PLAYLIST_MAX_AGE_MILLISECONDS);
			// A null or empty filename fails at once; the error broadcast then has a filename
			// extra only when the filename is non-null.
			if (filename == null || "".equals(filename)) {
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    	broadcastError(filename, null);
		    	return;
			}
			final Playlist p = loadPlaylist(filename, maxAge);

			// Cancellation is checked after loading returns, so even a playlist that loaded
			// successfully is reported as CANCELLED_LOADING, although loadPlaylist may already
			// have passed it to AudioService.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	broadcastError(filename, null);
		    	return;
			}
			
			// A null result covers stale, missing, failed and unreadable files; the not-loaded
			// broadcast carries the status name so receivers can tell these cases apart.
			if (p != null) {
				broadcastPlaylistLoaded(filename, p);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
			// Taken once so that the whole expansion works on a single playlist, even if the
			// static field changes meanwhile.
			final Playlist source = currentPlaylist;
			if (source == null) {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
		    	return;
			}
			final String playlistId = source.id;
			// Missing extras default to 0, which is not a valid resource id, so getStringArray
			// would throw Resources.NotFoundException; callers must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because it is not equal to "", but savePlaylist
			// then rejects it with ERROR_SAVING.
			final boolean saveAfterwards = !"".equals(filename) ?
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			Playlist p = null;
	
			if (cancelled) {
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, playlistId);
			} else if (source != null) {
				Resources r = getResources();
				if (r != null) {
					// Stored in the field before the long expand call so that a cancel arriving
					// meanwhile can reach it. Metadata is copied from the source before building.
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.copyright = source.copyright;
						expander.author = source.author;
						expander.description = source.description;
						expander.imageUrl = source.imageUrl;
						p = expander.
								expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// The expander may have been cancelled from the main thread while expand ran; such a
			// result is discarded.
			if (expander != null && expander.isCancelled()) {
    	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    	broadcastError(null, playlistId);
    	    	return;
			}
			
			if (p != null) {
		    	setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the source playlist, and only afterwards is
				// currentPlaylist replaced by the expanded one.
				AudioService.onPlaylistExpanded(source);
				if (p != null) {
					setCurrentPlaylist(p);
					broadcastPlaylistExpanded(p.id);
				}
				// Saving uses the new playlist, so the status goes from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveAfterwards)
					savePlaylist(p, filename);
			} else {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, playlistId);
		    	return;
			}
		} 
		else if (ACTION_SAVE.equals(action)) {
	    	setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current at the time; a null playlist ends in ERROR_SAVING.
			final Playlist toSave = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(toSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelled in onStartCommand
		}
	}
	
	/**
	 * Saving is done by a new loader that wraps the playlist. It is kept in the loader field,
	 * which onDestroy leaves alone while the status is SAVING. On IOException the status is set to
	 * ERROR_SAVING and an error broadcast is sent instead of the saved one.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    	return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null)
			return;
		boolean success = false;
		try {
			loader.save(this, filename);
			success = true;
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!success) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    	return;
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatusPreference(PREF_STATUS, s);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before the broadcast is sent, so receivers that call
		// getCurrentPlaylist get the newly loaded one.
		setCurrentPlaylist(p);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Extras are added only when non-null; receivers read the reason from the status extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPreference(String prefname, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFNAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(prefname, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored string is not the name of a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFNAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The clock is read before load so that slow file I/O does not count toward the age. Example:
	 * with maxAge 86,400,000 and a file stamped 90,000,000 ms before now, the age is greater than
	 * maxAge, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age, meaning a timestamp in the future, is also treated as stale.
					// A maxAge of zero or less accepts any age.
					final long age = now - loader.timestamp;
					// Treat the file as stale when older than maxAge
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and so must be caught first
				// to produce NOT_FOUND. If the loader fails or is cancelled without throwing, no
				// status is set here and LOADING remains.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * These helpers read the persisted status, so any component holding a context can query it
	 * without a service instance. A finished job leaves a terminal status such as FRESH or SAVED,
	 * so they return false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A max age of 0 makes the load accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio626064_PlaylistManager.class);
		intent.putExtra(Audio626064_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio626064_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Actions and broadcasts share this prefix, so receivers can build filters from it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

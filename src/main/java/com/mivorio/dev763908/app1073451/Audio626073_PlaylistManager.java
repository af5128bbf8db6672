/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every phase change goes through setStatus, which updates the in-memory
 * field and mirrors it into private preferences, so other components can query progress through
 * the static readStatus helpers. The static loadedPlaylist links the actions: LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it out. EXPAND and SAVE therefore need a prior successful
 * LOAD or a setLoadedPlaylist call. CANCEL is handled on the main thread in onStartCommand,
 * flagging and cancelling whatever loader or expander is running.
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

public class Audio626073_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the current status under PREF_STATUS_KEY, stored as a
	 * PlaylistStatus constant name.
	 */
	private static final String PREF_NAME_KEY = "com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
		"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
		"PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
		"PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives each service instance, which the IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist loadedPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset once set, so every later intent handled by this same instance also reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// A maximum age of 0 disables the staleness check when loading.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio626073_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 replaces the one-day default that onHandleIntent applies when this extra
		// is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Set by the worker thread after a successful load or expand; callers may also set it to seed
	 * EXPAND or SAVE.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context even when no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper app) {
		SharedPreferences playlistManagerPref = app.getSharedPreferences(PREF_NAME_KEY, Context.MODE_PRIVATE);
		if (playlistManagerPref != null && playlistManagerPref.contains(PREF_STATUS_KEY)) {
			String status = playlistManagerPref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			return PlaylistStatus.valueOf(status);
		}
		return PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save in progress is left to finish;
		// cancellation is signalled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the intent being handled.
		String action = intent == null ? null : intent.getAction();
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
		// CANCEL is still passed on and queued, and it reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio626073_PlaylistManager() {
		super("Audio626073_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the maximum age defaults to one day in milliseconds.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null ||  "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked first, so a playlist loaded just before a cancel is
			// discarded.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (loadedPlaylist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setLoadedPlaylist(loadedPlaylist);
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcaster.sendBroadcast(loadedIntent);
			} else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = Audio626073_PlaylistManager.getLoadedPlaylist();
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			// Captured before expansion so the error broadcasts below can still name the playlist.
			final String playlistToExpandId = playlistToExpand.id;

			// String-array resource ids of parallel lists, one entry per track.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, since "".equals(null) is false; savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistToExpand.id);
			} else if (playlistToExpand != null) {
				Resources r = getResources();
				if (r != null) {
					// The expander is built from the id and name only, so the remaining metadata
					// is copied across below.
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						String[] fileList = r.getStringArray(filesResId);
						String[] titleList = r.getStringArray(titlesResId);
						String[] descriptionList = r.getStringArray(descriptionsResId);
						String[] trackTypeList = r.getStringArray(trackTypesResId);
						expander.description = playlistToExpand.description;
						expander.imageUrl = playlistToExpand.imageUrl;
						expander.author = playlistToExpand.author;
						expander.copyright = playlistToExpand.copyright;
						expandedPlaylist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistToExpandId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the playlist from before expansion, while the static
				// field takes the expanded one.
				AudioService.onPlaylistExpanded(playlistToExpand);
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setLoadedPlaylist(expandedPlaylist);
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(expandedIntent);
				// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and
				// then SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, savePlaylistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistToExpandId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is held statically; if none is held, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(Audio626073_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(Audio626073_PlaylistManager.this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return newPlaylist;
				}
				long age = now - loader.timestamp;
				// Example: timestamp 1000 and now 5000 give an age of 4000, so with a maximum of
				// 3000 the playlist is STALE. A negative age, from a future timestamp, also counts
				// as stale, and a maximum of 0 skips the check.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}
				newPlaylist = loader.getPlaylist(Audio626073_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// Status is FRESH before AudioService is notified and before the LOADED broadcast
				// is sent.
				AudioService.onPlaylistLoaded(newPlaylist);
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, NOT_FOUND, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// A loader wrapping the playlist does the writing; it replaces the loader field, so
		// onDestroy sees it but leaves it alone while SAVING.
		loader = new Playlist.PlaylistLoader(loadedPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(Audio626073_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Field and preferences are updated together so broadcasts and readStatus report the same
	 * phase.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistManagerPref = getSharedPreferences(PREF_NAME_KEY,
			Context.MODE_PRIVATE);
		if (playlistManagerPref != null) {
			SharedPreferences.Editor prefEdit = playlistManagerPref.edit();
			if (prefEdit != null) {
				prefEdit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// already current when the following broadcast goes out.
				prefEdit.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The current status is always attached so receivers can tell which phase failed; the first
	 * argument also carries the filename for load failures.
	 */
	private void broadcastError(String failedToSaveFile, String failedToExpandPlaylistWithID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (failedToSaveFile != null) {
			intent.putExtra(EXTRA_FILENAME, failedToSaveFile);
		}
		if (failedToExpandPlaylistWithID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, failedToExpandPlaylistWithID);
		}
		broadcaster.sendBroadcast(intent);
	}
}

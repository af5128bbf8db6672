/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * records progress as a PlaylistStatus, kept in a field and in private SharedPreferences, and
 * reports outcomes as local broadcasts. A load reads a file through Playlist.PlaylistLoader,
 * checks its age, stores the result in the static currentPlaylist and notifies AudioService. An
 * expand builds a new playlist from string-array resources on top of currentPlaylist, so
 * currentPlaylist must already be set by a load or setCurrentPlaylist. Cancel requests are caught
 * in onStartCommand on the main thread, which sets volatile flags that the worker checks between
 * steps.
 */
package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626077_PlaylistManager extends IntentService {

	/**
	 * Besides prefixing the action and broadcast names, this string is also the SharedPreferences
	 * file name through PREF_STORE.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager";
	
	/**
	 * BROADCAST_EXTRA_FILENAME and EXTRA_FILENAME hold the same string, so either constant reads
	 * the file name from request and result intents alike.
	 */
	public static final String 
		ACTION_LOAD = ACTION_PREFIX + ".action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + ".action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL",
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR",
		BROADCAST_EXTRA_STATUS = 
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS",
		BROADCAST_EXTRA_FILENAME = 
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME",
		BROADCAST_EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILENAME = 
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID =
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID =
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	static final String PREF_STORE = ACTION_PREFIX;

	static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives this service instance for as long as the process lives and is shared
	 * with other classes through the getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
	 * that the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Broadcasts copy this field's name into their STATUS extra, so it must be set before each
	 * broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only onStartCommand sets this, and nothing resets it, so later requests handled by the same
	 * instance take the cancelled branches.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio626077_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored name that matches no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			cw.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	
	/**
	 * commit writes synchronously, so the new status is visible to readStatus by the time this
	 * returns.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_STORE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; a request without this extra falls
	 * back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = 
			new Intent(Audio626077_PlaylistManager.ACTION_LOAD, null, context, 
					Audio626077_PlaylistManager.class);
		intent.putExtra(Audio626077_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio626077_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		
		return intent;
	}

	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancellation or failure. In the last case no status is set here, so it stays LOADING. `now`
	 * is taken before the load, so time spent reading does not count toward the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;

		playlistStore = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			Playlist playlist = null;
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: with maxAgeMilliSecs = 86,400,000 and a timestamp two hours old,
					// age = 7,200,000 and the playlist is FRESH. A timestamp in the future gives a
					// negative age, which is STALE unless the check is turned off.
					long age = now - playlistStore.timestamp;
					if (maxAgeMilliSecs <= 0L 
							|| (age >= 0L && age <= maxAgeMilliSecs)) {
						playlist = playlistStore.getPlaylist(this);
						result = playlist;
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent
						// decides whether to broadcast it or treat the load as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Keeps the in-memory field and the persisted value in step, so broadcasts and the static
	 * readers see the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = 
					intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day, unlike createLoadIntent, which passes 0 to skip
				// the age check.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) { 
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// A cancel can come from the flag, the loader or the expander. Any of them
					// discards the result without replacing currentPlaylist.
					if (!cancelled && 
							((playlistStore == null) || !playlistStore.isCancelled()) &&
							((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before sending, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, 
										fileName);
								loadedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, 
										playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// The STATUS extra tells receivers why the load did not happen, for
							// example STALE or NOT_FOUND.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, 
									fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String sourcePlaylistId = 
						playlist.id;
					Playlist expandedPlaylist = null;
					// An absent extra gives 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException.
					final int files_resId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_resId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descs_resId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_resId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test here, but savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(fileName) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = 
										new Playlist.PlaylistExpander(playlist.id,
												playlist.name);
								if (playlistExpander != null) {
									final String[] files = 
												res.getStringArray(files_resId);
									final String[] titles = 
												res.getStringArray(titles_resId);
									final String[] descs = 
												res.getStringArray(descs_resId);
									final String[] track_types = 
												res.getStringArray(track_types_resId);
									playlistExpander.description = playlist.description;
									playlistExpander.copyright = playlist.copyright;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
											
									expandedPlaylist = playlistExpander
											.expand(files, titles, descs, track_types)
											.build();
								}
							}
						}
					} else {
						// Execution continues to the result check below with expandedPlaylist
						// still null.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, while currentPlaylist and
							// the broadcast carry the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadedIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								loadedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, 
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
							// Saving moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or file
				// name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Both arguments are optional extras; the STATUS extra always reflects whatever setStatus last
	 * stored.
	 */
	private void broadcastError(String fileName, String sourcePlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
		}
		if (sourcePlaylistId != null) {
			errorIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * playlistStore is replaced by a writer for this playlist, so a cancel or destroy during the
	 * save targets that writer.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = null;
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the request arrives, rather than after queued
		// work, so cancel flags reach the running loader or expander at once. The CANCEL intent is
		// still queued through super and ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is left running, so a save in progress is not
		// cancelled here; a pending or running expander is cancelled whatever the status.
		boolean killAsapIfCan = status != PlaylistStatus.SAVING;
		if (killAsapIfCan && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	public Audio626077_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio626077_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast path can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

}

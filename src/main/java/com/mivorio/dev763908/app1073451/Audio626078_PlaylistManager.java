/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, while cancel intents take effect at once on the main
 * thread in onStartCommand. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static helpers can answer status queries from any
 * ContextWrapper. Successful loads and expansions replace the static current playlist and send a
 * local broadcast; failures broadcast an error intent carrying the status name. Cancellation is
 * signalled through the cancelled flag and the state of the current loader or expander, which the
 * worker checks around its long steps.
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

/** Manages the loading, expanding, and saving of the current playlist. */
public class Audio626078_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for every action, broadcast action and the preferences file name, so all of
	 * them stay in one namespace.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Drops the trailing dot of ACTION_PREFIX to form the SharedPreferences file name that
	 * setStatus writes and getStatus reads.
	 */
	private static final String STATUS_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors; it is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel a running expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared, so later load or expand intents handled by the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the latest load or save; savePlaylist reuses this field, which is why
	 * onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	public Audio626078_PlaylistManager() {
		super("Audio626078_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio626078_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero turns off the staleness check in loadPlaylist, so a load started
		// with this intent accepts a cached file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the load was cancelled, failed, found no file or
	 * judged the data stale; the matching status is already recorded before returning.
	 */
	private Playlist loadPlaylist(final String filename, final long decacheTimeoutMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		final Playlist.PlaylistLoader loader = this.loader;
		if (loader != null) {
			try {
				final long millisecsStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the stored data, measured against the loader's timestamp from the
					// file. With a one-day timeout of 86400000 ms, an age of 90000000 ms counts as
					// stale, and so does a negative age from a timestamp in the future.
					final long millisecsElapsed = millisecsStart - loader.timestamp;
					if ((decacheTimeoutMillis > 0) && ((millisecsElapsed < 0L) || (millisecsElapsed > decacheTimeoutMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only the fresh path publishes a playlist and notifies AudioService; on
						// the stale path the status changes but the result stays null.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts out broken and is cleared only after save returns without an exception, so a null
		// playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
		// error broadcast.
		boolean broken = true;
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
        		this.loader = new Playlist.PlaylistLoader(playlist);
        		if (loader != null) {
        			try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broken = false;
	        			broadcastPlaylistSaved(filename);
        			} catch (final IOException e) {
        				e.printStackTrace();
        			}
        		}
			}
		}
		if (broken) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the persisted copy in step; commit writes synchronously on
	 * the worker thread, so a status query made right after this returns already sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status that was set just before this call, such as CANCELLED_LOADING or
		// ERROR_SAVING, so receivers can tell which kind of failure occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	//static helper functions
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Parses the stored enum name back into a PlaylistStatus; it falls back to UNKNOWN only when
	 * the key has never been written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	//IntentService callbacks
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save this.loader is the saving loader, so it is left alone and the file write
		// is not marked cancelled midway.
		if (status != PlaylistStatus.SAVING) {
			final Playlist.PlaylistLoader loader = this.loader;
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		final Playlist.PlaylistExpander expander = this.expander;
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Published before the filename is checked, so status queries see LOADING for the
				// whole load, including loads that end in an error.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long decacheTimeoutMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				final boolean fileSpecified = (filename != null) && !"".equals(filename);
				if (fileSpecified) {
					final Playlist loadedPlaylist = loadPlaylist(filename, decacheTimeoutMillis);
					// Cancellation can come from the flag, from the loader's own state, or from an
					// expander left over from an earlier expand intent; any of these reports
					// CANCELLED_LOADING rather than a result.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								//Update currentPlaylist, and broadcast.
								final Intent result = new Intent();
								result.setAction(ACTION_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(result);
							}
						} else {
							// Reached when the load returned nothing without being cancelled; the
							// status extra then holds NOT_FOUND, ERROR_LOADING, STALE, or LOADING
							// if the loader failed without throwing.
							final Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(result);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
		     	setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// A missing extra gives resource id 0, and getStringArray throws for it, so
					// callers must supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing filename leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(trackTitlesResId);
								final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = this.expander;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.copyright = currentPlaylist.copyright;
								expandedPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion as well as before it, because a cancel intent can
					// arrive on the main thread while expand is still running.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (expandedPlaylist != null) {
								//Update currentPlaylist, and broadcast.
								final Intent result = new Intent();
								result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								Audio626078_PlaylistManager.currentPlaylist = expandedPlaylist;
								result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(result);
							}
							// Saving runs only after the expanded playlist has been published and
							// broadcast, so a save failure does not undo the expansion.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
		     	setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
		     } else if (ACTION_CANCEL.equals(action)) {
		    	 //handled in onStartCommand
		     }
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here and not in the worker queue, because onHandleIntent runs one intent at
			// a time and would only see this after the work it should stop has already finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				//onHandleIntent runs on a worker thread and checks these markers
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still handed to the superclass and queued, where onHandleIntent
		// leaves it alone.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

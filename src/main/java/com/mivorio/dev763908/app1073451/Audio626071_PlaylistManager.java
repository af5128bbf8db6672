/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent branches on
 * the intent action. Load reads a file through a Playlist.PlaylistLoader and checks its age.
 * Expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and can save the result. Save writes the current playlist. The current playlist lives
 * in a static field shared with callers, and each status change goes both to a volatile field and
 * to SharedPreferences, where other components read it through readStatus.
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

public class Audio626071_PlaylistManager extends IntentService {
	/**
	 * ACTION_BASE also names the SharedPreferences file that holds the status, and it prefixes
	 * every broadcast action.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager";
	private static final String ACTION_LOAD   = ACTION_BASE + ".action.LOAD";	
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";	
	private static final String ACTION_SAVE   = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	
	private static final String EXTRA_BASE = "com.mivorio.dev763908.app1073451.PlaylistManager";
	private static final String EXTRA_FILENAME        	= EXTRA_BASE + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID      = EXTRA_BASE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID     = EXTRA_BASE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS        	= EXTRA_BASE + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID  		= EXTRA_BASE + ".extra.PLAYLIST_ID";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 * setStatus keeps it equal to the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	
	protected static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so the playlist outlives any one service instance. It is replaced only when a load
	 * or expand result is broadcast.
	 */
	private static Playlist currentPlaylist = null;
	
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio626071_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, because maxAge <= 0 accepts any
		// timestamp. Without this extra, the one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit writes synchronously, so a caller of readStatus in another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}
	
	private void saveStatus(String label, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(label, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored enum name
	 * back to a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(ACTION_BASE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));				
			}
		}
		
		return status;
	}
	
	/**
	 * The status extra is taken from the status field, so callers set the failing status before
	 * calling this.
	 */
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

	public Audio626071_PlaylistManager() {
		super("Audio626071_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set here before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * These are written on the worker thread and read on the main thread in onStartCommand and
	 * onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set, this flag is not cleared, so later load or expand intents handled by the same
	 * instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onDestroy() {
		// Cancel unfinished loader work unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		// The expander is cancelled even during a save.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel intent
	 * reaches the running loader or expander at once instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty filename fails right away with ERROR_LOADING and no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the load returns. A playlist that was loaded in
				// the meantime is then discarded and reported as an error.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist means STALE, NOT_FOUND or ERROR_LOADING was set. If the
					// loader failed without throwing, status stays LOADING. The not-loaded
					// broadcast carries that status so receivers can tell these cases apart.
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = getCurrentPlaylist();
				Playlist playlist = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String filename;
				boolean save = false;
				String id = null;
				
				// Expansion needs a current playlist, because the new one copies its id, name and
				// metadata.
				if (original != null) {
					id = original.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The null-filename case passes this test: with the save flag set,
					// savePlaylist then rejects the null filename and reports ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
				} else {
					if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander gets the original id and name. Each metadata field is
							// copied before expand, so the built playlist carries them.
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = original.author;
								playlistExpander.description = original.description;
								playlistExpander.imageUrl = original.imageUrl;
								playlistExpander.copyright = original.copyright;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// The expander may be cancelled from the main thread while expand runs, so its
				// flag is checked after it returns.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(original);
					broadcastPlaylistExpanded(playlist);
					// Saving happens after the expanded broadcast, so receivers hear EXPANDED
					// first. The status then moves through SAVING to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, and it reports a null current playlist as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The loader is stored in a field so a cancel intent or onDestroy can mark it cancelled
	 * mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			// now is taken before reading, so age counts from when the load began. Example: now
			// 100000000, timestamp 20000000 gives age 80000000, which is within a 86400000 limit,
			// so the playlist is FRESH. A timestamp later than now gives a negative age and STALE.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled or failed load returns null without changing status.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING. The new loader replaces playlistLoader, and onDestroy leaves it running while
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// We failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Both success broadcasts also set the current playlist before sending, so a receiver that
	 * calls getCurrentPlaylist sees the new one.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
		
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
}

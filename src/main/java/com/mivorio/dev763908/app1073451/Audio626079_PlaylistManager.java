/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each stage is reported through
 * local broadcasts and a status name saved in private SharedPreferences, which other components
 * poll through the static is...() helpers. A successful load or expand stores its result in the
 * static current playlist, and the expand and save actions read it from there. Cancel requests are
 * handled in onStartCommand, on the calling thread, instead of waiting in the queue.
 * onStartCommand marks the live loader or expander as cancelled, and onDestroy does the same
 * unless a save is running.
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

public class Audio626079_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status written by setStatus. The error and not-loaded broadcasts read it,
	 * so setStatus has to run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by onStartCommand, and nothing in this class clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance. Load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PREFIX = "com.mivorio.dev763908.app1073451.Audio626079.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev763908.app1073451.Audio626079.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	public Audio626079_PlaylistManager() {
		super("Audio626079_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio626079_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	/**
	 * Returns a playlist only on the fresh path and null in every other case. On cancel or failure
	 * the status stays whatever the caller set (LOADING).
	 */
	private Playlist loadPlaylist(final String fileName, long maxAge) {
		Playlist result = null;
		
		try {
			// Kept in a volatile field so onStartCommand and onDestroy can mark it cancelled from
			// another thread while load runs.
			loader = new Playlist.PlaylistLoader();
			
			if (loader != null) {
				// The time is read before loading, so the time spent loading does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, fileName);

				if (loader.isCancelled()) {
					// Load was cancelled
				}
				else {
					if (loader.hasFailed()) {
						// Load failed
					}
					else {
						long age = currentTime - loader.timestamp;
							
						// Example: timestamp 1000, now 5000, maxAge 3000 gives age 4000 > 3000, so
						// STALE and null. A negative age (a timestamp ahead of the clock) is stale
						// too.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							// Playlist is either in the future or is too old
							setStatus(PlaylistStatus.STALE);
						}
						else {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent sends the LOADED
							// broadcast.
							AudioService.onPlaylistLoaded(result);
						}
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// give NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Reads the saved status, or UNKNOWN if none was ever written. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio626079_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING plus an
	 * error broadcast. An IOException ends the same way.
	 */
	private void savePlaylist(Playlist currentPlaylist, final String fileName) {
		boolean saved = false;
		
		if (currentPlaylist != null && fileName != null && ! ("".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, fileName);
				
				// Set only after save returns normally, so a thrown IOException leaves it false
				// and falls through to the error path.
				saved = true;

				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	/**
	 * Keeps the in-memory field and the stored copy in step, so getStatus from other components
	 * sees the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, this.status);
	}

	private void sendSavedBroadcast(final String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which stage failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
	
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method uses this, and they are only reached from onHandleIntent, which
		// runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running, so destroying the service does not abandon a write
		// partway through.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent always carry 0 here. The 24-hour default applies
				// only to load intents built without this extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// Any cancel flag wins over the load result, including one set on an expander
					// left over from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);						
					}
					else {
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed or was
							// cancelled.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a local copy of the static field, so later reads in this branch use the
				// same playlist even if another thread calls setCurrentPlaylist.
				Playlist newPlaylist = currentPlaylist;
				
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				else {
					String playlistId = newPlaylist.id;
					
					// All four extras must name string-array resources, because 0 is not a valid
					// resource ID and getStringArray would fail on it.
					int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving. A null name still passes here, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, newPlaylist.id);
					}
					else {
						if (newPlaylist != null) {
							Resources application = getResources();
							
							if (application != null) {
								expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
								
								if (expander != null) {
									String[] downloadedTrackFiles = application.getStringArray(expandedFilesResId);
									String[] downloadedTrackTitles = application.getStringArray(expandedTitlesResId);
									String[] downloadedTrackDescriptions = application.getStringArray(expandedDescriptionsResId);
									String[] downloadedTrackTypes = application.getStringArray(expandedTrackTypesResId);
									
									expander.author = newPlaylist.author;
									expander.copyright = newPlaylist.copyright;
									expander.description = newPlaylist.description;
									expander.imageUrl = newPlaylist.imageUrl;
									// The expander copies the current playlist's id, name and
									// metadata. expand takes the four resource arrays, and build
									// returns the new playlist.
									playlist = expander.expand(downloadedTrackFiles, downloadedTrackTitles, downloadedTrackDescriptions, downloadedTrackTypes).build();
								}
							}
						}
					}
					
					// Checked even when expansion ran to the end, so a cancel that arrives during
					// expand overrides a built result.
					if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before EXPANDED
								// is sent, so a later save or expand works on it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast, so receivers get
								// EXPANDED first, then SAVED or an error.
								savePlaylist(playlist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its input is valid. This earlier call
				// makes the status SAVING even for a save that is rejected at once.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio626079_PlaylistManager.currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent processes queued intents one at a time.
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the calling thread even while onHandleIntent is busy with an
				// earlier intent. That lets the flag and the cancel markers reach the running load
				// or expand.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels a running loader or expander again
				// unless a save is in progress.
				this.stopSelf();
			}
		}
		
		// The cancel intent is still passed to the superclass and queued, and onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}

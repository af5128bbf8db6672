/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The current playlist is held in a static
 * field, so it outlives any single service instance; the static accessors share it with the rest
 * of the app. Each step goes through setStatus, which writes the status to shared preferences so
 * that other components can poll it with readStatus and the is* helpers. A CANCEL request is
 * handled on the main thread in onStartCommand. It flags the running loader or expander, and the
 * worker checks those flags after each step.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio626062_PlaylistManager extends IntentService {
	// Constants
	private static final String ACTIONPREFIX = "com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager";
	/**
	 * Actions are matched against the incoming intent in both onStartCommand and onHandleIntent;
	 * each one starts with ACTIONPREFIX.
	 */
	private static final String ACTION_LOAD = ACTIONPREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTIONPREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTIONPREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTIONPREFIX + ".action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast actions also start with ACTIONPREFIX, so getActionPrefix() is a prefix of every
	 * action and broadcast string here.
	 */
	private static final String BROADCASTPREFIX = ACTIONPREFIX + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCASTPREFIX+".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTPREFIX+".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTPREFIX+".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCASTPREFIX+".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCASTPREFIX+".ERROR";

	// Preferences key of the saved status
	private static final String KEY_STATUS = "STATUS";

	// The current playlist
	private static Playlist currentPlaylist;

	// Playlist loading and saving
	private volatile Playlist.PlaylistLoader playlistLoader;

	// Playlist expanding
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager; 

	// Cancelled
	private volatile boolean cancelled;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio626062_PlaylistManager() {
        super("Audio626062_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		// All broadcast helpers use localBroadcastManager, so none of them may run before onCreate
		// has set it.
		super.onCreate();
		// Create broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading
		if (status != PlaylistStatus.SAVING) {
			// The loader is flagged cancelled only when no save is in progress, so a SAVING run
			// keeps its loader state; the expander is cancelled regardless.
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel expanding
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so cancellation is applied here at once instead of waiting in the queue; this is
		// why the shared fields are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Once set, cancelled stays true for the rest of this service instance, and every
				// later LOAD or EXPAND in the same instance sees it.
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
		// The super call is what queues the intent for onHandleIntent, including CANCEL intents,
		// which the worker then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

// ======================= Service Methods - Handle Intent ======================

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 3600 * 1000 = 86,400,000 ms. createLoadIntent
				// passes 0, which turns off the age check in loadPlaylistFile.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					// Attempt to load the playlist file
					p = loadPlaylistFile(filename, maxAgeMillisecs);
					// Was this cancelled?
					boolean loadCancelled = ((cancelled) || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()));
					// Cancellation counts if it came from the service flag, the loader or the
					// expander, any of which may have been set from the main thread while the load
					// ran.
					if (loadCancelled) {
						// Yes
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Was the playlist loaded successfully?
						if (p != null) {
							// Yes; setup
							if (p != null) {
								setupPlaylist(p, filename);
							}
						} else {
							// No; send a broadcast
							final Intent intent1 = new Intent();
							// The broadcast carries whatever status loadPlaylistFile left: STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader itself
							// reported failure.
							intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra(EXTRA_STATUS, status.name());
							intent1.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(intent1);
						}
					}
				} else {
					// No file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = currentPlaylist;
				if (p != null) {
					// The original id is kept so that error broadcasts name the playlist that was
					// being expanded.
					String oldPlaylistId = p.id;
					// Missing resource ids default to 0, and Resources.getStringArray throws
					// NotFoundException for an id it cannot find, so callers must supply all four
					// arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With an empty filename, saving is off. With a null filename, the extra is
					// still read, and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfter = ((!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					// Attempt to expand the playlist
					Playlist expp = null;
					// This is checked before any resources are read, so a cancel that arrives
					// first skips all of the expansion work.
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else {
						// Start expanding the playlist
						if (p != null) {
							final Resources res = getResources();
							if (res != null) {
								// A new expander is created for each request and stored in the
								// field, so a CANCEL or onDestroy arriving during expand() can
								// reach it.
								playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
								if (playlistExpander != null) {
									final String[] filePaths = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// Set the location of the source playlist file
									playlistExpander.description = p.description;
									// Passthrough URL if it exists
									playlistExpander.imageUrl = p.imageUrl;
									// Cache dir if remote file
									playlistExpander.author = p.author;
									// Useragent
									playlistExpander.copyright = p.copyright;
									// expp stays null unless expand and build finish here; that
									// null is what later selects ERROR_EXPANDING.
									expp = playlistExpander.expand(filePaths, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Was this cancelled?
					final boolean expandCancelled = ((playlistExpander != null) && (playlistExpander.isCancelled()));
					// Only the expander's own cancelled flag is checked here. A cancel that hit
					// the early branch has already broadcast, and falls through with expp null.
					if (expandCancelled) {
						// Yes; update status and send a broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						// No; was the playlist expanded successfully?
						if (expp != null) {
							// Yes; setup
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified with the pre-expansion playlist, and
							// currentPlaylist is replaced by expp only afterwards.
							AudioService.onPlaylistExpanded(p);
							if (expp != null) {
								// Send an expanded broadcast
								final Intent intent1 = new Intent();
								intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expp;
								intent1.putExtra(EXTRA_PLAYLIST_ID, expp.id);
								localBroadcastManager.sendBroadcast(intent1);
							}
							// Save?
							if (saveAfter) {
								// Saving happens on the same worker thread, after the expanded
								// broadcast has gone out.
								savePlaylist(expp, filename);
							}
						} else {
							// No; send a broadcast
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist p, String filename) {
	    // A null playlist or a null or empty filename skips the loader and goes straight to
	    // ERROR_SAVING with an error broadcast.
	    if (p != null && filename != null && !"".equals(filename)) {
		    // Save playlist file
		    setStatus(PlaylistStatus.SAVING);
		    // The loader is stored in the shared field. onDestroy checks the SAVING status set
		    // just above and leaves it uncancelled.
		    playlistLoader = new Playlist.PlaylistLoader(p);
		    boolean saved = false;
		    if (playlistLoader != null) {
			    try {
				    playlistLoader.save(this, filename);
				    saved = true;
			    } catch (IOException e) {
				    // Only IOException is caught; saved stays false, which selects the error
				    // branch below.
				    e.printStackTrace();
			    }
		    }
		    if (saved) {
	    		setStatus(PlaylistStatus.SAVED);
	    		// Send a saved broadcast
		    	broadcastPlaylistSaved(filename);
		    } else {
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		// Send an error broadcast
		    	broadcastError(filename, null);
		    }
	    } else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// Send an error broadcast
	    	broadcastError(filename, null);
	    }
	}
// ================= Setters ====================

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first, so broadcasts read the new status. The preferences copy then
		// serves readers outside this instance.
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}
	
// ================== Broadcasters ====================
	
	/**
	 * Sends an error broadcast
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, which is why callers set the status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a playlist-saved broadcast
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike broadcastError, the filename is added even when it is null.
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sets the current playlist and sends a loaded broadcast
	 */
	private void setupPlaylist(Playlist p, String filename) {
	    // Only a non-null playlist becomes current, and only then is a loaded broadcast sent.
	    if (p != null) {
			// OK; setup
			currentPlaylist = p;
			// Send a loaded broadcast
			final Intent intent1 = new Intent();
			intent1.setAction(BROADCAST_PLAYLIST_LOADED);
			intent1.addCategory(Intent.CATEGORY_DEFAULT);
			intent1.putExtra(EXTRA_FILENAME, filename);
			intent1.putExtra(EXTRA_PLAYLIST_ID, p.id);
			localBroadcastManager.sendBroadcast(intent1);
	    }
	}

	// ================= Private methods - Load Playlist File ========================================
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist p = null;

		// Each load creates a new loader and stores it in the field, so CANCEL and onDestroy can
		// mark it while load() runs.
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			if (playlistLoader != null) {
				// The time is taken before load(), so load time does not count toward the age. For
				// example, with a max of 86,400,000 ms, a file stamped two days earlier has an age
				// of 172,800,000 ms and becomes STALE. A timestamp in the future gives a negative
				// age, which is also STALE.
				final long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Was this cancelled?
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Yes
				} else {
					// No; was this playlist file found and loaded?
					long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
					// Check file age
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						// Playlist is too old...
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist loaded
						p = playlistLoader.getPlaylist(this);
						// FRESH is set, and AudioService notified, before the caller checks for
						// cancellation and broadcasts.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Not found
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// A FileNotFoundException is caught above as NOT_FOUND; any other IOException becomes
			// ERROR_LOADING, and the method returns null.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	// ==================================== Load Status Loading and Saving methods ================================
	
	/**
	 * Updates the saved status flag in the preferences
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		// The preferences file is named by ACTIONPREFIX. commit() writes synchronously on the
		// worker thread, so readStatus sees the new value as soon as this returns.
		final SharedPreferences preferences = getSharedPreferences(ACTIONPREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Loads the saved status flag from the preferences
	 */ 
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTIONPREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				// Values written by saveStatus are enum names, which valueOf maps back; a missing
				// key leaves UNKNOWN.
				status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// =============================== Static methods =====================================================	
	
	/**
	 * Creates an intent that starts this service to perform action Load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio626062_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes any loaded file count as FRESH, whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ((long) 0));
		return intent;
	}

	/**
	 * Gets the action prefix String
	 */
	public static String getActionPrefix() {
		// The trailing dot lets receivers test action strings with a single startsWith check.
		return ACTIONPREFIX + ".";
	}

	/**
	 * This replaces the shared playlist directly, with no broadcast and no status change.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Status
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the persisted status rather than the volatile field, so they work
		// without a running service instance.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Returns true only for LOADING or EXPANDING. Final states such as FRESH, STALE or the
		// errors return false.
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

}

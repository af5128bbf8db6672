/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService,
 * started by intents whose actions and extras are the constants below. onHandleIntent processes
 * one intent at a time on the worker thread, records each step in the status field and mirrors it
 * to SharedPreferences. Other components can therefore poll progress through the static helpers.
 * Results go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read. A CANCEL intent acts at once in onStartCommand on the main
 * thread, flagging and stopping the loader and expander that the worker thread is using.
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

public class Audio626063_PlaylistManager extends IntentService
{
	// Base component of the name of the preferences file used by this Service.
	// This is in essence the name of this Service.
	private static final String	PREF_FILE_PREFIX	= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager";

	// Prefix of the Intent and broadcast actions.
	private static final String	ACTION_PREFIX		= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.";

	// Intent actions.  Used by other classes to initiate actions in Audio626063_PlaylistManager.
	private static final String	ACTION_LOAD						= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND					= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE						= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.action.SAVE";
	private static final String	ACTION_CANCEL					= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.action.CANCEL";

	// Broadcast actions.  Used by Audio626063_PlaylistManager to cause actions in other classes.
	private static final String	BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_ERROR					= "com.mivorio.dev763908.app1073451.Audio626063.PlaylistManager.broadcast.ERROR";

	// Extras.  Used by classes to pass data to Audio626063_PlaylistManager.
	// Or used by Audio626063_PlaylistManager to pass data to other classes.
	private static final String	EXTRA_STATUS					= "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_FILES_RES_ID				= "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID				= "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_PLAYLIST_ID				= "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	EXTRA_FILENAME					= "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Key for preferences used to store the status.
	private static final String	PREF_STATUS						= "STATUS";

	/**
	 * Static, so it outlives any one service instance; it is set just before the loaded or
	 * expanded broadcast is sent and is read by EXPAND and SAVE.
	 */
	private static Playlist							currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcasts report this value as their status extra.
	 */
	private volatile PlaylistStatus					status			= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Set only by a CANCEL in onStartCommand, and it stays true for the rest of this instance's
	 * life, so later LOAD or EXPAND intents it handles report cancellation.
	 */
	private volatile boolean						cancelled;
	private LocalBroadcastManager					broadcastManager;

	/**
	 * commit() writes synchronously, so the new status is on disk before the worker thread moves
	 * to its next step and readStatus callers see it.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREF_FILE_PREFIX, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE_PREFIX, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(PREF_STATUS))
			{
				String status = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				readStatus = PlaylistStatus.valueOf(status);
			}
		}
		return readStatus;
	}

	/**
	 * Get the prefix used for the Intent and broadcast actions of this Service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio626063_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Zero disables the age check
		return i;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These checks use the persisted status rather than the instance field, so they answer even
	 * when no service instance is alive, reporting the last status written.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	public Audio626063_PlaylistManager()
	{
		super("Audio626063_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader still running while status is SAVING is left alone, so an in-progress save is not
	 * cut short; only loads and expansions are cancelled here.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel an unfinished load.
		if (status != PlaylistStatus.SAVING
		 && loader != null
		 && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel expander activity if needed.
		if (expander != null
		 && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null for every outcome except a fresh load: cancelled, failed, stale, missing file
	 * or I/O error. A cancelled or failed load sets no status here, so a failed one stays LOADING
	 * when the caller broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before load() runs, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(Audio626063_PlaylistManager.this, filename);
				// Check if loading was cancelled before we go on.
				if (!loader.isCancelled()
				 && !loader.hasFailed())
				{
					// Example: now 10,000 and timestamp 4,000 give age 6,000; with a maximum of
					// 5,000 the playlist is STALE. A negative age, meaning a timestamp in the
					// future, is also treated as stale.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0
					 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(Audio626063_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast. The playlist is wrapped in a PlaylistLoader, which does the
	 * writing.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean errorSaving = false;
		if (playlist != null
		 && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a CANCEL or onDestroy can see it; the SAVING status
			// set just before makes onDestroy leave it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(Audio626063_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}
		else
		{
			errorSaving = true;
		}

		if (errorSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra defaults to 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day;
				// intents from createLoadIntent pass 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The loader check catches a cancel that reached this load; the expander check
					// catches one left from an earlier cancelled expansion on this instance.
					if (cancelled
					 || ((loader != null && loader.isCancelled())
					   || (expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(playlist, filename);
						}
						else
						{
							broadcastPlaylistNotLoaded(status, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;
					// Missing resource IDs default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, which does not equal "", so the flag alone
					// decides; savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
											  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (expander != null)
								{
									String files[]		= resources.getStringArray(filesResId);
									String titles[]		= resources.getStringArray(titlesResId);
									String descriptions[]	= resources.getStringArray(descriptionsResId);
									String trackTypes[]	= resources.getStringArray(trackTypesResId);
									expander.description = loadedPlaylist.description;
									expander.imageUrl = loadedPlaylist.imageUrl;
									expander.author = loadedPlaylist.author;
									expander.copyright = loadedPlaylist.copyright;
									// The four arrays are passed in the same order expand takes
									// them: files, titles, descriptions, track types.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation is checked before success, so a cancelled expansion is reported
					// as cancelled even if build() returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						// This broadcast replaces the current playlist with the expanded one, so
						// the save that follows and later SAVE intents use the expanded version.
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; setting it here covers the time before
				// that call.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread when each start request arrives, even while onHandleIntent is busy
	 * with an earlier intent, which is why cancelling happens here. The CANCEL intent is still
	 * handed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					// Setting the state directly lets loader.isCancelled() in the worker thread
					// see the cancel once load() returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels anything still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the in-memory status and the persisted copy together, so broadcasts and readStatus
	 * callers agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so any receiver that calls getCurrentPlaylist gets this playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME,		   filename);
			intent.putExtra(EXTRA_PLAYLIST_ID,		   playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status passed in tells receivers why no playlist came back, such as STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send status string as a parameter.
		intent.putExtra(EXTRA_STATUS,	status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra comes from the status field, so callers must call setStatus before this;
	 * the filename and playlist ID extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send status string as a parameter.
		intent.putExtra(EXTRA_STATUS,			 status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME,		 filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}

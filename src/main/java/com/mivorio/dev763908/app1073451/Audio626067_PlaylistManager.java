/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts whose actions begin with
 * BC_ACTION_PREFIX. A load reads a file through Playlist.PlaylistLoader, may reject it as stale,
 * and stores the result in the static currentPlaylist. An expand builds a new playlist from that
 * current one plus four string-array resources and may then save it, while a save writes
 * currentPlaylist to a file. Every phase change goes through setStatus, which mirrors the status
 * into shared preferences so the static status queries work from any component. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through volatile
 * fields.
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

//--------------------------------
public class Audio626067_PlaylistManager extends IntentService
//--------------------------------
{
    // actions
    static final String ACTION_PREFIX = "com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.";
    /**
     * Receivers match on this prefix plus one of the suffixes PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    static final String BC_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    // Extra Name constants
    private static final String EXTRA_FILENAME = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME";
    /**
     * Package-visible, unlike the other extras, so receivers in this package can read the playlist
     * id from PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private preferences file holding the last status under PREFS_KEY_STATUS; it persists across
     * service instances and process restarts, so readStatus can return a status written by an
     * earlier run.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each short-lived service instance and is shared by load,
     * expand and save jobs and by callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread; nothing here resets
     * it, so once set it stays set for the life of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Worker-side copy of the status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current load or save so onStartCommand and onDestroy can flag it as
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;


    // Methods
    static Intent buildLoadIntent(Context context, String playlistFileName)
    //-----------------------
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio626067_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started by
        // this intent accepts a file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    //--------------------------------
    public Audio626067_PlaylistManager() { super("Audio626067_PlaylistManager"); }
    //--------------------------------

    //----------------------
    private Playlist loadPlaylist(String fileName, long maxAgeMSecs)
    //----------------------
    {
        Playlist result = null;
        PlaylistStatus resultStatus = null;

        // The loader is published in the shared field before loading starts, so a cancel arriving
        // mid-load can flag it.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long nowMSecs = System.currentTimeMillis();
                loadTask.load(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long ageMSecs = nowMSecs - loadTask.timestamp;
                    // Staleness applies only with a positive limit, and a timestamp in the future
                    // (negative age) also counts as stale. Example: limit 86400000 and timestamp
                    // 90000000 ms before now gives age 90000000, above the limit, so result stays
                    // null and the status becomes STALE.
                    if ((maxAgeMSecs > 0) && ((ageMSecs < 0) || (ageMSecs > maxAgeMSecs))) {
                        resultStatus = PlaylistStatus.STALE;
                    } else {
                        result = loadTask.getPlaylist(this);
                        // FRESH is stored here, before the caller's cancel check, which may still
                        // replace it with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
            // resultStatus stays null after success, a cancelled loader, or a failure without an
            // exception; in the last two cases the status remains LOADING and null is returned.
            if (resultStatus != null) {
                setStatus(resultStatus);
            }
        }
        return result;
    }

    //---------------------------
    static PlaylistStatus readStatus(ContextWrapper context)
    //---------------------------
    {
        // Reads the preferences copy rather than the instance field, so it works from any
        // component without a running service; an absent key yields UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(PREFS_KEY_STATUS)) {
            return PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    //---------------------------
    public static String getActionPrefix()
    //---------------------------
    {
        return ACTION_PREFIX;
    }

    //----------------------
    private void savePlaylist(Playlist playlist, String fileName)
    //----------------------
    {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
        // broadcast, without touching loadTask.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader also does the writing; keeping it in loadTask while the status is SAVING is
        // what makes onDestroy leave it uncancelled.
        loadTask = new Playlist.PlaylistLoader(playlist);
        try {
            if (loadTask != null) {
                loadTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    //----------------------
    private void setStatus(PlaylistStatus value) 
    //----------------------
    {
        // Updates the in-memory value and the preferences copy together so readStatus callers and
        // this worker agree.
        status = value;
        saveStatus(PREFS_KEY_STATUS, value);
    }

    //----------------------
    private void broadcastPlaylistSaved(String fileName)
    //----------------------
    {
        Intent intent = new Intent();
        intent.setAction(BC_ACTION_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    //----------------------
    private void saveStatus(String key, PlaylistStatus value)
    //----------------------
    {
        SharedPreferences sp = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEd = sp.edit();
            if (spEd != null) {
                spEd.putString(key,value.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and before the matching broadcast is sent.
                spEd.commit();
            }
        }
    }

    //----------------------
    private void broadcastError(String fileName, String w_playlistId)
    //----------------------
    {
        Intent intent = new Intent();
        intent.setAction(Audio626067_PlaylistManager.BC_ACTION_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus last stored, which tells receivers which step failed, for
        // example ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (w_playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, w_playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    //--------------------------------
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    //--------------------------------

    //--------------------------------
    static void setCurrentPlaylist(Playlist playlist)
    //--------------------------------
    {
        currentPlaylist = playlist;
    }

    //--------------------------------
    static boolean isLoading(ContextWrapper context)
    //--------------------------------
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here and in isSavingOrExpanding, so while an expand runs both queries
        // return true.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    //--------------------------------
    static boolean isSavingOrExpanding(ContextWrapper context)
    //--------------------------------
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //--------------------------------
    static boolean isExpanding(ContextWrapper context)
    //--------------------------------
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    //--------------------------------
    @Override
    public void onCreate()
    //--------------------------------
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //----------------------
    @Override
    public void onDestroy()
    //----------------------
    {
        // A save in progress is left alone so the write can finish; any other pending or running
        // loader is only flagged CANCELLED, not interrupted.
        if (status != PlaylistStatus.SAVING) {
            if ((loadTask != null) && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    //--------------------------------
    @Override
    protected void onHandleIntent(Intent intent) 
    //--------------------------------
    {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // jobs of one instance never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so an empty request passes briefly
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day; it applies only when the extra is absent, since
                // buildLoadIntent always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

                // The cancel check comes after loading, so a cancel overrides even a successful
                // load: the playlist is dropped and CANCELLED_LOADING replaces FRESH. An expander
                // left cancelled by an earlier expand in this instance also makes this load count
                // as cancelled.
                if (cancelRequested || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BC_ACTION_PREFIX + "PLAYLIST_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    setCurrentPlaylist(loadedPlaylist);
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(intent2);
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader failed without an exception.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only from the playlist already in currentPlaylist; with none
                // loaded the job ends in ERROR_EXPANDING.
                Playlist expandPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (expandPlaylist != null) {
                    playlistId = expandPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the name is not empty; a
                    // null name still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist resultPlaylist = null;
                    // A cancel seen before starting skips the expander entirely and reports
                    // CANCELLED_EXPANDING with the current playlist's id.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                    } else if (expandPlaylist != null) {
                        // we're expanding the current playlist
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = expandTask;
                                expander.author = expandPlaylist.author;
                                expander.imageUrl = expandPlaylist.imageUrl;
                                expander.description = expandPlaylist.description;
                                expander.copyright = expandPlaylist.copyright;
                                resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel from onStartCommand during the
                    // expansion discards the result and leaves currentPlaylist unchanged.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        {
                            if (expandPlaylist != null) {
                                // AudioService receives the playlist that was expanded from, not
                                // the newly built one.
                                AudioService.onPlaylistExpanded(expandPlaylist);
                            }
                            if (resultPlaylist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BC_ACTION_PREFIX + "PLAYLIST_EXPANDED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // The built playlist replaces currentPlaylist before the broadcast
                                // and before any save, so the saved file matches what receivers
                                // now see.
                                setCurrentPlaylist(resultPlaylist);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                            if (saveAfterExpanding) {
                                // The save runs on this same worker thread, so the status moves
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(resultPlaylist, fileName);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; with none loaded, savePlaylist sets
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    //--------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    //--------------------------------
    {
        // Runs on the main thread as each intent arrives, before it is queued for the worker, so a
        // CANCEL takes effect while an earlier job is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any expander still
                // pending or running.
                stopSelf();
            }
        }
        // The superclass call still queues the CANCEL intent for the worker, where onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}

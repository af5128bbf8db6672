/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeps the result
 * in a static field shared by all instances and callers, and reports each outcome as a local
 * broadcast. Every step records a status that is also committed to private SharedPreferences, so
 * the static is* queries can check progress from any context. A load reads a file through a loader
 * with an optional age limit, an expand rebuilds the current playlist from four string-array
 * resources and can save it afterwards, and a save writes the current playlist. A cancel request
 * is caught in onStartCommand on the main thread, flags the running loader or expander, and stops
 * the service.
 */
package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * load, expand and save requests never overlap within one instance.
 */
public class Audio626057_PlaylistManager extends IntentService {
   /**
    * Static so the playlist outlives a service instance; it is replaced only by a successful load
    * or expand, or by setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Starts as UNKNOWN but is not written to preferences until the first setStatus call;
    * broadcastError copies it into its STATUS extra.
    */
   private volatile PlaylistStatus status;
   /**
    * These three fields are volatile because onStartCommand and onDestroy run on the main thread
    * while onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Only ever set to true, by a CANCEL request, and it is checked before a load result is
    * reported and before an expand starts.
    */
   private volatile boolean cancelled;
   /**
    * Assigned in onCreate; every broadcast method dereferences it, so none may run before
    * onCreate.
    */
   private LocalBroadcastManager broadcaster;
   
   public Audio626057_PlaylistManager() {
      super("Audio626057_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }
   
   /**
    * Builds an explicit LOAD intent for this service. Without the max-age extra, onHandleIntent
    * would apply its one-day default.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.action.LOAD", null, context, Audio626057_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", fileName);
      // A maximum age of 0 turns off the staleness check
      intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }
   
   /**
    * Returns a playlist only when the loader neither failed nor was cancelled and the age check
    * passes; otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
    * or left at LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      // Kept in a field rather than a local so onStartCommand and onDestroy can mark this loader
      // cancelled while it runs.
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The time is taken before loading, so age is measured from when the request started
            // and not from when reading finished.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A cancelled or failed loader falls through with a null result and no status change;
            // onHandleIntent then tells the two apart using the cancellation flags.
            if((this.loader.isCancelled()) || (this.loader.hasFailed())) {
            } else {
               long age = now - this.loader.timestamp;
               // A max age of zero or less disables the check. With a max of 86,400,000 and a
               // timestamp 90,000,000 ms before now, age exceeds the max and the playlist is
               // STALE; a timestamp in the future gives a negative age, which is also STALE.
               if((maxAgeMillis > 0) && (((age < 0) || (age > maxAgeMillis)))) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears about the playlist here, before onHandleIntent sets
                  // currentPlaylist and sends the loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch(FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException error) {
            error.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }
   
   /**
    * Reads the status last committed by any instance, or UNKNOWN when none was stored. Stored
    * values come from name(), so valueOf maps them back to the same constant.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager", Context.MODE_PRIVATE);
      if((prefs != null) && (prefs.contains("STATUS"))) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      
      return result;
   }
   
   /**
    * Actions and broadcasts use this prefix, but the extra keys use a shorter one without the
    * "Audio626057." segment.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.";
   }
   
   /**
    * Replaces the shared playlist directly, without changing the status or sending a broadcast.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      Audio626057_PlaylistManager.currentPlaylist = playlist;
      return;
   }
   
   /**
    * A null playlist or name, an empty name, or an IOException from the loader all end in
    * ERROR_SAVING plus an error broadcast. Only a completed save returns early with SAVED.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if((playlist == null) || (fileName == null)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      } else {
         if(!"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field, so a later cancel or onDestroy sees this save loader
            // instead of any earlier load loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
               return;
            }
            
            try {
               this.loader.save(this, fileName);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastSaved(fileName);
               return;
            } catch(IOException error) {
               error.printStackTrace();
            }
         }
         
         // Reached for an empty file name or after an IOException.
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }
      
      return;
   }
   
   /**
    * Each status change is committed synchronously, so readStatus in another component sees it as
    * soon as this call returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.persistStatus("STATUS", newStatus);
      return;
   }
   
   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(intent);
      return;
   }
   
   private void persistStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
      
      return;
   }
   
   /**
    * The STATUS extra comes from the current field, so callers set the error status first; a null
    * file name or playlist id is left out rather than sent as null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", fileName);
      }
      
      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      
      this.broadcaster.sendBroadcast(intent);
      return;
   }
   
   static Playlist getCurrentPlaylist() {
      return Audio626057_PlaylistManager.currentPlaylist;
   }
   
   /**
    * Reads the persisted status, not this instance's field, so it also works from outside the
    * service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(Audio626057_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }
      
      return result;
   }
   
   /**
    * An expand also counts as loading here.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      boolean result;
      PlaylistStatus current = Audio626057_PlaylistManager.readStatus(wrapper);
      if(!(current == PlaylistStatus.LOADING) && (!(current == PlaylistStatus.EXPANDING))) {
         result = false;
      } else {
         result = true;
      }
      
      return result;
   }
   
   /**
    * An expand also counts as saving, as well as a plain SAVING state.
    */
   static boolean isSaving(ContextWrapper wrapper) {
      boolean result;
      PlaylistStatus current = Audio626057_PlaylistManager.readStatus(wrapper);
      if(!(current == PlaylistStatus.SAVING) && (!(current == PlaylistStatus.EXPANDING))) {
         result = false;
      } else {
         result = true;
      }
      
      return result;
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      // IntentService runs onCreate before any intent reaches onHandleIntent, so the broadcaster
      // is ready for every request.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
      return;
   }
   
   @Override
   public void onDestroy() {
      // The loader is left alone while the status is SAVING, so a save in progress is not
      // cancelled when the service is destroyed.
      if((this.status != PlaylistStatus.SAVING) && ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
         this.expander.cancel();
      }
      
      super.onDestroy();
      return;
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         String expectedAction = "com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.action.LOAD";
         if(expectedAction.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000
            // ms, one day.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if((fileName == null) || ("".equals(fileName))) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            } else {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked first, so a playlist that did load is still dropped and
               // reported as CANCELLED_LOADING if a cancel arrived in the meantime.
               if((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled())) || (((this.expander != null) && (this.expander.isCancelled()))))) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The shared playlist is set before the broadcast goes out, so receivers that
                     // call getCurrentPlaylist get the new one.
                     Audio626057_PlaylistManager.currentPlaylist = playlist;
                     loadedIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcaster.sendBroadcast(loadedIntent);
                  }
               } else {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                  // when the loader failed without throwing.
                  notLoadedIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcaster.sendBroadcast(notLoadedIntent);
               }
            }
         } else {
            expectedAction = "com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.action.EXPAND";
            if(expectedAction.equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Expanding works only on a playlist already loaded or set; without one the request
               // ends in ERROR_EXPANDING with no ids.
               Playlist source = Audio626057_PlaylistManager.currentPlaylist;
               if(source != null) {
                  String playlistId = source.id;
                  // The four resource ids default to 0, so callers must supply all of them;
                  // getStringArray throws Resources.NotFoundException for an id that does not
                  // exist.
                  int filesResId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String saveFileName = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME");
                  String[] files = null;
                  String[] titles = null;
                  String[] descriptions = null;
                  String[] trackTypes = null;
                  Playlist expanded = null;
                  // Saving is on only when the flag is true and the name is not empty. A null name
                  // with the flag true still gives true, and savePlaylist then reports
                  // ERROR_SAVING.
                  boolean saveAfterExpanding = (("".equals(saveFileName)) || (!(intent.getBooleanExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))) ? false : true;
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, source.id);
                  } else if((source != null) && (this.getResources() != null)) {
                     // Kept in a field so a cancel can reach it during expand; the source metadata
                     // is copied onto it so the expanded playlist keeps it.
                     this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                     if(this.expander != null) {
                        files = this.getResources().getStringArray(filesResId);
                        titles = this.getResources().getStringArray(titlesResId);
                        descriptions = this.getResources().getStringArray(descriptionsResId);
                        trackTypes = this.getResources().getStringArray(trackTypesResId);
                        this.expander.description = source.description;
                        this.expander.imageUrl = source.imageUrl;
                        this.expander.author = source.author;
                        this.expander.copyright = source.copyright;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
                  
                  // A null expander means expanding never started, so only a cancelled expander
                  // leads to CANCELLED_EXPANDING here.
                  if((this.expander == null) || (!this.expander.isCancelled())) {
                     if(expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        if(expanded != null) {
                           Intent expandedIntent = new Intent();
                           expandedIntent.setAction("com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                           expandedIntent.addCategory("android.intent.category.DEFAULT");
                           Audio626057_PlaylistManager.currentPlaylist = expanded;
                           expandedIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                           this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                           this.savePlaylist(expanded, saveFileName);
                        }
                     } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else {
               expectedAction = "com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.action.SAVE";
               if(expectedAction.equals(action)) {
                  // Saves whatever playlist is currently shared; if there is none, savePlaylist
                  // reports ERROR_SAVING.
                  this.setStatus(PlaylistStatus.SAVING);
                  this.savePlaylist(Audio626057_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME"));
               } else {
                  // CANCEL needs no work on the worker thread, because onStartCommand has already
                  // flagged the running job before the intent was queued.
                  expectedAction = "com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.action.CANCEL";
                  expectedAction.equals(action);
               }
            }
         }
      }
      
      return;
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if((intent != null) && ("com.mivorio.dev763908.app1073451.Audio626057.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         
         if(this.expander != null) {
            this.expander.cancel();
         }
         
         // Stopping leads to onDestroy, which cancels a pending or running loader or expander
         // again, unless a save is under way.
         this.stopSelf();
      }
      
      // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}

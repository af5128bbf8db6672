/*
 * Keeps the active audio cache map in memory and turns requests into intents for other services:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write cache files,
 * and AudioCacheUpdater records downloads for cache files that are not active. Requests arrive as
 * start-command actions or through the bound AudioCacheApi methods. Replies come back as local
 * broadcasts to four inner receivers. Each receiver updates item status, the pending-download set
 * and the active-download count, then re-broadcasts an AudioCache event. A map counts as unsaved
 * while its last status change is newer than the last confirmed save, and the service saves it
 * when the last download finishes or the service is destroyed.
 */
package com.mivorio.dev763908.app1073451;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map, loads and saves it and manages downloads into the cache
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static registry of cache maps keyed by cache file name, kept across service instances; it
	 * stays null until registerCacheMap first stores an entry.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Turns delete results reported by the map into broadcasts: success sends DELETED with name
	 * and path, failure sends ERROR with a formatted message that includes the path.
	 */
	private AudioCacheMap.DeleteListener mapListener=new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String filename, String filePath, boolean success) {
			if(success) {
				broadcastDeleted(filename, filePath);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Set in onCreate; every broadcast and receiver registration here goes through it, so these
	 * events stay inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Cache file that the active map belongs to; empty means no file has been chosen yet, which
	 * openFile treats as a first open that merges instead of saving.
	 */
	private String currentFileName="";
	/**
	 * The field initializer provides a map before onCreate runs; onCreate replaces it only when it
	 * is null or the EMPTY sentinel.
	 */
	private AudioCacheMap cacheMap=new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
	/**
	 * URIs of downloads this service is tracking; the receivers set it back to null once the last
	 * entry is removed, so every reader checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * lastChangeTime is stamped on each status change and after each load or merge, and
	 * lastSaveTime when the saver confirms; hasUnsavedChanges compares the two.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Name of the save in flight; startSaver refuses another save of the same name until a SAVED,
	 * CANCELLED or ERROR reply resets this to empty.
	 */
	private String currentSaveFile;
	private AudioCacheSaverReceiver saverReceiver;

	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * currentLoadFile blocks a repeat load of the same name until the loader replies;
	 * pendingLoadFile is loaded once the running save reports back.
	 */
	private String currentLoadFile, pendingLoadFile="";
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Number of downloads holding the foreground notification; it rises once per started download
	 * and falls on each finishing reply, is clamped at zero, and at zero triggers a save and
	 * leaves the foreground state.
	 */
	private int activeDownloads;
	/**
	 * Optional extra listener, told of each status change after the STATUS_CHANGE broadcast.
	 */
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Installed as the map's status listener: stamping lastChangeTime marks the map unsaved, then
	 * STATUS_CHANGE carries the key and the state's enum name.
	 */
	private AudioCacheApi.StatusListener cacheListener=new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime=System.currentTimeMillis();
			Intent intent=new Intent();
			intent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev763908.app1073451.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev763908.app1073451.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if(statusListener!=null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Capacity given to every AudioCacheMap created by this service.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service, through which clients call the
		// AudioCacheApi methods.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager=LocalBroadcastManager.getInstance(this);
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "audio_cache" must match the id used in getNotificationBuilder; low
		// importance, secret on the lock screen, and no badge, lights or vibration keep download
		// progress quiet.
		if(Build.VERSION.SDK_INT>=26) {
			// Notification channels are required from API 26 on
			NotificationChannel channel=new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Fills in a working map if the field holds nothing usable, such as the EMPTY sentinel.
		if(cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
			cacheMap=new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		// Without this listener, status changes would neither mark the map unsaved nor be
		// broadcast.
		cacheMap.statusListener=cacheListener;

		// Each receiver gets its own action filter with the default category; the null checks skip
		// registration when a receiver already exists.
		if(null==downloaderReceiver) {
			IntentFilter downloaderFilter=new IntentFilter(
					"com.mivorio.dev763908.app1073451.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver=new FileDownloaderReceiver();
			if(null!=downloaderReceiver) {
				localBroadcastManager.registerReceiver(downloaderReceiver,
						downloaderFilter);
			}
		}
		if(null==saverReceiver) {
			IntentFilter saverFilter=new IntentFilter(
					"com.mivorio.dev763908.app1073451.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev763908.app1073451.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev763908.app1073451.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver=new AudioCacheSaverReceiver();
			if(null!=saverReceiver) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Empty means no save is running, so the first startSaver call is not blocked.
				currentSaveFile="";
			}
		}
		if(null==loaderReceiver) {
			IntentFilter loaderFilter=new IntentFilter(
					"com.mivorio.dev763908.app1073451.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev763908.app1073451.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev763908.app1073451.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev763908.app1073451.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver=new AudioCacheLoaderReceiver();
			if(null!=loaderReceiver) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				currentLoadFile="";
			}
		}
		if(null==updaterReceiver) {
			IntentFilter updaterFilter=new IntentFilter(
					"com.mivorio.dev763908.app1073451.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev763908.app1073451.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev763908.app1073451.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver=new AudioCacheUpdaterReceiver();
			if(null!=updaterReceiver) {
				localBroadcastManager.registerReceiver(updaterReceiver,
						updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save starts, so this instance does not
		// hear that save's reply.
		if(null!=downloaderReceiver) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if(null!=saverReceiver) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			currentSaveFile="";
		}
		if(null!=loaderReceiver) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			currentLoadFile="";
		}
		if(null!=updaterReceiver) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
		}
		saveIfChanged();

		// The map may still sit in the static registry; clearing its listeners stops it from
		// calling back into the destroyed service.
		if(cacheMap!=null) {
			cacheMap.statusListener=null;
			cacheMap.deleteListener=null;
		}
		cacheMap=null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string; START and SET_ITEM do nothing beyond bringing the
		// service up.
		String action=intent.getAction();
		if(action.equals("com.mivorio.dev763908.app1073451.AudioCache.action.START")) {
		} else if(action.equals("com.mivorio.dev763908.app1073451.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to currentFileName; if that is also empty,
			// startSaver drops the request.
			String filename=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
			if(filename==null || filename.length()==0) {
				if(currentFileName!=null && currentFileName.length()>0) {
					filename=currentFileName;
				}
			}
			// With ONLY_IF_CHANGED true, a save runs only when there are unsaved changes; without
			// it, the save always runs.
			if(!intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.ONLY_IF_CHANGED",
					false) || hasUnsavedChanges()) {
				saveFile(filename);
			}
		} else if(action.equals("com.mivorio.dev763908.app1073451.AudioCache.action.LOAD_CACHE")) {
			String filename=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
			if(filename==null || filename.length()==0) {
				if(currentFileName!=null && currentFileName.length()>0) {
					filename=currentFileName;
				}
			}
			// loadFile ignores an empty name and a name whose load is already in flight.
			loadFile(filename);
		} else if(action.equals("com.mivorio.dev763908.app1073451.AudioCache.action.SET_ITEM")) {
		} else if(action.equals("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD")) {
			// Overwrite and autoplay default to false; the autoplay PendingIntent is optional and
			// is passed on to the downloader.
			startDownload(intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false),
					(PendingIntent)intent.getParcelableExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT"));
		} else if(action.equals("com.mivorio.dev763908.app1073451.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service just
		// to redeliver nothing.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	/**
	 * Stores map under filename, or removes the entry when map is null; an empty name is ignored.
	 * Example: registerCacheMap("a", null) deletes entry "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if(filename==null || filename.length()<=0) {
			return;
		}
		if(cacheMaps==null) {
			cacheMaps=new ConcurrentHashMap<>();
		}
		if(cacheMaps==null) {
			return;
		}
		if(map!=null) {
			cacheMaps.put(filename, map);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when no entry exists.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if(filename==null || filename.length()<=0 ||
				cacheMaps==null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Persists a flag under key "notfound_" plus filename in the private "AudioCacheService"
	 * preferences; queueMergeAndDelete reads it to skip files already handled or missing. apply()
	 * writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename==null || filename.length()<=0) {
			return;
		}
		SharedPreferences settings=context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
		if(settings==null) {
			return;
		}
		SharedPreferences.Editor editor=settings.edit();
		if(editor==null) {
			return;
		}
		editor.putBoolean("notfound_".concat(String.valueOf(filename)),
				true);
		editor.apply();
	}

	/**
	 * Reads the same key; returns false when the flag was never stored.
	 */
	private static boolean isNotFound(Context context, String filename) {
		if(filename==null || filename.length()<=0) {
			return false;
		}
		SharedPreferences settings=context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
		if(settings==null) {
			return false;
		}
		return settings.getBoolean("notfound_".concat(String.valueOf(filename)),
				false);
	}

	/**
	 * Saves the active map under currentFileName only when it is unsaved; startSaver further skips
	 * an empty name or a save of that name already running.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Reports that a download was skipped because the file is already cached and present on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * ERROR with an empty FILE extra and no message, used when no detail is available.
	 */
	final void broadcastError() {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastError, this one carries the subject in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String filename, String error) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev763908.app1073451.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The set is created lazily, and adding a URI twice leaves one entry, so each URI counts once.
	 */
	private void addPendingDownload(String fromUri) {
		if(pendingDownloads==null) {
			pendingDownloads=new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Starts AudioCacheLoader for filename and records it as currentLoadFile first, so repeat
	 * requests are dropped until AudioCacheLoaderReceiver clears it.
	 */
	final void loadFile(String filename) {
		if(filename==null || filename.length()<=0) {
			return;
		}
		if(filename.equals(currentLoadFile)) {
			return;
		}
		Intent fileLoader=new Intent(this,
				AudioCacheLoader.class);
		fileLoader.putExtra("com.mivorio.dev763908.app1073451.extra.FILENAME",
				filename);
		currentLoadFile=filename;
		startService(fileLoader);
		// The load just started replaces a deferred load of the same name.
		if(filename.equals(pendingLoadFile)) {
			pendingLoadFile="";
		}
	}

	/**
	 * One builder is created and reused so progress updates rewrite the same notification; it is
	 * ongoing, alerts only once, and shows the download icon.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder==null) {
			notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Registers and saves the active map under its own name, so its contents are stored before
	 * another file replaces it.
	 */
	private void saveCurrent() {
		registerCacheMap(currentFileName, cacheMap);
		saveFile(currentFileName);
	}

	/**
	 * Makes filename's map active. With no registry entry, a fresh empty map is registered and the
	 * loader is started to fill it. Otherwise the registered map gets this service's listeners
	 * and, when unloadCurrent is set and it differs, is merged with the outgoing map through
	 * mergeFrom. currentFileName changes last in both cases.
	 */
	private void selectFile(String filename, boolean unloadCurrent) {
		AudioCacheMap newCache=getCacheMap(filename);
		if(newCache==null) {
			cacheMap=new AudioCacheMap(defaultCacheSize(), mapListener);
			cacheMap.statusListener=cacheListener;
			registerCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			newCache.deleteListener=mapListener;
			newCache.statusListener=cacheListener;
			if(unloadCurrent && cacheMap!=null && newCache!=cacheMap) {
				newCache.mergeFrom(cacheMap);
			}
			cacheMap=newCache;
		}
		currentFileName=filename;
	}

	/**
	 * Every started download raises the count, and all share one notification id, so several
	 * downloads show one foreground notification.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Counterpart of startForegroundNotification; only when the count reaches zero does it save
	 * pending changes and remove the notification.
	 */
	private void stopForegroundNotification() {
		activeDownloads--;
		if(activeDownloads<=0) {
			activeDownloads=0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Skips an empty name, a null map, or a save of that name already in flight. The intent
	 * carries only the file name, so the map is put in the registry under that name first.
	 * ContextCompat starts it as a foreground service on newer API levels.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if(filename==null || filename.length()<=0 || map==null
				|| filename.equals(currentSaveFile)) {
			return;
		}
		Intent saveIntent=new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, map);
		saveIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FILENAME", filename);
		currentSaveFile=filename;
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Example: change at 1000 and confirmed save at 1200 gives false; a further change at 1300
	 * gives true.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime>lastSaveTime;
	}

	/**
	 * These setters all do nothing when no map exists, as after onDestroy; changes made through
	 * them reach cacheListener and mark the map unsaved.
	 */
	public final void setItemFlag(final String key, final boolean flag) {
		if(cacheMap!=null) {
			cacheMap.setCached(key, flag);
		}
	}

	public final void setItemSize(final String key, final int size) {
		if(cacheMap!=null) {
			cacheMap.setSize(key, size);
		}
	}

	public final void setItemSizeAndStatus(final String key, final int size,
			final CacheItem.CacheState status) {
		if(cacheMap!=null) {
			cacheMap.setSizeAndStatus(key, size, status);
		}
	}

	public final void setItemStatus(final String key, final CacheItem.CacheState status) {
		if(cacheMap!=null) {
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Switches the active cache file. The same name does nothing. With no current name, the new
	 * file is selected with merging, so entries gathered before any file was chosen carry over.
	 * Otherwise the current map is saved first and the new one is selected without merging.
	 */
	public final void openFile(String filename) {
		if(filename.length()<=0) {
			return;
		}
		if(cacheMap!=null) {
			if(filename.equals(currentFileName)) {
				return;
			}
			if(currentFileName==null || currentFileName.length() <= 0) {
				selectFile(filename, true);
				return;
			}
			saveCurrent();
		}
		selectFile(filename, false);
	}

	/**
	 * Asks the loader to read filename in MERGE_AND_DELETE mode, unless it is marked not found or
	 * is the active file; AudioCacheLoaderReceiver handles the result.
	 */
	public final void queueMergeAndDelete(String filename) {
		if(filename.length()>0) {
			if(!isNotFound(this, filename) && !filename.equals(currentFileName)) {
				Intent loaderIntent=new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FILENAME", filename);
				loaderIntent.putExtra("com.mivorio.dev763908.app1073451.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}

	/**
	 * These getters return a neutral default when no map exists: false, an empty string, or
	 * CacheItem.empty().
	 */
	public final boolean isItemCached(String fromUri) {
		if(cacheMap!=null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	public final String getItemPath(String fromUri) {
		if(cacheMap!=null) {
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	public final String getItemFilePath(String fromUri) {
		if(cacheMap!=null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	public final boolean hasItem(String fromUri) {
		if(cacheMap!=null) {
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	public final CacheItem getCacheItem(String fromUri) {
		if(cacheMap!=null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	/**
	 * Returns false with no map, an empty URI, no network according to NetworkState, or an item
	 * that is not cached; otherwise it returns true before the delete finishes. An existing file
	 * is deleted by a FileDeleteTask whose callback resets the item or broadcasts an error. A file
	 * already gone is reset at once without a broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if(cacheMap==null || fromUri==null || fromUri.length()<=0 ||
				!NetworkState.isConnected()) {
			return false;
		}
		if(!cacheMap.isCached(fromUri)) {
			return false;
		}
		final String filePath=cacheMap.getPath(fromUri);
		if(null!=filePath&&filePath.length()>0) {
			File f=new File(filePath);
			if(f.exists()) {
				FileDeleteTask fileDeleteTask=new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onComplete(boolean result) {
						if(result) {
							// Mark the item as no longer cached
							cacheMap.setCached(fromUri, false);
							cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
							broadcastDeleted(fromUri, filePath);
						} else {
							broadcastErrorMessage(fromUri, getString(
									R.string.unable_to_delete_file, filePath));
						}
					}
				});
				//noinspection unchecked
				fileDeleteTask.execute(new String[] {filePath});
			} else {
				// The file is already absent, so only the map entry is reset to not cached and
				// READY.
				cacheMap.setCached(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * True only for a non-null URI that is in the pending set.
	 */
	final boolean isPendingDownload(String fromUri) {
		return pendingDownloads!=null && fromUri!=null &&
				pendingDownloads.contains(fromUri);
	}

	/**
	 * Plain download: no overwrite, no autoplay, no PendingIntent.
	 */
	public final boolean downloadFile(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * A URI already pending returns true without touching the counter. Otherwise the foreground
	 * notification starts first, raising activeDownloads, and every exit must balance it. The
	 * cache-hit and failure paths call stopForegroundNotification, and only a started download
	 * leaves the count raised until a reply lowers it.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite,
			boolean autoplay, PendingIntent autoplayPendingIntent) {
		if(isPendingDownload(fromUri)) {
			return true;
		}
		NotificationCompat.Builder notificationBuilder=getNotificationBuilder();
		Notification notification=notificationBuilder
				.setContentText("")
				.build();
		startForegroundNotification(notification);
		if(cacheMap!=null) {
			if(fromUri!=null && fromUri.length()>0) {
				// A cache hit is used only without overwrite and only if the file still exists on
				// disk; a cached entry whose file is gone is downloaded again.
				if(!overwrite && cacheMap.isCached(fromUri)) {
					String toPath=cacheMap.getPath(fromUri);
					File f=new File(toPath);
					if(f.exists()) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromUri, toPath);
						stopForegroundNotification();
						return true;
					}
				}
				// Without a network connection the request falls through to the failure exit and
				// returns false.
				if(NetworkState.isConnected()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					// Makes sure the cache directory exists; mkdirs does nothing if it is already
					// there.
					new File(cacheMap.getDirectory()).mkdirs();
					// The new path is stored in the map before the downloader starts, so TO_PATH
					// in the intent matches the map.
					String toPath=cacheMap.createPath(fromUri);
					cacheMap.setPath(fromUri, toPath);
					Intent downloadIntent=new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);
					downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH", cacheMap.getPath(fromUri));
					downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", autoplay);
					downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUDIO_CACHE_FILENAME", currentFileName);
					downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoplayPendingIntent!=null) {
						downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT",
								autoplayPendingIntent);
					}
					downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes=new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra(
							"com.mivorio.dev763908.app1073451.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableMimeTypes);
					startService(downloadIntent);
					// Recorded after the start, so a repeat request for this URI now returns early
					// at the top.
					addPendingDownload(fromUri);
					return true;
				}
			}
		}
		stopForegroundNotification();
		return false;
	}

	/**
	 * Sends CANCEL only while the item is QUEUED or DOWNLOADING; the counters are updated later,
	 * when the downloader replies CANCELLED.
	 */
	public final void cancelDownload(String fromUri) {
		if(cacheMap==null || fromUri==null || fromUri.length()<=0) {
			return;
		}
		CacheItem.CacheState state=cacheMap.getStatus(fromUri);
		if(state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING) {
			Intent intent=new Intent("com.mivorio.dev763908.app1073451.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev763908.app1073451.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	public final String getCacheDirectory() {
		if(cacheMap!=null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded in an inactive cache file. SAVED
	 * fires any autoplay intent and broadcasts DOWNLOADED. CANCELLED and ERROR only do
	 * bookkeeping. In every case, a URI still pending here is removed and the active count is
	 * lowered.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.mivorio.dev763908.app1073451.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					String toPath=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.PATH");
					boolean autoplay=intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY",
							false);
					if(autoplay) {
						PendingIntent autoplayPendingIntent=intent.getParcelableExtra(
								"com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT");
						if(autoplayPendingIntent!=null) {
							try {
								// A cancelled PendingIntent is ignored; playback simply does not
								// start.
								autoplayPendingIntent.send();
							} catch(PendingIntent.CanceledException e) {
							}
						}
					}
					if(isPendingDownload(fromUri)) {
						if(pendingDownloads!=null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads=null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Same decrement, clamp, save and stopForeground steps as
						// stopForegroundNotification, done inline.
						activeDownloads--;
						if(activeDownloads<=0) {
							activeDownloads=0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if("com.mivorio.dev763908.app1073451.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					if(isPendingDownload(fromUri)) {
						if(pendingDownloads!=null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads=null;
							}
						}

						activeDownloads--;
						if(activeDownloads<=0) {
							activeDownloads=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.mivorio.dev763908.app1073451.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					if(isPendingDownload(fromUri)) {
						if(pendingDownloads!=null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads=null;
							}
						}

						activeDownloads--;
						if(activeDownloads<=0) {
							activeDownloads=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. isCurrentFile is true when the download was started for the
	 * active cache file; events for other files are still applied when their URI is in the active
	 * map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			String filename=intent.getStringExtra(
					"com.mivorio.dev763908.app1073451.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile;
			isCurrentFile=filename!=null && filename.equals(currentFileName);
			// This branch is a separate if, not part of the else-if chain below, but the actions
			// differ, so only one branch runs per broadcast.
			if("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI");
				if(fromUri==null || fromUri.length()<=0) {
					return;
				}
				if(isCurrentFile || cacheMap.contains(fromUri)) {
					String toPath=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Re-adding is harmless because the set keeps one entry per URI.
					addPendingDownload(fromUri);
					Intent downloadingIntent=new Intent();
					downloadingIntent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFile || cacheMap.contains(fromUri)) {
						String toPath=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay=intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY",
								false);
						if(autoplay) {
							PendingIntent autoplayPendingIntent=intent.getParcelableExtra(
									"com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT");
							if(autoplayPendingIntent!=null) {
								try {
									autoplayPendingIntent.send();
								} catch(PendingIntent.CanceledException e) {
								}
							}
						}
						// Decided before the URI is removed from the pending set, since removing
						// it would make isPendingDownload false.
						boolean decrementActiveDownloads=(isCurrentFile || isPendingDownload(fromUri));
						if(pendingDownloads!=null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads=null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if(decrementActiveDownloads) {
							activeDownloads--;
							if(activeDownloads<=0) {
								activeDownloads=0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download that belongs to another cache file, all extras are forwarded
					// to AudioCacheUpdater with SET_DOWNLOADED so that file's map is updated too;
					// its reply arrives at AudioCacheUpdaterReceiver. Nothing is sent if the file
					// name, URI or path is empty.
					if(!isCurrentFile) {
						String toPath=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH");
						if(filename!=null && !filename.isEmpty() &&
								fromUri!=null && !fromUri.isEmpty() &&
								toPath!=null && !toPath.isEmpty()) {
							Intent intent2=new Intent("com.mivorio.dev763908.app1073451.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent!=null) {
								intent2.putExtras(intent.getExtras());
							}
							intent2.putExtra("com.mivorio.dev763908.app1073451.extra.AUDIO_CACHE_FILENAME", filename);
							intent2.putExtra("com.mivorio.dev763908.app1073451.extra.KEY", fromUri);
							intent2.putExtra("com.mivorio.dev763908.app1073451.extra.PATH", toPath);
							ContextCompat.startForegroundService(
									AudioCacheService.this,
									intent2);
						}
					}
				}
			} else if("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI");
				if(fromUri==null || fromUri.length()<=0) {
					return;
				}
				if(!isCurrentFile && !cacheMap.contains(fromUri)) {
					return;
				}

				long progressBytes=intent.getLongExtra("com.mivorio.dev763908.app1073451.extra.PROGRESS_BYTES", 0);
				long totalBytes=intent.getLongExtra("com.mivorio.dev763908.app1073451.extra.TOTAL_BYTES", 0);
				String toPath=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.TO_PATH");
				// Example: "/data/cache/a.mp3" becomes "a.mp3"; a backslash is tried only when
				// there is no slash, and with neither the whole path is kept.
				String shortName="";
				if(toPath!=null) {
					shortName=toPath;
					int ix;
					ix=shortName.lastIndexOf('/');
					if(ix<0) {
						ix=shortName.lastIndexOf('\\');
					}
					if(ix>=0) {
						shortName=shortName.substring(ix+1);
					}
				}
				// Updates the shared notification id with the file name and progress; with no
				// TOTAL_BYTES extra, max is 0 and no bar is shown.
				NotificationCompat.Builder notificationBuilder=getNotificationBuilder();
				Notification notification=notificationBuilder.setContentText(shortName)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI");
				if(fromUri==null || fromUri.length()<=0) {
					return;
				}
				if(!isCurrentFile && !cacheMap.contains(fromUri)) {
					return;
				}

				cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

				// The count is lowered only for downloads this service counted, that is, the
				// active file's or a pending URI's.
				if(isCurrentFile || isPendingDownload(fromUri)) {
					if(pendingDownloads!=null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads=null;
						}
					}

					activeDownloads--;
					if(activeDownloads<=0) {
						activeDownloads=0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if("com.mivorio.dev763908.app1073451.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI");
				if(fromUri==null || fromUri.length()<=0) {
					return;
				}
				if(!isCurrentFile && !cacheMap.contains(fromUri)) {
					return;
				}

				cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
				String message=intent.getStringExtra(
						"com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
				if(message!=null && message.length()>0) {
					Intent errorIntent=new Intent();
					errorIntent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the message text goes in the FILE extra, unlike broadcastErrorMessage,
					// which uses ERROR_MESSAGE.
					errorIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FILE", message);
					localBroadcastManager.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}

				if(isCurrentFile || isPendingDownload(fromUri)) {
					if(pendingDownloads!=null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads=null;
						}
					}

					activeDownloads--;
					if(activeDownloads<=0) {
						activeDownloads=0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies for two kinds of request: a plain load of the current file,
	 * and a merge-and-delete started by queueMergeAndDelete.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.mivorio.dev763908.app1073451.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
				if(filename==null || filename.length()<=0) {
					return;
				}
				// Merge path: the registry map for the loaded file gets this service's listeners
				// and, if it differs, is merged with the active map. It then becomes active and is
				// registered under currentFileName. Its stored file is deleted, its name is marked
				// not found, and its registry entry is dropped. With no registry map, nothing
				// changes and nothing is broadcast.
				if(intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.MERGE_AND_DELETE",
						false)) {
					boolean resultStatus=false;
					if(filename!=null && filename.length()>0) {
						if(!filename.equals(currentFileName)) {
							AudioCacheMap inactiveMap=AudioCacheService.getCacheMap(filename);
							if(inactiveMap!=null) {
								if(inactiveMap!=null) {
									inactiveMap.deleteListener=mapListener;
									inactiveMap.statusListener=cacheListener;
									if(inactiveMap!=cacheMap && cacheMap!=null) {
										inactiveMap.mergeFrom(cacheMap);
									}
									cacheMap=inactiveMap;
									AudioCacheService.registerCacheMap(currentFileName, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File f=getFileStreamPath(filename);
								final String path=f.getAbsolutePath();
								if(f.exists()) {
									FileDeleteTask fileDeleteTask=new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(boolean result) {
											if(!result) {
												broadcastErrorMessage(path, getString(
														R.string.unable_to_delete_file, path));
											}
										}
									});
									//noinspection unchecked
									fileDeleteTask.execute(new String[] {path});
								}
								// From now on queueMergeAndDelete skips this name.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if(filename!=null && filename.length()>0 &&
										cacheMaps!=null) {
									cacheMaps.remove(filename);
								}
								resultStatus=true;
							}
						}
					}
					if(resultStatus) {
						// Stamping the change time makes the merged map count as unsaved, so the
						// next saveIfChanged writes it.
						lastChangeTime=System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					return;
				}
				// A load for a file that is no longer current is dropped. For the current file,
				// selectFile takes the registry entry, with merging enabled.
				if(filename.equals(currentFileName)) {
					selectFile(filename, true);
					if(filename.equals(pendingLoadFile)) {
						pendingLoadFile="";
					}
				} else {
					return;
				}
				// A freshly loaded map is treated as changed, then LOADED is announced and the
				// load slot is freed.
				lastChangeTime=System.currentTimeMillis();
				broadcastLoaded(filename);
				currentLoadFile="";
			} else if("com.mivorio.dev763908.app1073451.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
				// Reported only when it matches the load in flight; stale replies are ignored.
				if(filename!=null && filename.equals(currentLoadFile)) {
					broadcastCancelled(filename);
					currentLoadFile="";
				}
			} else if("com.mivorio.dev763908.app1073451.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
				// A missing file in merge mode is marked so later queueMergeAndDelete calls skip
				// it; no broadcast is sent.
				if(intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					return;
				}
				if(filename!=null && filename.equals(currentLoadFile)) {
					broadcastError();
					currentLoadFile="";
				}
			} else if("com.mivorio.dev763908.app1073451.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
				// Merge errors send no broadcast and do not mark the name, so a later
				// queueMergeAndDelete tries it again.
				if(intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if(filename!=null && filename.equals(currentLoadFile)) {
					broadcastError();
					currentLoadFile="";
				}
			}
		}
	}

	/**
	 * Ignores replies that do not match currentSaveFile. Each outcome clears the save slot and
	 * then starts any deferred load, so a load never overlaps a save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.mivorio.dev763908.app1073451.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
				if(filename!=null && filename.equals(currentSaveFile)) {
					// Stamping the save time makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime=System.currentTimeMillis();
					Intent saveIntent=new Intent();
					saveIntent.setAction("com.mivorio.dev763908.app1073451.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saveIntent);
					currentSaveFile="";
					// The deferred load is started now that no save is running.
					if(pendingLoadFile!=null && pendingLoadFile.length()>0) {
						loadFile(pendingLoadFile);
						pendingLoadFile="";
					}
				}
			} else if("com.mivorio.dev763908.app1073451.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
				if(filename!=null && filename.equals(currentSaveFile)) {
					broadcastCancelled(filename);
					currentSaveFile="";
					if(pendingLoadFile!=null && pendingLoadFile.length()>0) {
						loadFile(pendingLoadFile);
						pendingLoadFile="";
					}
				}
			} else if("com.mivorio.dev763908.app1073451.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename=intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
				if(filename!=null && filename.equals(currentSaveFile)) {
					broadcastError();
					currentSaveFile="";
					if(pendingLoadFile!=null && pendingLoadFile.length()>0) {
						loadFile(pendingLoadFile);
						pendingLoadFile="";
					}
				}
			}
		}
	}
}

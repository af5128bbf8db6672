/*
 * Records a finished download for KEY. It takes the map registered under AUDIO_CACHE_FILENAME, or
 * else reads that file, or else starts an empty map when the file is missing. It then pins the
 * key, marks it DOWNLOADED, stores its path and writes the file back. The outcome goes out as a
 * local broadcast ending in SAVED or ERROR that carries every extra of the request.
 */
package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map of AUDIO_CACHE_FILENAME and saves
 * that file; broadcasts SAVED with the request's extras, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, new Notification.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: a new map with the default cap is used,
                    // and the write below creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Each of the three setters goes through put separately, so a listener on a registered
            // map hears three changes.
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // A null PATH extra throws inside setPath and ends as ERROR; the pin and status
            // already set remain in a registered map but are not written to the file.
            map.setPath(key, intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.PATH"));
            map.write(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev763908.app1073451.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

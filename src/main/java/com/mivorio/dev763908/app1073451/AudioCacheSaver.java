/*
 * On an IntentService worker thread, runs in the foreground with a notification on the audio_cache
 * channel. It writes the cache map registered under FILENAME to the file of that same name and
 * sends a local broadcast ending in SAVED, ERROR, or CANCELLED when no map is registered.
 */
package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the registered cache map of FILENAME to its file and broadcasts SAVED, CANCELLED (no such
 * map) or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A Notification.Builder that takes a channel id needs API 26 or later.
        startForeground(R.id.audio_cache_notification, new Notification.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                // write holds the map's lock, so setters called concurrently wait until the file
                // has been written.
                map.write(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev763908.app1073451.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * On an IntentService worker thread, reads the cache map file named by FILENAME, registers it with
 * AudioCacheService under that name, and reports the outcome as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is not acted on here; it is only
 * copied into the broadcast, with false when absent.
 */
package com.mivorio.dev763908.app1073451;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache map file, hands the map to {@link AudioCacheService#registerCacheMap} and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word becomes the action suffix, so receivers tell the outcomes apart by
        // action.
        Intent broadcast = new Intent("com.mivorio.dev763908.app1073451.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev763908.app1073451.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev763908.app1073451.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

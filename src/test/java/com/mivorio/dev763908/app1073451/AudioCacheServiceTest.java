/*
 * Tests AudioCacheService with the helper services it starts, which are FileDownloader,
 * AudioCacheUpdater, AudioCacheLoader and AudioCacheSaver. Each helper is run by hand from the
 * intent the cache service started. A local server answers every path with 100 bytes of
 * audio/mpeg. A local-broadcast receiver records each AudioCache broadcast as its action suffix
 * plus any status, and await polls that record. The tests cover download with notification and
 * autoplay, a download finished after the open file changed, delete, save and load, and merging an
 * old cache file.
 */
package com.mivorio.dev763908.app1073451;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action and extra name used here.
     */
    static final String P = "com.mivorio.dev763908.app1073451.";
    /**
     * What the receiver saw, in arrival order: "DOWNLOADED" or, with a status extra,
     * "STATUS_CHANGE QUEUED".
     */
    final List<String> received = new ArrayList<>();
    HttpServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 100 matches the 100 zero bytes written, and the download test
            // checks that the file holds 100 bytes.
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An IntentFilter rejects an intent carrying a category the filter lacks, so the default
        // category is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "AudioCache.broadcast." is 10+1+9+1 = 21 characters, so P +
                // "AudioCache.broadcast.DOWNLOADED" is cut down to "DOWNLOADED".
                String action = intent.getAction().substring(P.length() + 21);
                String status = intent.getStringExtra(P + "extra.STATUS");
                received.add(status != null ? action + " " + status : action);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The next service the code started, which must be a cls. */
    Intent next(Class<?> cls) {
        // Takes started intents until one names cls; other services' intents are used up on the
        // way, and null means none was found.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(cls.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    /** Runs the main looper until a broadcast ends with what arrives. */
    void await(String what) throws InterruptedException {
        // Up to 1000 rounds of 10 ms: idling delivers LocalBroadcastManager's posted broadcasts,
        // and the real sleep lets worker threads make progress.
        for (int i = 0; i < 1000 && !received.contains(what); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what + " not in " + received, received.contains(what));
    }

    /**
     * Gives up silently after about ten seconds; the caller asserts on the file itself.
     */
    void awaitGone(File file) throws InterruptedException {
        for (int i = 0; i < 1000 && file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadQueuesNotifiesCachesAndAutoplays() throws Exception {
        // The PendingIntent starts a service with action "autoplay", so its firing shows up as the
        // next started service.
        PendingIntent autoplay = PendingIntent.getService(app, 0, new Intent("autoplay").setPackage(app.getPackageName()), 0);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url("a.mp3")).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        // startCommand runs onStartCommand with the download intent; the download notification
        // then puts the service in the foreground.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, download).create()
                .startCommand(0, 1).get();
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        // The cache service started a FileDownloader, and here it is run by hand.
        Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        await("DOWNLOADED");

        // containsAll checks only that each status was broadcast, not the order.
        assertTrue(received.containsAll(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED")));
        assertTrue(cache.getCacheItem(url("a.mp3")).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url("a.mp3")).state);
        assertEquals(100, new File(cache.getItemPath(url("a.mp3"))).length());
        assertEquals("autoplay", shadowOf(app).getNextStartedService().getAction());
        cache.onStartCommand(download, 0, 2);   // already cached: the notification goes again
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForAFileNoLongerOpenIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService.registerCacheMap("first.dat", new AudioCacheMap(8, null));
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().openFile("first.dat");
        PendingIntent autoplay = PendingIntent.getService(app, 0, new Intent("autoplay").setPackage(app.getPackageName()), 0);
        // Queued while first.dat is open; opening second.dat before the download runs leaves it
        // finishing for a file that is no longer open.
        controller.get().startDownload(url("b.mp3"), false, true, autoplay);
        controller.get().openFile("second.dat");

        Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        Intent update = null;
        // Polls for the updater the cache starts once the download ends, idling and sleeping 10 ms
        // per try.
        for (int i = 0; i < 1000 && update == null; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            update = next(AudioCacheUpdater.class);
        }
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(update);
        await("DOWNLOADED");

        // The item is read back from first.dat itself, while the open second.dat map does not have
        // it.
        CacheItem item = AudioCacheMap.read(app, "first.dat").getItem(url("b.mp3"));
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertFalse(controller.get().hasItem(url("b.mp3")));
        assertEquals("autoplay", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void deleteRemovesTheCachedFileOrForgetsAMissingOne() throws Exception {
        // One entry points at a real file; the other has a path but its file is never made.
        AudioCacheMap map = new AudioCacheMap(8, null);
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setPath(url("a.mp3"), file.getPath());
        map.setCached(url("a.mp3"), true);
        map.setPath(url("gone.mp3"), map.createPath(url("gone.mp3")));
        map.setCached(url("gone.mp3"), true);
        AudioCacheService.registerCacheMap("delete.dat", map);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        cache.openFile("delete.dat");

        // Both deletes go through the same service instance.
        for (String name : new String[] {"a.mp3", "gone.mp3"}) {
            controller.withIntent(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                    .putExtra(P + "extra.FROM_URI", url(name))).startCommand(0, 1);
        }
        await("DELETED");

        assertFalse(file.exists());
        for (String name : new String[] {"a.mp3", "gone.mp3"}) {
            assertFalse(cache.getCacheItem(url(name)).pinned);
            assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url(name)).state);
        }
        // By the time these checks run, only one DELETED broadcast has been seen, yet the missing
        // file's entry was reset all the same.
        assertEquals(1, received.stream().filter("DELETED"::equals).count());
    }

    @Test
    public void savesTheCacheMapAndLoadsItAgain() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().openFile("saved.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        // With no saved file, the loader can only report an error.
        await("ERROR"); // no file yet
        // The 1234 passed here is read back later as item.seek.
        controller.get().setItemSizeAndStatus(url("a.mp3"), 1234, CacheItem.CacheState.PAUSED);
        controller.get().setItemFlag(url("a.mp3"), true);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.dat")).startCommand(0, 1);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
        await("SAVED");
        controller.destroy();
        // saved.dat's registered map is removed, so the second service gets its entry through the
        // loader from the saved file.
        AudioCacheService.registerCacheMap("saved.dat", null);

        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.openFile("saved.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        await("LOADED");

        CacheItem item = cache.getCacheItem(url("a.mp3"));
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(1234, item.seek);
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus(url("old.mp3"), CacheItem.CacheState.DOWNLOADED);
        // The old cache file is written with old.mp3 marked downloaded, while the open map only
        // knows new.mp3.
        old.write(app, "Audio626059_cache.dat");
        AudioCacheMap current = new AudioCacheMap(8, null);
        current.setStatus(url("new.mp3"), CacheItem.CacheState.QUEUED);
        AudioCacheService.registerCacheMap("audio_cache.dat", current);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.openFile("audio_cache.dat");

        // The loader merges the old file into the open map, and the old file is then deleted once
        // the merge is done.
        cache.queueMergeAndDelete("Audio626059_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        await("LOADED");
        awaitGone(app.getFileStreamPath("Audio626059_cache.dat"));

        // Both the merged entry and the current entry are present after the merge.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url("old.mp3")).state);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url("new.mp3")).state);
        assertFalse(app.getFileStreamPath("Audio626059_cache.dat").exists());
        cache.queueMergeAndDelete("Audio626059_cache.dat"); // merged once only
        // No loader is started the second time, because the old file is gone.
        assertNull(shadowOf(app).getNextStartedService());
    }
}

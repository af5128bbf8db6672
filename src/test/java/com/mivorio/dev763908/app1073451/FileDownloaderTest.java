/*
 * Runs FileDownloader against a local HttpServer and checks the broadcasts it sends. Every path is
 * answered with a 3000-byte body, written as 1000 bytes, a flush, then the rest; for /slow.mp3 the
 * handler signals requested and blocks on release between the two writes, so a test can act
 * mid-download. Tests start the service as download does and poll received with await, because the
 * transfer finishes asynchronously and its broadcasts are delivered only when the main looper is
 * idled.
 */
package com.mivorio.dev763908.app1073451;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = "com.mivorio.dev763908.app1073451.";
    final byte[] body = new byte[3000];
    final List<Intent> received = new ArrayList<>();
    /**
     * requested opens once the slow response has sent its first 1000 bytes; release holds back the
     * remaining 2000 until a test or tearDown counts it down.
     */
    final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    HttpServer server;
    Context app;
    File dest;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Port 0 asks the system for a free port, which download reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending .html are typed text/html, which download refuses; /missing.mp3 gets
            // 404; the declared length is always 3000, even on the 404.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    requested.countDown();
                    release.await();
                }
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        dest = new File(app.getFilesDir(), "a.mp3");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler still blocked on slow.mp3 return before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Starts the downloader as AudioCacheService does. */
    ServiceController<FileDownloader> download(String name) {
        ArrayList<String> refused = new ArrayList<>(Arrays.asList("text/html"));
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name)
                .putExtra(P + "extra.TO_PATH", dest.getPath()).putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused);
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the count-th broadcast of an action and returns it. */
    Intent await(String action, int count) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep, about ten seconds; each round idles the main
        // looper to deliver pending broadcasts, then returns the count-th match, not the newest
        // one.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = 0;
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "FileDownloader.broadcast." + action) && ++n == count) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + received);
    }

    @Test
    public void downloadsBroadcastingProgress() throws Exception {
        download("a.mp3");

        assertEquals(dest.getPath(), await("DOWNLOADING", 1).getStringExtra(P + "extra.TO_PATH"));
        // For a body this small the first PROGRESS must already report all 3000 of 3000 bytes.
        Intent progress = await("PROGRESS", 1);
        assertEquals(3000, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3000, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(dest.getPath(), await("DOWNLOADED", 1).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void missingFileAndRefusedTypeAreErrors() throws Exception {
        // A 404 and a refused content type both end in ERROR; the total of 4 broadcasts shows each
        // download sent only DOWNLOADING then ERROR, and nothing was written to dest.
        download("missing.mp3");
        assertEquals(P + "FileDownloader.broadcast.ERROR", await("ERROR", 1).getAction());
        download("page.html");
        await("ERROR", 2);

        assertFalse(dest.exists());
        assertEquals(4, received.size()); // DOWNLOADING and ERROR each, no DOWNLOADED
    }

    @Test
    public void cancelStopsAndDeletesTheDownload() throws Exception {
        ServiceController<FileDownloader> downloader = download("slow.mp3");
        // Waits until the server is between its two writes, so the cancel reaches a download that
        // is still running.
        requested.await();

        // CANCEL arrives as a second start command, id 2, with the same FROM_URI, and the service
        // is then destroyed; one CANCELLED is expected at once and a second after release lets the
        // blocked transfer continue, with no file left behind.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3"))
                .startCommand(0, 2).destroy();
        await("CANCELLED", 1);
        release.countDown();

        await("CANCELLED", 2);
        assertFalse(dest.exists());
    }
}

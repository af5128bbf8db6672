/*
 * Drives Audio626059_PlaylistManager's load, save, expand and cancel jobs by calling
 * onHandleIntent on Manager, a subclass whose resources return the test's track files and types. A
 * local server serves a two-entry m3u and an empty one. run clears broadcasts, handles one intent
 * on a new service, idles the main looper and returns the last broadcast's action suffix. Results
 * are read back through readStatus, the isExpanding, isLoading and isSaving flags,
 * getCurrentPlaylist and AudioService.findPlaylist.
 */
package com.mivorio.dev763908.app1073451;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Audio626059_PlaylistManager driven by the intents page 626059 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev763908.app1073451.";
    /**
     * PM prefixes the page manager's actions and broadcasts; EXTRA prefixes the extras, which are
     * shared by every manager, not tied to this page.
     */
    private static final String PM = P + "Audio626059.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio626059_playlist.json";

    /** The page's PlaylistManager, with the track arrays pointed at this test's server. */
    public static class Manager extends Audio626059_PlaylistManager {
        /**
         * Static so the instance Robolectric builds sees the arrays expand sets; they keep their
         * values across tests in the same JVM.
         */
        static String[] files, types;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // Only the track files and types arrays are replaced; every other id goes to the real
            // resources, so titles and descriptions still come from the page.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio626059_track_files ? files
                        : id == R.array.Audio626059_track_types ? types : base.getStringArray(id);
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it
     * records whether the manager reported expanding while fetching the m3u.
     */
    private volatile boolean expandingSeen;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One EXTINF entry with a relative path, then a blank line, a comment and an absolute URL,
        // so expansion yields two tracks and the relative path resolves against the server's base.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:12,First song\nsongs/one.mp3\n\n# a comment\nhttp://127.0.0.1/two.mp3\n");
        serve("/empty.m3u", "#EXTM3U\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            expandingSeen = Audio626059_PlaylistManager.isExpanding(app);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private Manager manager() {
        return Robolectric.buildService(Manager.class).create().get();
    }

    /** Runs one intent through a new service and returns the last broadcast action's name. */
    private String run(Intent intent) {
        broadcasts.clear();
        manager().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the job sent no broadcast at all, since the last element is read without a
        // check.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return last.getAction().substring((PM + "broadcast.").length());
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(PM + "action.LOAD", null, app, Manager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent save() {
        Intent intent = new Intent(PM + "action.SAVE", null, app, Manager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private Intent expand(String... filesAndTypes) {
        // Arguments alternate file, type; an odd trailing argument is dropped by the integer
        // division.
        Manager.files = new String[filesAndTypes.length / 2];
        Manager.types = new String[filesAndTypes.length / 2];
        for (int i = 0; i < Manager.files.length; i++) {
            Manager.files[i] = filesAndTypes[2 * i];
            Manager.types[i] = filesAndTypes[2 * i + 1];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio626059/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.id = P + "Audio626059";
        // Seeds the current playlist with the name, AUTOMATIC load mode and id before EXPAND runs;
        // the expanded result is later read back from getCurrentPlaylist.
        Audio626059_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(PM + "action.EXPAND", null, app, Manager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio626059_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio626059_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio626059_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio626059_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With SAVE_AFTER_EXPANDING the job sends PLAYLIST_EXPANDED first and ends with
        // PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandsSavesAndLoadsWithinTheMaximumAge() throws Exception {
        // One asset plus a two-entry m3u gives 3 items: 0 is the asset, 1 is First song resolved
        // against base, and 2 is the absolute http URL, which is cacheable.
        assertEquals("PLAYLIST_SAVED", run(expand("tone.wav", "asset", base + "/list.m3u", "m3u")));
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertTrue(expandingSeen);
        Playlist expanded = Audio626059_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("First song", expanded.getItem(1).title);
        assertEquals(base + "/songs/one.mp3", expanded.getItemUri(1));
        assertTrue(expanded.getItem(2).isCacheable());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(PlaylistStatus.SAVED, Audio626059_PlaylistManager.readStatus(app));

        // a page re-saves a day later: the file keeps the expansion time, so it is too old to load
        long expandedAt = expanded.timestamp;
        // The shuffle mode is changed on the expanded playlist and saved, then loaded with a
        // one-day limit; the loaded copy keeps the name, the shuffle mode and the expansion
        // timestamp rather than the save time.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals("PLAYLIST_SAVED", run(save()));
        assertEquals("PLAYLIST_LOADED", run(load(DateUtils.DAY_IN_MILLIS)));
        assertFalse(Audio626059_PlaylistManager.isLoading(app) || Audio626059_PlaylistManager.isSaving(app));
        Playlist loaded = AudioService.findPlaylist(P + "Audio626059");
        assertEquals(expandedAt, loaded.timestamp);
        assertEquals("Audio626059/playlist_1", loaded.name);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("First song", loaded.getItem(1).title);

        // Backdating the timestamp two days and saving makes a one-day load fail as STALE, while a
        // max age of 0 loads anyway.
        loaded.timestamp = expandedAt - 2 * DateUtils.DAY_IN_MILLIS;
        run(save());
        assertEquals("PLAYLIST_NOT_LOADED", run(load(DateUtils.DAY_IN_MILLIS)));
        assertEquals(PlaylistStatus.STALE, Audio626059_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_LOADED", run(load(0)));
    }

    @Test
    public void reportsAMissingOrUnreadableFileAndAnEmptyExpansion() throws Exception {
        // With no file the load reports NOT_FOUND; a truncated JSON file gives ERROR_LOADING, and
        // the loading flag must be cleared after the failure.
        assertEquals("PLAYLIST_NOT_LOADED", run(load(DateUtils.DAY_IN_MILLIS)));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio626059_PlaylistManager.readStatus(app));

        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED", run(load(DateUtils.DAY_IN_MILLIS)));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio626059_PlaylistManager.readStatus(app));
        assertFalse(Audio626059_PlaylistManager.isLoading(app));

        // An m3u with no entries and a 404 both end in ERROR; the first broadcast carries the
        // ERROR_EXPANDING status, and the expanding flag is cleared afterwards.
        assertEquals("ERROR", run(expand(base + "/empty.m3u", "m3u")));
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR", run(expand(base + "/missing.m3u", "m3u")));
        assertFalse(Audio626059_PlaylistManager.isExpanding(app));
    }

    @Test
    public void cancelStopsTheNextJob() {
        Manager manager = manager();
        // CANCEL goes through onStartCommand on the same instance that then handles the load,
        // unlike run, which builds a new service each time; that next job must report
        // CANCELLED_LOADING in both its broadcast and its stored status.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, app, Manager.class), 0, 1);
        broadcasts.clear();
        manager.onHandleIntent(load(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio626059_PlaylistManager.readStatus(app));
    }
}

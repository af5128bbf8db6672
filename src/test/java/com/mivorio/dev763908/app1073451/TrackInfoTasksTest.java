/*
 * Checks the background tasks that look up stream status and read track tags. Each test gets a
 * fresh local StationServer. CacheLookupTask reports through a Downloader.Callback and the tag
 * tasks through a TrackInfoListener; both write into fields that the assertions read only after
 * finish has waited for the task. Tag values come from Robolectric's ShadowMediaMetadataRetriever
 * and are registered per data source before a task runs.
 */
package com.mivorio.dev763908.app1073451;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private StationServer station;
    /**
     * Filled by the callbacks below; JUnit makes a new instance per test, so each test starts with
     * these null or zero.
     */
    private StreamMetadata loaded;
    private String badUri;
    private int code;
    private TrackInfo info;

    @Before
    public void startStation() throws Exception {
        // The 50 and the title come back below as maxListeners and the song title, the comma
        // included.
        station = new StationServer(0, 50, "Night, Song");
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /**
     * Waits up to 20 seconds for the background result, then runs the main looper's pending work
     * so onPostExecute has called back before any assertion.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void lookUp(String uri) throws Exception {
        // Cleared per lookup so a check never sees an earlier call's result; code is not cleared,
        // but it is asserted only right after a failure has set it.
        loaded = null;
        badUri = null;
        finish(new CacheLookupTask(new Downloader.Callback() {
            @Override
            public void onLoaded(StreamMetadata metadata) {
                loaded = metadata;
            }

            @Override
            public void onError(String uri, int error) {
                badUri = uri;
                code = error;
            }
        }).execute(new String[]{uri}));
    }

    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            info = trackInfo;
        }
    };

    @Test
    public void liveStreamStatusCountsConnectedListeners() throws Exception {
        InputStream first = new URL(station.baseUrl() + "/stream").openStream();
        InputStream second = new URL(station.baseUrl() + "/stream").openStream();
        // Reading from each connection means both streams are delivering data when the lookup
        // runs.
        first.read(new byte[4]);
        second.read(new byte[4]);
        lookUp(station.baseUrl() + "/stream");
        assertNull(badUri);
        assertEquals(2, loaded.currentListeners);
        assertEquals(1, loaded.online);
        assertEquals(2, loaded.peakListeners);
        assertEquals(50, loaded.maxListeners);
        // The two open streams count as 2 current listeners but only 1 unique listener.
        assertEquals(1, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Night, Song", loaded.getSongTitle());
        first.close();
        second.close();
    }

    @Test
    public void offlineStation() throws Exception {
        // An offline station is still a successful lookup: no error, online 0 and an empty title.
        station.setOnline(false);
        lookUp(station.baseUrl() + "/");
        assertNull(badUri);
        assertEquals(0, loaded.online);
        assertEquals(0, loaded.currentListeners);
        assertEquals("", loaded.getSongTitle());
    }

    @Test
    public void failuresAnswerEmptyMetadataWithTheirCode() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String site = "http://127.0.0.1:" + web.getAddress().getPort();
        // Cases and expected codes: a plain HTML page and the station's /files path give -1, a
        // string that is no URL gives -3, and the page's address after its server stops gives -2.
        String[] uris = {site, station.baseUrl() + "/files", "no address", site};
        int[] codes = {-1, -1, -3, -2};
        for (int i = 0; i < uris.length; i++) {
            // Stopping here means the URL that answered in case 0 now gets no server.
            if (i == 3) {
                web.stop(0);
            }
            lookUp(uris[i]);
            // Every failure returns the one shared empty instance, hence assertSame.
            assertSame(StreamMetadata.empty(), loaded);
            assertEquals(uris[i], badUri);
            assertEquals(uris[i], codes[i], code);
        }
    }

    @Test
    public void assetMetadataWithAndWithoutTags() throws Exception {
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        finish(new AssetMetadataTask(listener).execute(new AssetFileDescriptor[]{tagged}));
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        // A newly opened descriptor is a different data source, so none of the tags added above
        // apply to it.
        finish(new AssetMetadataTask(listener).execute(new AssetFileDescriptor[]{
            RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav")}));
        assertNull(info.artist);
        assertNull(info.year);
    }

    @Test
    public void fileMetadataWithTagsWithoutAndUnreadable() throws Exception {
        String song = station.baseUrl() + "/files/song.mp3";
        // For a URL the tags are keyed by the string; album is never added, so it reads null.
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_YEAR, "2001");
        finish(new FileMetadataTask(listener).execute(new String[]{song}));
        assertEquals("Artist", info.artist);
        assertNull(info.album);
        assertEquals("2001", info.year);
        String missing = station.baseUrl() + "/files/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        finish(new FileMetadataTask(listener).execute(new String[]{missing}));
        // info was set by the first task, so this null shows that the failed read calls the
        // listener with null.
        assertNull(info);
    }
}

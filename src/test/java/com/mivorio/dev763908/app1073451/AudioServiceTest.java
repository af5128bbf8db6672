/*
 * Drives AudioService under Robolectric the way a page does. setUp gives three files a ten-second
 * MediaInfo, records every local broadcast the service sends, and takes the service instance from
 * the binder returned for a START intent. Each test sets a three-track playlist and issues actions
 * through send, which calls onStartCommand and then drains the main looper so posted work and
 * broadcasts arrive. Assertions then check the service's getters and the newest or counted
 * broadcasts. End-of-track behaviour is reached by advancing the main looper's clock with idleFor.
 */
package com.mivorio.dev763908.app1073451;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * P is the package prefix shared by every action, extra and broadcast name here; PAGE is the
     * page's full class name, used both as the playlist id and as the class the notification must
     * open.
     */
    private static final String P = "com.mivorio.dev763908.app1073451.";
    private static final String PAGE = P + "Audio626059";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every intent matched by the filter in setUp, in arrival order; it is never cleared, so
     * count totals everything sent since setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private String[] files;
    private AudioService service;

    @Before
    public void setUp() {
        // Paths become absolute under the files dir, and each gets a MediaInfo of 10000 ms
        // duration and 0 ms preparation delay, which is why getDuration is 10000 and idling 11
        // seconds always passes the end of a track.
        files = new String[] {"a.mp3", "b.mp3", "c.mp3"};
        for (int i = 0; i < files.length; i++) {
            files[i] = context.getFilesDir() + "/" + files[i];
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; CATEGORY_DEFAULT is listed because a filter
        // matches an intent only if it contains every category the intent carries.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // a page binds with START and reads the service from the binder
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // The binder from onBind is cast to ServiceBinder and its serviceRef dereferenced, so
        // tests act on the same instance a bound page would see; the START intent carries
        // PLAYER_TYPE 0.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class, start).create().get()
            .onBind(start)).serviceRef.get();
    }

    private Playlist playlist(String... types) {
        // Builds the page's playlist_1 with titles A, B, C, empty descriptions and one type per
        // file; types must have three entries to line up with files and titles.
        return new Playlist.PlaylistExpander(PAGE, "Audio626059/playlist_1")
            .expand(files, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, types).build();
    }

    private void send(String action, int index) {
        // Actions that take no track pass index -1; the looper is idled after the start command so
        // state changes and broadcasts are visible to the next assertion.
        service.onStartCommand(new Intent(action, null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Scans backwards so the newest broadcast of that action wins; returns null if none was
        // sent, so a missing broadcast surfaces as a NullPointerException at the caller.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += intent.getAction().equals(P + "broadcast." + action) ? 1 : 0;
        }
        return n;
    }

    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playPauseResumeSeekStopAndTheBroadcastsAPageReads() {
        // Play at index 1 must start B and announce it three ways: state Playing, now-playing text
        // B and track index 1, plus a foreground notification whose content intent targets the
        // page class.
        service.setPlaylist(playlist("file", "file", "file"));
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("B", service.getCurrentItem().title);
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals("B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(10000, service.getDuration());
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(PAGE, shadowOf(open).getSavedIntent().getComponent().getClassName());

        // POSITION_CHANGED with the 4000 ms target only arrives once the looper runs, hence the
        // explicit idle before reading it.
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(4000, service.getPosition());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play for the already loaded index while paused must resume: position stays 4000 and
        // TRACK_CHANGED is still counted once.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("resumed, not restarted", 4000, service.getPosition());
        assertEquals(1, count("TRACK_CHANGED"));

        // Stop empties the track: the current item becomes AudioItem.empty(), the now-playing text
        // falls back to R.string.no_track and foreground mode ends.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(AudioItem.empty(), service.getCurrentItem());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndEndOfTrackFollowRepeatAndShuffle() {
        service.setPlaylist(playlist("file", "file", "file"));
        send(service.getPlayAction(), 1);
        // With repeat off, Next from 1 goes to 2 and Next on the last index stays at 2; idling
        // past the 10 s duration then stops playback.
        send(service.getNextAction(), -1);
        assertEquals(2, current());
        send(service.getNextAction(), -1);
        assertEquals(2, current());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue("repeat off stops after the last track", service.isStopped());

        // With ALL_TRACKS the index wraps both ways: Next from 2 gives 0, Previous from 0 gives 2,
        // and the end of track 2 plays track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals(0, current());
        send(service.getPreviousAction(), -1);
        assertEquals(2, current());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("the end of a track plays the next", 0, current());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The TRACK_CHANGED count is taken before the 11 s idle, so equality afterwards proves
        // that looping a track under ONE_TRACK sends no new TRACK_CHANGED.
        int tracks = count("TRACK_CHANGED");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("repeat one loops the track", 0, current());
        assertTrue(service.isPlaying());
        assertEquals(tracks, count("TRACK_CHANGED"));
        send(service.getNextAction(), -1);
        assertEquals("Next still moves on", 1, current());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // shuffleMode is set directly and shuffle() called; two Next steps must reach three
        // distinct indices, and Previous must return to the second one visited, so Previous
        // follows the shuffled order rather than index minus one.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.getPlaylist().shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(current());
        send(service.getNextAction(), -1);
        seen.add(current());
        int second = current();
        send(service.getNextAction(), -1);
        seen.add(current());
        assertEquals("shuffle plays every track once", 3, seen.size());
        send(service.getPreviousAction(), -1);
        assertEquals(second, current());
    }

    @Test
    public void aSourceThatFailsSendsError() {
        // An exception registered for the data source makes preparing A fail; Play must then
        // broadcast ERROR with the track title in the message and leave the service stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[0]), new IOException("unreachable"));
        service.setPlaylist(playlist("file", "file", "file"));
        send(service.getPlayAction(), 0);
        assertEquals("Unable to play A", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // This source fails 2000 ms into playback, so the 3 s idle below passes the failure and
        // the service must report B and stop.
        broken.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1]), broken);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Unable to play B", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playWhenReadyWithNoPageBoundLoadsThePlaylistThenPlays() throws Exception {
        // The playlist is saved under the file name the load intent reads, so the manager started
        // later finds it on disk.
        Playlist saved = playlist("file", "file", "file");
        new Playlist.PlaylistLoader(saved).save(context, "Audio626059_playlist.json");
        AudioService.onPlaylistExpanded(saved); // not loaded yet
        // as the page builds it (Audio626059, CONTEXT_MENU_PLAY_WHEN_READY) for the audio cache to send
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYER_TYPE", 0)
            .putExtra(P + "extra.PLAYLIST_ID", PAGE)
            .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio626059_PlaylistManager.getActionPrefix())
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(),
                Audio626059_PlaylistManager.createLoadIntent(context, "Audio626059_playlist.json"), 0));
        // Sending through a PendingIntent makes Robolectric record the PLAY intent as a started
        // service, which a fresh service with no page bound then handles; it carries track index
        // 2, the playlist id, the manager's action prefix and a PendingIntent that starts a load.
        PendingIntent.getService(context, IdGenerator.next(), play, 0).send();
        AudioService alone = Robolectric.buildService(AudioService.class).create().get();
        alone.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // Without the playlist this service stays stopped; the next started service is the load
        // intent, and once the manager handles it and the looper runs, the same service plays C
        // from the page's playlist.
        assertTrue(alone.isStopped());

        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(Audio626059_PlaylistManager.class).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alone.isPlaying());
        assertEquals("C", alone.getCurrentItem().title);
        assertEquals(PAGE, alone.getPlaylist().id);

        AudioService later = Robolectric.buildService(AudioService.class).create().get();
        // A third service given the same intent with index 0 plays A at once and starts no further
        // service, because the playlist is already loaded.
        later.onStartCommand(play.putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a loaded playlist plays at once", "A", later.getCurrentItem().title);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void anAssetPlays() throws IOException {
        // The asset's descriptor is registered with a 1000 ms MediaInfo, and files[0] is replaced
        // by the asset name before the playlist is built, so item 0 is typed asset and must play
        // without streaming.
        try (android.content.res.AssetFileDescriptor fd = context.getAssets().openFd("tone.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        files[0] = "tone.wav";
        service.setPlaylist(playlist("asset", "file", "file"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() {
        String cachedFile = files[1];
        // Track 1 becomes a URL on local port 1; the cache map links that URL to the real file
        // from setUp and marks it cached, so isStreaming must be false.
        files[1] = "http://127.0.0.1:1/b.mp3";
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath(files[1], cachedFile);
        cache.setCached(files[1], true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        service.setPlaylist(playlist("file", "file", "file"));
        send(service.getPlayAction(), 1);
        // registerCacheMap is static, so the map is unregistered straight after Play, before any
        // assertion can fail and leave it registered for other tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }
}

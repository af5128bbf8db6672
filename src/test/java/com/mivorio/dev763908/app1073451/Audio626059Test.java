/*
 * Drives page Audio626059 end to end under Robolectric. Each test opens it from the launcher, then
 * idles the main looper and dispatches every started-service intent by hand, because the shadow
 * application only records started services. Those intents go to the AudioService bound in setUp
 * or to a fresh PlaylistManager. A local HTTP server answers the page's playlist and 7.html
 * requests through the default proxy selector and counts playlist fetches. The tests check the
 * list, the playback controls, shuffle and repeat kept across reopening, track info dialogs,
 * sound-setting prompts and sharing.
 */
package com.mivorio.dev763908.app1073451;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Page 626059 opened from the launcher; the station its track arrays name is this test's server. */
@RunWith(RobolectricTestRunner.class)
public class Audio626059Test {

    /**
     * Package prefix that action names and extras are built on, as in bind's intent action P +
     * action.
     */
    private static final String P = "com.mivorio.dev763908.app1073451.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * ProxySelector.setDefault is JVM-wide, so the previous selector is kept here and put back in
     * tearDown; otherwise later tests would be routed to a stopped server.
     */
    private final ProxySelector systemProxy = ProxySelector.getDefault();
    private HttpServer station;
    /**
     * Counts .m3u requests only, so the refresh test can tell a network load from a load of the
     * saved list.
     */
    private int playlistRequests;
    /**
     * The single AudioService the page binds to; run() hands it the page's start intents, so state
     * read from it in asserts is the page's playback state.
     */
    private AudioService audio;
    private Audio626059 page;
    private ActivityController<Audio626059> controller;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the proxy selector below sends requests there.
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path ending .m3u gets a one-entry playlist, one ending 7.html gets a SHOUTcast
            // line, and anything else gets an empty body. The numbers 3,1,7,50,2,128 come back in
            // the info test as 3 listeners, online, peak 7, maximum 50, 2 unique and 128 kbps.
            byte[] body = path.endsWith(".m3u") ? "#EXTINF:0,Remote one\nfiles/one.mp3\n".getBytes()
                : path.endsWith("7.html") ? "<html><body>3,1,7,50,2,128,Night song</body></html>".getBytes() : new byte[0];
            playlistRequests += path.endsWith(".m3u") ? 1 : 0;
            // A length of -1 tells HttpServer there is no body, so an unknown path is a bare 404.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        // The arrays name the station by its address on this machine: the test's server answers for it.
        ProxySelector.setDefault(ProxySelector.of(station.getAddress()));
        // Every media source reports 60000 ms with no preparation delay; this is why the total
        // time reads 1:00 and the seek bar's max is 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Bound before any page opens, so the page's bindService with the same intent receives
        // these services' binders.
        audio = bind(AudioService.class, "audio.action.START");
        bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(systemProxy);
        station.stop(0);
    }

    private <T extends Service> T bind(Class<T> type, String action) {
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(P + action, null, app, type);
        // Ties the intent to the service's own onBind result, so the page's connection gets a
        // ServiceBinder for this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Opens the page from the launcher as a user does; with run, the services it starts answer. */
    private Audio626059 open(boolean run) {
        // The launcher's list item 1 must be this page; clicking it records the start intent, and
        // the page is built from that intent as Android would build it.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        assertEquals("Audio 626059", launcher.getListAdapter().getItem(1));
        shadowOf(launcher.getListView()).performItemClick(1);
        controller = Robolectric.buildActivity(Audio626059.class, shadowOf(launcher).getNextStartedActivity()).setup();
        page = controller.get();
        // open(false) leaves the started services pending, so a test can see the page before the
        // playlist answers.
        if (run) {
            run();
        }
        return page;
    }

    /** Runs the services the page starts, as Android would, and the main thread's work. */
    private void run() {
        // Idling first lets work posted during creation run, including the startService calls the
        // loop then reads.
        shadowOf(Looper.getMainLooper()).idle();
        // After each dispatch the looper idles, so replies are handled; any service those replies
        // start is picked up by the next pass, and the loop ends once none is left. Intents for
        // other services are taken and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String service = i.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(i, 0, 0);
            } else if (service.equals(Audio626059_PlaylistManager.class.getName())) {
                // A new PlaylistManager per intent, with onHandleIntent run on the test thread, so
                // the playlist is ready when run() returns.
                Robolectric.buildService(Audio626059_PlaylistManager.class, i).create().get().onHandleIntent(i);
            }
        }
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls for up to five wall-clock seconds, advancing the looper 10 ms at a time, so work
        // that finishes on other threads can post its result.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Fails the test if the condition did not hold by the deadline.
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView list = page.findViewById(R.id.recycler);
        // RecyclerView creates child views only on measure and layout; an exact 480 by 2000 frame
        // fits all four rows, so getChildAt indexes match list positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // A negative position returns the list itself, which titles() uses.
        return position < 0 ? list : list.getChildAt(position);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) row(-1);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the entry of its context menu that has this title. */
    private void contextMenu(int position, String title) {
        // A fresh menu is filled by createContextMenu as a long press would fill it, then each
        // entry whose title matches is sent to the page.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // Every entry with the title is selected, so titles are expected to be unique in
                // the menu.
                page.onContextItemSelected(item);
            }
        }
    }

    private String text(int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        // Clicks can start services, so run() is called to let them answer before the test
        // asserts.
        run();
    }

    @Test
    public void opensFromTheLauncherListsTheTracksAndGoesUp() {
        open(false);
        assertEquals("Audio 626059", page.getTitle());
        click(R.id.next);   // before the PlaylistManager answers there is no playlist
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // Now the playlist answers: three entries from the page's arrays and "Remote one" from the
        // server's .m3u.
        run();
        assertEquals(Arrays.asList("Tone", "Song", "Live station", "Remote one"), titles());
        // Nothing has played yet, so there is no track to scroll to.
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }

    @Test
    public void refreshExpandsAndSavesThenTheSavedListLoadsWithinADay() {
        open(true);
        // Opening with run fetched the .m3u once.
        assertEquals(1, playlistRequests);
        shadowOf(page).clickMenuItem(R.id.refresh);
        run();
        // Refresh fetched the .m3u again and ended with the playlist saved.
        assertEquals(2, playlistRequests);
        assertEquals(PlaylistStatus.SAVED, Audio626059_PlaylistManager.readStatus(page));
        open(true);
        // The reopened page made no further fetch, yet lists the same four tracks, so they came
        // from the saved list.
        assertEquals(2, playlistRequests);
        assertEquals(Arrays.asList("Tone", "Song", "Live station", "Remote one"), titles());
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() {
        open(true);
        row(0).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        // The 60000 ms from the media info provider is 60 s, which is 0 hours and 1 minute, and
        // TimeFormatter.format gives "1:00".
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time must move the bar by at least 1000 ms of progress.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
        // fromUser true makes this a user drag, so the page seeks; 30000 ms is read back as 30 s
        // and shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, audio.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int blink = page.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused, the current time blinks: two samples 500 ms apart must differ in
        // visibility.
        assertTrue(blink != page.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Song", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone", audio.getCurrentItem().title);
        shadowOf(page).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // Stopping resets the shown position to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAcrossARestart() {
        open(true);
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
        // The menu set repeat to single; a click on the indicator moves it to repeat all.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        open(true);
        click(R.id.indicator_shuffle);
        // Shuffle was left on, so a click now turns it off, which shows the setting outlived the
        // restart.
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // Repeat was left at all, and a click moves it to off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        open(true);
        click(R.id.indicator_shuffle);
        // The third page read shuffle off and turns it back on.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    /** Picks "Track info" for a row and waits for the info dialog to show this title. */
    private View info(int position, String title) {
        contextMenu(position, "Track info");
        // Waits until the dialog's title shows this track, because the title is only filled once
        // the lookup answers.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
            && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        page.removeDialog(2);   // Robolectric's showDialog prepares a dialog only when it creates it
        return info;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTrackInfoForAStreamAnAssetAndAFileOrSaysItCannot() {
        open(true);
        // The path string for row 1; the retriever shadow is given an artist for it, so reading
        // that file finds "The Band".
        String song = app.getResources().getStringArray(R.array.Audio626059_track_files)[1];
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // The stream's title gains the song from 7.html after a blank line, and the SHOUTcast text
        // lists the server's numbers.
        assertEquals("Station is online\n3 listeners (2 unique)\nPeak: 7 listeners\nMaximum: 50 listeners\nBitrate: 128 kbps",
            text(info(2, "Live station\n\nNight song"), R.id.shoutcast_text));
        assertEquals("A short tone", text(info(0, "Tone"), R.id.description_text));
        assertEquals("The Band", text(info(1, "Song"), R.id.artist_text));

        page.showDialog(3);   // the wait dialog with no track to look up
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetsTrackInfoLookedUpDuringARotationShowsWhileTheListReloads() {
        open(true);
        // The lookup for row 0 is started, and then the page is recreated before it answers.
        contextMenu(0, "Track info");
        page = controller.recreate().get();
        page.showDialog(3);   // Android restores the wait dialog; Robolectric's recreate keeps no managed dialog
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
            && "Tone".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterTheirPromptsAndRefusals() {
        open(true);
        AppOpsManager appOps = page.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is refused, so setting a sound must first prompt for it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as ringtone");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow changing system settings to set the sound.", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the prompt opens the system's write-settings screen for a result.
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // On return, with WRITE_SETTINGS now allowed, the page asks for external storage
        // permission next.
        shadowOf(page).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // With storage refused, no ringtone service is started.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, "Set as alarm sound");
        // External storage is not mounted at this point, so the page refuses before anything else.
        assertEquals("No external storage to save the Alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(2, "Set as alarm sound");
        // With storage mounted, row 2 is still refused because it is a stream.
        assertEquals("A live stream can't be set as the Alarm sound", ShadowToast.getTextOfLatestToast());
        contextMenu(0, "Set as notification sound");
        Intent set = shadowOf(app).getNextStartedService();
        // The started SetRingtoneService is run by hand; afterwards a default notification sound
        // is set.
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesWhatPlaysOrTheChosenTrack() {
        open(true);
        shadowOf(page).clickMenuItem(R.id.share);
        // With nothing playing, the share text falls back to a generic line.
        assertEquals("Listening to Mivorio Audio", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        String song = app.getResources().getStringArray(R.array.Audio626059_track_files)[1];
        contextMenu(1, "Share");
        // Sharing from a row gives the track's title followed by its file.
        assertEquals("Listening to Song " + song, shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        run();
        shadowOf(page).clickMenuItem(R.id.share);
        // Once row 1 plays, menu share uses the service's now-playing text with the file.
        assertEquals("Listening to " + audio.getNowPlayingText() + " " + song,
            shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}

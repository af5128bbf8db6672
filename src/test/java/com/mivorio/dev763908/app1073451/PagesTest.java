/*
 * Runs once for each AudioNNN page in the launcher's list, opening it by clicking its row in
 * Activity000. Each run checks the title and the control bar colour, reads the first three track
 * rows, clicks the second to play it and chooses Track info on the third. AudioService and
 * AudioCacheService are created and bound by hand. run delivers every service the page starts, so
 * playlist loads and playback happen synchronously between steps. A local HttpServer answers the
 * station's requests through the default ProxySelector.
 */
package com.mivorio.dev763908.app1073451;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every page the launcher lists opens from it with its title, controls on the toolbar colour and track list, plays a track and shows track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PagesTest {

    /**
     * Parses arrays.xml as text, because Robolectric is not running yet: it takes the part after
     * the first activity_000_classes up to the next closing string-array and collects each AudioN
     * item. The list index becomes the launcher position, and the name serves as the test label.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> pages() throws IOException {
        // the launcher's list, R.array.activity_000_classes, read before Robolectric starts
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        List<Object[]> pages = new ArrayList<>();
        Matcher page = Pattern.compile("<item>(Audio\\d+)</item>").matcher(arrays.split("activity_000_classes")[1].split("</string-array>")[0]);
        while (page.find()) {
            pages.add(new Object[] {pages.size(), page.group(1)});
        }
        return pages;
    }

    private static final String P = "com.mivorio.dev763908.app1073451.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction so tearDown can restore the JVM-wide default after the test
     * redirects it to the local server.
     */
    private final ProxySelector systemProxy = ProxySelector.getDefault();
    private final int position;
    private final String name;
    private HttpServer station;
    private AudioService audio;
    private Activity page;

    public PagesTest(int position, String name) {
        this.position = position;
        this.name = name;
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(systemProxy);
        station.stop(0);
    }

    /**
     * Registers the service's own binder with ShadowApplication for intents with this action, so a
     * page's bindService receives this exact instance.
     */
    private <T extends Service> T bind(Class<T> type, String action) {
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(P + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Runs the services the page starts, as Android would, and the main thread's work. */
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains started services one at a time and idles after each, since handling one intent
        // can start another, such as a PLAY that starts a playlist load. AudioService intents go
        // to the bound audio instance; a PlaylistManager subclass gets a new service whose
        // onHandleIntent is looked up on the concrete class, made accessible and invoked. Any
        // other service is taken off the queue unhandled.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> type = Class.forName(i.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(i, 0, 0);
            } else if (type.getName().endsWith("_PlaylistManager")) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type.asSubclass(Service.class), i).create().get(), i);
            }
        }
    }

    private RecyclerView list() {
        RecyclerView list = page.findViewById(R.id.recycler);
        // An explicit measure and layout at 480 by 2000 makes the RecyclerView create its rows;
        // without them getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void opensFromTheLauncherListsItsTracksPlaysAndShowsTrackInfo() throws Exception {
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Files ending .m3u return a one-entry playlist, paths ending 7.html return a status
            // line, and everything else gets 404 with length -1, meaning no body.
            byte[] body = path.endsWith(".m3u") ? "#EXTINF:0,Remote one\nfiles/one.mp3\n".getBytes()
                : path.endsWith("7.html") ? "<html><body>3,1,7,50,2,128,Night song</body></html>".getBytes() : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        // The track arrays name the station by its address on this machine: the test's server answers for it.
        ProxySelector.setDefault(ProxySelector.of(station.getAddress()));
        // Every media source prepares with a 60 s duration, whatever its URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = bind(AudioService.class, "audio.action.START");
        bind(AudioCacheService.class, "AudioCache.action.START");

        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The launcher label is "Audio " plus the digits, e.g. Audio626059 gives "Audio 626059".
        String title = "Audio " + name.substring("Audio".length());
        assertEquals(title, launcher.getListAdapter().getItem(position));
        shadowOf(launcher.getListView()).performItemClick(position);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        page = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class), open).setup().get();
        run();
        assertEquals(title, page.getTitle());
        // The music_controls background must be a ColorDrawable in the theme's colorPrimary;
        // another drawable type would make the cast fail.
        assertEquals(ThemeUtils.resolveColor(page, R.attr.colorPrimary), ((ColorDrawable) page.findViewById(R.id.music_controls).getBackground()).getColor());

        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList("Tone", "Song", "Live station"), titles);

        list.getChildAt(1).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Song", audio.getCurrentItem().title);

        // A context menu is built for the third row, and the item titled Track info is passed to
        // the page as if the user chose it.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        list.getChildAt(2).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals("Track info")) {
                page.onContextItemSelected(item);
            }
        }
        // Advances the looper in 10 ms steps for up to 5 s of real time until the dialog shows
        // shoutcast_text, because the station status is fetched over the network from the local
        // server.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) == null; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertTrue(status.getText().toString().startsWith("Station is online\n3 listeners (2 unique)"));
    }
}

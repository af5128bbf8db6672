/*
 * Runs SetRingtoneService under Robolectric and checks the outcome it broadcasts. Each case builds
 * an audio item, runs the service's intent handler directly and reads the broadcast it answers
 * with. It then reads the default sound of the requested type back through the media store. A
 * local HTTP server supplies a remote file, while requests for unserved paths and for a stream
 * type must end in ERROR with the ringtone left unset.
 */
package com.mivorio.dev763908.app1073451;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; received actions are stored with it
     * stripped.
     */
    private static final String S = "com.mivorio.dev763908.app1073451.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        // Both outcome actions are registered, so every answer, success or failure, lands in
        // results.
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(S.length()));
            }
        }, filter);
    }

    /** Starts the service as the page's setAsSound does and returns the broadcast it answers with. */
    private String setAsSound(String uri, String type, int ringtoneType) {
        // Goes through PlaylistExpander with "Tone" as title and the given type string, so the
        // item is built the way a page's playlist builds it.
        AudioItem item = new Playlist.PlaylistExpander("P.Audio626059", "Audio626059/playlist_1")
            .expand(new String[] {uri}, new String[] {"Tone"}, new String[] {""}, new String[] {type}).build().getItem(0);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", (String) null);
        intent.putExtra(S + "RINGTONE_TYPE", ringtoneType);
        // Calls onHandleIntent on the test thread after create(), so the work is finished when it
        // returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so the pending work is run before
        // results is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws, failing the test, if no broadcast came; removing the entry leaves results empty
        // for the next call.
        return results.remove(0);
    }

    /** The bytes of the default sound of a type, read back through the media store. */
    private byte[] sound(int type) throws Exception {
        // Reads through the actual default URI stored for the type, so the bytes are whatever the
        // service installed.
        try (InputStream in = context.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(context, type))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anAssetBecomesTheDefaultNotificationSound() throws Exception {
        assertEquals("RINGTONE_SET", setAsSound("tone.wav", "asset", RingtoneManager.TYPE_NOTIFICATION));
        try (InputStream asset = context.getAssets().open("tone.wav")) {
            assertArrayEquals(asset.readAllBytes(), sound(RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    @Test
    public void remoteFilesAreCopiedAndLiveStreamsRefused() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /alarm.mp3 has a context, served with its length given as 3; the server answers
        // other paths with 404.
        server.createContext("/alarm.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("RINGTONE_SET", setAsSound(base + "/alarm.mp3", "file", RingtoneManager.TYPE_ALARM));
            assertArrayEquals(new byte[] {1, 2, 3}, sound(RingtoneManager.TYPE_ALARM));
            assertEquals("ERROR", setAsSound(base + "/missing.mp3", "file", RingtoneManager.TYPE_RINGTONE));
            assertEquals("ERROR", setAsSound(base + "/live", "stream", RingtoneManager.TYPE_RINGTONE));
            // Neither failed request set a ringtone, so the ringtone default stays unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}

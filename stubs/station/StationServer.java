// Stand-in for an Internet radio station (a SHOUTcast v1 server), the outside server that live-stream items
// point at: /stream is an endless MP3 stream (silent 128 kbit/s frames sent in real time), /7.html (also
// /stream/7.html) its status computed from its real state, plus /files/song.mp3 and /playlist.m3u.
// Start: java stubs/station/StationServer.java [port]   (port 8000 by default; 0 = a free port)
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {

    private static final int BITRATE = 128;
    private static final byte[] FRAME = new byte[417]; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz, silent

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int maxListeners;
    private final String songTitle;
    private final Map<String, Integer> listeners = new HashMap<>(); // address -> connections
    private int current;
    private int peak;
    private volatile boolean online = true;

    public StationServer(int port, int maxListeners, String songTitle) throws IOException {
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Whether a source feeds the station (SHOUTcast status 1) or not (0, listeners are turned away). */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized String status() {
        return "<html><body>" + current + "," + (online ? 1 : 0) + "," + peak + "," + maxListeners + ","
            + listeners.size() + "," + (online ? BITRATE : 0) + "," + (online ? songTitle : "") + "</body></html>";
    }

    private synchronized boolean join(String address) {
        if (!online || current >= maxListeners) {
            return false;
        }
        current++;
        peak = Math.max(peak, current);
        listeners.merge(address, 1, Integer::sum);
        return true;
    }

    private synchronized void leave(String address) {
        current--;
        listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html") || path.equals("/stream/7.html")) {
            send(exchange, 200, "text/html", status().getBytes("UTF-8"));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/files/song.mp3")) {
            byte[] song = new byte[FRAME.length * 100];
            for (int i = 0; i < 100; i++) {
                System.arraycopy(FRAME, 0, song, i * FRAME.length, FRAME.length);
            }
            send(exchange, 200, "audio/mpeg", song);
        } else if (path.equals("/playlist.m3u")) {
            String m3u = "#EXTM3U\n#EXTINF:-1,Song\n" + baseUrl() + "/files/song.mp3\n";
            send(exchange, 200, "audio/x-mpegurl", m3u.getBytes("UTF-8"));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!join(address)) {
            send(exchange, 503, "text/plain", "No stream".getBytes("UTF-8"));
            return;
        }
        // Only icy-br is sent, on an HTTP 200 line, where a SHOUTcast v1 server answers "ICY 200
        // OK" with more icy- headers.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (online) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(26); // 1152 samples at 44.1 kHz
            }
        } catch (IOException | InterruptedException e) {
            // the listener left or the station stops
        } finally {
            leave(address);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000, 100, "Mivorio Radio - Silence");
        System.out.println("Station at " + station.baseUrl() + "/stream (status " + station.baseUrl() + "/7.html)");
    }
}

/*
 * Stand-in for a Shoutcast stream server, for runs here: the app's live stream is the
 * live_stream_url setting (http://localhost:8732/live/), and the track info dialog reads the
 * stream's status from "7.html" next to it. This server answers:
 *   GET /live/        the stream: silent MP3 frames (audio/mpeg), sent at the stream's pace until
 *                     the listener disconnects. Each open connection is a listener while it lasts;
 *                     past the server's slots a listener is refused (503).
 *   GET /live/7.html  the status line CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE, built from
 *                     the server's own state: listeners connected now, stream up, the peak of
 *                     connected listeners since start, the slots, the distinct listener addresses
 *                     seen, the bitrate of the frames sent, and the title streamed.
 */
package com.mivorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class StreamServer {

    public static final int DEFAULT_PORT = 8732;
    public static final int DEFAULT_SLOTS = 100;
    // The title has a comma, as song titles may.
    public static final String DEFAULT_TITLE = "Test Station - Morning Tone, Part 1";

    // MPEG-1 Layer III at 128 kbit/s, 44.1 kHz, mono: a frame holds 1152 samples.
    static final int BITRATE_KBPS = 128;
    private static final int SAMPLE_RATE = 44100;
    private static final int FRAME_BYTES = 144 * BITRATE_KBPS * 1000 / SAMPLE_RATE;
    private static final long FRAME_MILLIS = 1152 * 1000L / SAMPLE_RATE;

    private static HttpServer server;

    /** Usage: StreamServer [port [slots [title]]] (default 8732, 100). Runs until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int slots = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_SLOTS;
        String title = args.length > 2 ? args[2] : DEFAULT_TITLE;
        System.out.println("Stream server on http://localhost:" + start(port, slots, title) + "/live/");
    }

    public static int start(int port) throws IOException {
        return start(port, DEFAULT_SLOTS, DEFAULT_TITLE);
    }

    /**
     * Starts the server once per JVM (later calls do nothing) and returns the port it listens on.
     * Port 0 picks a free port. A server started again after stop() begins with no listeners seen.
     */
    public static synchronized int start(int port, int slots, String title) throws IOException {
        if (server == null) {
            server = StandInServer.start(port, new Handler(slots, title));
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * One frame of silence: its header (0xFFFB: MPEG-1 Layer III, no CRC; 0x90: 128 kbit/s,
     * 44.1 kHz, no padding; 0xC0: mono), then all-zero side info and data.
     */
    static byte[] frame() {
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        return frame;
    }

    static class Handler implements HttpHandler {
        private final int slots;
        private final String title;
        private final Set<String> addresses = new HashSet<>();
        private int listeners;
        private int peak;

        Handler(int slots, String title) {
            this.slots = slots;
            this.title = title;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!"GET".equals(exchange.getRequestMethod())) {
                    StandInServer.send(exchange, 405, "text/plain", "Method not allowed");
                } else if ("/live/7.html".equals(path)) {
                    StandInServer.send(exchange, 200, "text/html; charset=UTF-8",
                            "<html><body>" + status() + "</body></html>");
                } else if ("/live/".equals(path)) {
                    stream(exchange);
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "Not found");
                }
            } finally {
                exchange.close();
            }
        }

        private synchronized String status() {
            return listeners + ",1," + peak + "," + slots + "," + addresses.size() + "," + BITRATE_KBPS + "," + title;
        }

        private synchronized boolean join(String address) {
            if (listeners >= slots) {
                return false;
            }
            listeners++;
            peak = Math.max(peak, listeners);
            addresses.add(address);
            return true;
        }

        private synchronized void leave() {
            listeners--;
        }

        // Sends frames at the stream's pace until the listener goes away.
        private void stream(HttpExchange exchange) throws IOException {
            if (!join(exchange.getRemoteAddress().getAddress().getHostAddress())) {
                StandInServer.send(exchange, 503, "text/plain", "Server full");
                return;
            }
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                byte[] frame = frame();
                while (true) {
                    out.write(frame);
                    out.flush();
                    Thread.sleep(FRAME_MILLIS);
                }
            } catch (IOException e) {
                // The listener disconnected.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                leave();
            }
        }
    }
}

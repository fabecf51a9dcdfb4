/*
 * Stand-in for the Shoutcast server of the live_stream_url setting, for runs here: /live/ streams
 * silence to each listener (up to the slots) until it leaves; /live/7.html, read by the track info
 * dialog, is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE of the server's own state.
 */
package com.mivorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class StreamServer {

    // MPEG-1 Layer III frames of 1152 samples, 128 kbit/s, 44.1 kHz.
    private static final int BITRATE_KBPS = 128;
    private static final int FRAME_BYTES = 144 * BITRATE_KBPS * 1000 / 44100;
    private static final long FRAME_MILLIS = 1152 * 1000L / 44100;

    private static final StandInServer server = new StandInServer();

    /** Usage: StreamServer [port [slots [title]]] (default 8732, 100). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8732;
        int slots = args.length > 1 ? Integer.parseInt(args[1]) : 100;
        String title = args.length > 2 ? args[2] : null;
        System.out.println("Stream server on http://localhost:" + start(port, slots, title) + "/live/");
    }

    public static int start(int port) throws IOException {
        return start(port, 100, null);
    }

    // A null title takes the default (titles may hold commas).
    public static int start(int port, int slots, String title) throws IOException {
        return server.start(port, new Handler(slots, title != null ? title : "Test Station - Morning Tone, Part 1"));
    }

    public static void stop() {
        server.stop();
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
                if ("/live/7.html".equals(path)) {
                    StandInServer.send(exchange, 200, "text/html; charset=UTF-8", "<html><body>" + status() + "</body></html>");
                } else if (!"/live/".equals(path)) {
                    StandInServer.send(exchange, 404, "text/plain", "Not found");
                } else if (join(exchange.getRemoteAddress().getAddress().getHostAddress())) {
                    stream(exchange);
                } else {
                    StandInServer.send(exchange, 503, "text/plain", "Server full");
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
            peak = Math.max(peak, ++listeners);
            addresses.add(address);
            return true;
        }

        // Frames of silence: the header (mono, no padding), then zeros.
        private void stream(HttpExchange exchange) throws IOException {
            byte[] frame = new byte[FRAME_BYTES];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC0;
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                while (true) {
                    out.write(frame);
                    out.flush();
                    Thread.sleep(FRAME_MILLIS);
                }
            } catch (IOException | InterruptedException e) {
                // The listener left, or the server stopped.
            } finally {
                synchronized (this) {
                    listeners--;
                }
            }
        }
    }
}

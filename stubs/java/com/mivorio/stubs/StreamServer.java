/*
 * Stand-in for a Shoutcast stream server, for runs here: the app's live stream is the
 * live_stream_url setting (http://localhost:8732/live/), and the track info dialog reads the
 * stream's status from "7.html" next to it. This server answers:
 *   GET /live/        a few KB of silent MP3 frames (audio/mpeg), standing for the stream
 *   GET /live/7.html  the status line CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE
 *   GET /bad/7.html   a page that is not a status page
 */
package com.mivorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StreamServer {

    public static final int DEFAULT_PORT = 8732;

    // 4 listeners now (3 unique), stream up, peak 12 of 100 slots, 128 kbit/s; the title has a comma.
    public static final String STATUS_LINE = "4,1,12,100,3,128,Test Station - Morning Tone, Part 1";
    public static final String STATUS_PAGE = "<html><body>" + STATUS_LINE + "</body></html>";
    public static final String BAD_PAGE = "<html><body><h1>Server status</h1><p>Not available</p></body></html>";

    private static HttpServer server;

    /** Usage: StreamServer [port] (default 8732). Runs until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        System.out.println("Stream server on http://localhost:" + start(port) + "/live/");
    }

    /**
     * Starts the server once per JVM (later calls do nothing) and returns the port it listens on.
     * Port 0 picks a free port.
     */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            s.createContext("/", new Handler());
            s.start();
            server = s;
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
     * Ten MPEG-1 Layer III frames of silence (128 kbit/s, 44.1 kHz, mono; 417 bytes each): a
     * header, then all-zero side info and data, which decodes to silence.
     */
    static byte[] streamBytes() {
        int frameLength = 417;
        byte[] bytes = new byte[frameLength * 10];
        for (int i = 0; i < bytes.length; i += frameLength) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
            bytes[i + 3] = (byte) 0xC0;
        }
        return bytes;
    }

    static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!"GET".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "text/plain", "Method not allowed");
                } else if ("/live/7.html".equals(path)) {
                    send(exchange, 200, "text/html; charset=UTF-8", STATUS_PAGE);
                } else if ("/bad/7.html".equals(path)) {
                    send(exchange, 200, "text/html; charset=UTF-8", BAD_PAGE);
                } else if ("/live/".equals(path)) {
                    send(exchange, 200, "audio/mpeg", streamBytes());
                } else {
                    send(exchange, 404, "text/plain", "Not found");
                }
            } finally {
                exchange.close();
            }
        }

        private static void send(HttpExchange exchange, int code, String contentType, String body)
                throws IOException {
            send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        private static void send(HttpExchange exchange, int code, String contentType, byte[] body)
                throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}

/*
 * Stand-in for the outside podcast feed server, for runs here: the app reaches its podcast feed
 * through the podcast_feed_url setting (http://localhost:8731/feed.xml), and this small server
 * answers it with an RSS 2.0 feed of three episodes and their audio files.
 */
package com.mivorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodcastFeedServer {

    public static final int DEFAULT_PORT = 8731;
    public static final int EPISODES = 3;

    private static final Pattern EPISODE_PATH = Pattern.compile("/episodes/(\\d{1,4})\\.mp3");

    private static final StandInServer server = new StandInServer();

    /** Usage: PodcastFeedServer [port] (default 8731). Runs until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        System.out.println("Podcast feed server on http://localhost:" + start(port) + "/feed.xml");
    }

    public static int start(int port) throws IOException {
        return server.start(port, new Handler());
    }

    public static void stop() {
        server.stop();
    }

    static String feed(int port) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n")
                .append("<title>Weekly Podcast</title>\n")
                .append("<link>http://localhost:").append(port).append("/</link>\n")
                .append("<description>A small test podcast</description>\n")
                .append("<itunes:author>Test Station</itunes:author>\n");
        for (int n = 1; n <= EPISODES; n++) {
            xml.append("<item>\n")
                    .append("<title>Episode ").append(n).append("</title>\n")
                    .append("<description>Notes for episode ").append(n).append(" &amp; more</description>\n")
                    .append("<itunes:author>Host ").append(n).append("</itunes:author>\n")
                    .append("<pubDate>Mon, 0").append(n).append(" Jan 202").append(n)
                    .append(" 08:00:00 GMT</pubDate>\n")
                    .append("<itunes:duration>0:0").append(n).append("</itunes:duration>\n")
                    .append("<enclosure url=\"http://localhost:").append(port).append("/episodes/").append(n)
                    .append(".mp3\" length=\"").append(episodeBytes(n).length).append("\" type=\"audio/mpeg\"/>\n")
                    .append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        return xml.toString();
    }

    // A few KB of bytes standing for episode n's audio.
    static byte[] episodeBytes(int n) {
        byte[] bytes = new byte[4096 * n];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * n);
        }
        return bytes;
    }

    static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                int port = exchange.getLocalAddress().getPort();
                Matcher episode = EPISODE_PATH.matcher(path);
                if (!"GET".equals(exchange.getRequestMethod())) {
                    StandInServer.send(exchange, 405, "text/plain", "Method not allowed");
                } else if ("/feed.xml".equals(path)) {
                    StandInServer.send(exchange, 200, "application/rss+xml; charset=UTF-8", feed(port));
                } else if (episode.matches() && Integer.parseInt(episode.group(1)) >= 1
                        && Integer.parseInt(episode.group(1)) <= EPISODES) {
                    StandInServer.send(exchange, 200, "audio/mpeg", episodeBytes(Integer.parseInt(episode.group(1))));
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "Not found");
                }
            } finally {
                exchange.close();
            }
        }
    }
}

/*
 * Drives FileDownloader through startService under Robolectric against a local HTTP server, and
 * checks what it broadcasts and what it writes. serve() starts the server and returns its base
 * URL. listen() registers a receiver that collects the named broadcasts into a list, which the
 * tests poll through Device.pumpUntil. request() and cancel() build the service intents. The
 * static gate, server and receivers are shared by these helpers and the slow handler, so
 * tearDown() must run after each test to release a held response, stop the server and unregister
 * every receiver before the next test.
 */
package com.mivorio.dev844351.app1016744;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = "com.mivorio.dev844351.app1016744.";
    /**
     * Body of every response. 5000000 bytes is more than two 2 MiB buffers (2 × 2097152 =
     * 4194304), so a download reports progress twice before its final report.
     */
    static final byte[] AUDIO = new byte[5000000];
    /**
     * Holds a slow response after its first 4500000 bytes; serve() makes a new one and tearDown()
     * opens it.
     */
    static CountDownLatch gate;
    static HttpServer server;
    /**
     * Every receiver listen() registered, kept static so tearDown() can unregister them all.
     */
    static final List<BroadcastReceiver> receivers = new ArrayList<>();

    final Application app = RuntimeEnvironment.getApplication();
    final Device device = new Device();

    /** Serves AUDIO (audio/mpeg; *.html as text/html; *missing* as 404; *slow* stops at 4.5 MB until the gate opens). */
    static String serve() throws IOException {
        // A fresh latch per server, because a latch that has been counted down cannot close again.
        gate = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, and the returned URL reads the real port back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full length is declared and the body sent even for a 404, so that case differs
            // from a good one only in its status code.
            x.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = x.getResponseBody()) {
                // Example: for slow.mp3 the first write is 4500000 bytes, past the 4194304 that
                // fill two 2 MiB buffers, so the transfer is well under way when the handler
                // blocks; other paths send 100 bytes first.
                int first = path.contains("slow") ? 4500000 : 100;
                out.write(AUDIO, 0, first);
                // Pushes the headers and the first part out before any wait.
                out.flush();
                if (path.contains("slow")) {
                    // Waits at most 20 seconds, so a test that never opens the gate still lets the
                    // handler finish.
                    gate.await(20, TimeUnit.SECONDS);
                }
                out.write(AUDIO, first, AUDIO.length - first);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        // A cached pool gives each exchange its own thread, so a response blocked at the gate does
        // not hold up later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Fills AUDIO with the repeating pattern 0..250, so assertArrayEquals fails on dropped,
        // doubled or reordered bytes.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i % 251);
        }
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * Registers one receiver for the given action suffixes and returns the live list it appends
     * to, in arrival order.
     */
    static List<Intent> listen(String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // A filter must contain every category an intent carries, so this lets broadcasts that
        // carry CATEGORY_DEFAULT match; intents with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return got;
    }

    /**
     * Keeps, in arrival order, only the collected intents whose full action matches the given
     * suffix.
     */
    static List<Intent> of(List<Intent> got, String action) {
        return got.stream().filter(i -> i.getAction().equals(P + action)).collect(Collectors.toList());
    }

    /**
     * The gate is opened before server.stop(0), so a handler blocked in await returns instead of
     * holding its thread until the 20-second limit.
     */
    static void tearDown(Device device) {
        device.destroy();
        // Null when the test never called serve(), and reset to null so a second call does
        // nothing.
        if (server != null) {
            gate.countDown();
            server.stop(0);
            server = null;
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    @After
    public void after() {
        tearDown(device);
    }

    /**
     * Fixed timestamp 1000, which a cancel must match, and text/html listed as an unacceptable
     * content type.
     */
    private Intent request(String uri, File to) {
        return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra(P + "extra.TIMESTAMP", 1000L)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private Intent cancel(String uri, long timestamp) {
        return new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        String uri = serve() + "a.mp3";
        List<Intent> got = listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED");
        File to = new File(app.getFilesDir(), "a.mp3");
        app.startService(request(uri, to).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "a.dat"));
        assertTrue(device.pumpUntil(() -> of(got, "FileDownloader.broadcast.DOWNLOADED").size() == 1, 20000));

        // one report per full 2 MiB buffer and one at the end
        assertEquals("DOWNLOADING 2097152 4194304 5000000 DOWNLOADED", got.stream()
                .map(i -> i.hasExtra(P + "extra.PROGRESS_BYTES") ? "" + i.getLongExtra(P + "extra.PROGRESS_BYTES", 0)
                        : i.getAction().substring(i.getAction().lastIndexOf('.') + 1))
                .collect(Collectors.joining(" ")));
        // Worked example: 5000000 = 2 × 2097152 + 805696, so the reports are 2097152, 4194304 and,
        // after the last 805696 bytes, 5000000; the list holds five intents and index 4 is
        // DOWNLOADED.
        Intent done = got.get(4);
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        // The cache file name given in the request comes back unchanged in DOWNLOADED.
        assertEquals("a.dat", done.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void cancelMatchesUriAndTimestamp() throws Exception {
        String uri = serve() + "slow.mp3";
        List<Intent> got = listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR");
        File to = new File(app.getFilesDir(), "slow.mp3");
        app.startService(request(uri, to));
        // Only DOWNLOADING has arrived; the server is holding back the rest of slow.mp3.
        assertTrue(device.pumpUntil(() -> got.size() == 1, 20000));

        // Neither cancel matches: the first has the right timestamp but another URI, the second
        // the right URI but 999 instead of 1000, so the list must still hold only DOWNLOADING.
        app.startService(cancel(uri.replace("slow", "other"), 1000));
        app.startService(cancel(uri, 999));
        device.pump();
        assertEquals(1, got.size());
        // URI and timestamp both match now, and the CANCELLED broadcast names the cancelled URI.
        app.startService(cancel(uri, 1000));
        device.pump();
        assertEquals(uri, of(got, "FileDownloader.broadcast.CANCELLED").get(0).getStringExtra(P + "extra.FROM_URI"));

        // Releases the held response so the transfer can end; the test then expects a second
        // CANCELLED and no file at the target path.
        gate.countDown();
        assertTrue(device.pumpUntil(() -> of(got, "FileDownloader.broadcast.CANCELLED").size() == 2, 20000));
        assertFalse(to.exists());
        // the queued cancel requests are no downloads: nothing more is reported
        assertFalse(device.pumpUntil(() -> got.size() > 3, 1000));
    }

    @Test
    public void cancelWithoutExtrasCancelsTheRunningDownload() throws Exception {
        String uri = serve() + "slow.mp3";
        List<Intent> got = listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.CANCELLED");
        app.startService(request(uri, new File(app.getFilesDir(), "slow.mp3")));
        assertTrue(device.pumpUntil(() -> got.size() == 1, 20000));
        // A CANCEL with neither URI nor timestamp still stops the download in progress, and its
        // CANCELLED broadcast carries that download's URI. The gate stays shut; tearDown() opens
        // it.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        device.pump();
        assertEquals(uri, of(got, "FileDownloader.broadcast.CANCELLED").get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void httpErrorAndRefusedTypeAreErrors() throws Exception {
        String base = serve();
        List<Intent> got = listen("FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADED");
        File missing = new File(app.getFilesDir(), "missing.mp3");
        File page = new File(app.getFilesDir(), "page.html");
        // Queued in this order, and the assertions below rely on the broadcasts arriving in the
        // same order.
        app.startService(request(base + "missing.mp3", missing));
        app.startService(request(base + "page.html", page));
        assertTrue(device.pumpUntil(() -> got.size() == 2, 20000));

        // The server sent a full body with status 404, and the error message must contain that
        // code.
        assertTrue(got.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(base + "page.html", got.get(1).getStringExtra(P + "extra.FROM_URI"));
        // page.html is served as text/html, the type request() marks as unacceptable.
        assertTrue(got.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(2, of(got, "FileDownloader.broadcast.ERROR").size());
        // Neither failed download may leave a file behind.
        assertFalse(missing.exists() || page.exists());
    }
}

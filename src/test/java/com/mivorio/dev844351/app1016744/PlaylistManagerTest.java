/*
 * Runs the same playlist scenarios through five manager classes whose static methods have
 * differing names, gathered in MANAGERS as Manager records. setUp() starts the feed and stream
 * servers and registers one receiver for five broadcasts of every manager. send() and loadSaved()
 * start a manager with an intent, and await() pumps until the wanted broadcast arrives, then takes
 * it out of the shared list. Each test then checks the broadcast extras, the manager's status and
 * its current playlist across expand, save, load, play counts, bad files and failed or cancelled
 * expands.
 */
package com.mivorio.dev844351.app1016744;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String X = "com.mivorio.dev844351.app1016744.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as MAX_AGE_MILLISECS.
     */
    private static final long DAY = 86400000L;
    /**
     * Files, titles, descriptions and track types, in the order send() puts them into extras; the
     * tests expect five items from A40 and three from A09.
     */
    private static final int[] A40 = {R.array.Audio576240_track_files, R.array.Audio576240_track_titles,
            R.array.Audio576240_track_descriptions, R.array.Audio576240_track_types};
    private static final int[] A09 = {R.array.Audio576209_track_files, R.array.Audio576209_track_titles,
            R.array.Audio576209_track_descriptions, R.array.Audio576209_track_types};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; await() removes what it returns.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private Device device;

    /** A manager with its own static names, and the arrays its screen sends. */
    private static final class Manager {
        final Class<?> type;
        final String prefix;
        final String name;
        final int[] arrays;
        final BiFunction<Context, String, Intent> load;
        final Function<ContextWrapper, PlaylistManagerStatus> status;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<?> type, String prefix, int[] arrays, BiFunction<Context, String, Intent> load,
                Function<ContextWrapper, PlaylistManagerStatus> status, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            this.prefix = prefix;
            // The six characters after "Audio": for Audio576207_PlaylistManager, substring(5, 11)
            // is "576207", so name becomes "Audio576207/playlist_1016744_844351_576207". Every
            // class name must start with Audio followed by six more characters.
            String screen = type.getSimpleName().substring(5, 11);
            this.name = "Audio" + screen + "/playlist_1016744_844351_" + screen;
            this.arrays = arrays;
            this.load = load;
            this.status = status;
            this.set = set;
            this.get = get;
        }
    }

    /**
     * Index 1 is Audio576209, the only one with A09 and with shared rather than current playlist
     * methods, and playCountsAreResetOnlyByFreshLoad picks it by that index. Method references
     * absorb names such as getStatus and newLoadIntent.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio576207_PlaylistManager.class, Audio576207_PlaylistManager.getActionPrefix(), A40,
                    Audio576207_PlaylistManager::createLoadIntent, Audio576207_PlaylistManager::readStatus,
                    Audio576207_PlaylistManager::setCurrentPlaylist, Audio576207_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio576209_PlaylistManager.class, Audio576209_PlaylistManager.getActionPrefix(), A09,
                    Audio576209_PlaylistManager::createLoadIntent, Audio576209_PlaylistManager::readStatus,
                    Audio576209_PlaylistManager::setSharedPlaylist, Audio576209_PlaylistManager::getSharedPlaylist),
            new Manager(Audio576215_PlaylistManager.class, Audio576215_PlaylistManager.getActionPrefix(), A40,
                    Audio576215_PlaylistManager::createLoadIntent, Audio576215_PlaylistManager::getStatus,
                    Audio576215_PlaylistManager::setCurrentPlaylist, Audio576215_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio576216_PlaylistManager.class, Audio576216_PlaylistManager.getActionPrefix(), A40,
                    Audio576216_PlaylistManager::newLoadIntent, Audio576216_PlaylistManager::readStatus,
                    Audio576216_PlaylistManager::setCurrentPlaylist, Audio576216_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio576240_PlaylistManager.class, Audio576240_PlaylistManager.getActionPrefix(), A40,
                    Audio576240_PlaylistManager::createLoadIntent, Audio576240_PlaylistManager::readStatus,
                    Audio576240_PlaylistManager::setCurrentPlaylist, Audio576240_PlaylistManager::getCurrentPlaylist));

    @Before
    public void setUp() throws Exception {
        // Starts the podcast feed and live stream servers on the ports in the app's own URLs,
        // which expands fetch from.
        StartScreen.startServers(app);
        device = new Device();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            // Five broadcasts per manager, 25 actions in all, go to one receiver; the prefix in
            // each action tells the managers apart.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Keeps this test's receiver from collecting the next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Pumps for up to 25 seconds until a broadcast with this action is in got, then removes the
     * first such one, so a second await for the same action needs a new broadcast. The failure
     * message is the action.
     */
    private Intent await(Manager m, String broadcast) {
        String action = m.prefix + "broadcast." + broadcast;
        Supplier<Intent> find = () -> got.stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
        assertTrue(action, device.pumpUntil(() -> find.get() != null, 25000));
        Intent intent = find.get();
        got.remove(intent);
        return intent;
    }

    private String awaitStatus(Manager m, String broadcast) {
        return await(m, broadcast).getStringExtra(X + "STATUS");
    }

    /**
     * With null arrays only FILENAME is sent, as for SAVE; each manager's file is named after its
     * class, so managers never read each other's saves.
     */
    private void send(Manager m, String action, int[] arrays) {
        // As the screens send them: FILENAME, and for EXPAND the four arrays and SAVE_AFTER_EXPANDING.
        Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type)
                .putExtra(X + "FILENAME", m.type.getSimpleName() + ".json");
        if (arrays != null) {
            intent.putExtra(X + "FILES_RES_ID", arrays[0]).putExtra(X + "TITLES_RES_ID", arrays[1])
                    .putExtra(X + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(X + "TRACK_TYPES_RES_ID", arrays[3])
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        }
        app.startService(intent);
    }

    /** Loads the manager's saved list, at most a day old, and returns its PLAYLIST_LOADED broadcast. */
    private Intent loadSaved(Manager m) {
        // A file saved moments earlier is well under a day old, so this load succeeds.
        app.startService(m.load.apply(app, m.type.getSimpleName() + ".json").putExtra(X + "MAX_AGE_MILLISECS", DAY));
        return await(m, "PLAYLIST_LOADED");
    }

    /**
     * A playlist with only the manager's name set; EXPAND is given it as the current list, and the
     * test expects that name back as the playlist id.
     */
    private Playlist emptyList(Manager m) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.name = m.name;
        return builder.build();
    }

    private void write(String file, String text) throws IOException {
        // The load tests rely on finding these files by bare name in the app's private files.
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandSaveAndLoadThroughEachManager() {
        for (Manager m : MANAGERS) {
            // EXPAND needs a current list; with null it fails, as
            // expandFailsWithoutListAndStopsOnCancel shows.
            m.set.accept(emptyList(m));
            send(m, "EXPAND", m.arrays);
            // EXPANDED comes first and SAVED after it, because SAVE_AFTER_EXPANDING is set.
            String id = await(m, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID");
            assertEquals(m.type.getSimpleName() + ".json", await(m, "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
            assertEquals(PlaylistManagerStatus.SAVED, m.status.apply(app));
            Playlist list = m.get.get();
            assertEquals(m.name, id);
            // Compares references: only managers built with A40 get the five-item feed list ending
            // with Episode 3, while Audio576209 with A09 gets three items ending with the live
            // stream.
            boolean feed = m.arrays == A40;
            assertEquals(feed ? 5 : 3, list.size());
            AudioItem last = list.getItem(list.size() - 1);
            assertEquals(feed ? "Episode 3" : "Live Radio", last.title);
            assertEquals(feed ? "http://localhost:8731/episodes/3.mp3" : app.getString(R.string.live_stream_url), last.uri);

            // Moving the index before SAVE lets the reload below check that the index survives,
            // not only the tracks.
            list.setCurrentIndex(1);
            send(m, "SAVE", null);
            await(m, "PLAYLIST_SAVED");
            // Clears the current list, so everything after comes from the load.
            m.set.accept(null);
            assertEquals(m.name, loadSaved(m).getStringExtra(X + "PLAYLIST_ID"));
            assertEquals(PlaylistManagerStatus.FRESH, m.status.apply(app));
            assertNotSame(list, m.get.get());
            assertTrue(list.hasSameTracks(m.get.get()));
            assertEquals(1, m.get.get().getCurrentIndex());
        }
    }

    @Test
    public void playCountsAreResetOnlyByFreshLoad() throws Exception {
        Manager m = MANAGERS.get(1);
        m.set.accept(emptyList(m));
        send(m, "EXPAND", m.arrays);
        await(m, "PLAYLIST_SAVED");
        loadSaved(m);
        Playlist list = m.get.get();
        // Every prepared media reports a 1000 ms duration and no preparation delay, so the play
        // action can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Built through Robolectric rather than startService, so the test can hand it the playlist
        // and call onStartCommand itself.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        assertEquals(1, AudioService.getPlayCount(list, list.getItem(0)));

        // Timestamp 1 is far older than a day, so this load is refused as STALE and the current
        // list stays in place.
        write("old.json", "{\"timestamp\":1,\"playlist\":{\"id\":\"" + m.name + "\",\"items\":[]}}");
        app.startService(m.load.apply(app, "old.json").putExtra(X + "MAX_AGE_MILLISECS", DAY));
        assertEquals("STALE", awaitStatus(m, "PLAYLIST_NOT_LOADED"));
        // Neither the refused load nor an expand with save resets the count, which stays 1; only
        // the successful load that follows brings it to 0.
        send(m, "EXPAND", m.arrays);
        await(m, "PLAYLIST_SAVED");
        assertEquals(1, AudioService.getPlayCount(list, list.getItem(0)));
        loadSaved(m);
        assertEquals(0, AudioService.getPlayCount(list, list.getItem(0)));
    }

    @Test
    public void loadTellsStaleMissingAndCorruptFilesApart() throws Exception {
        // The file is 86460000 ms old against a limit of 86400000, so it is past the limit by a
        // clear margin.
        long dayAndMinuteAgo = System.currentTimeMillis() - DAY - 60000;
        write("old.json", "{\"timestamp\":" + dayAndMinuteAgo + ",\"playlist\":{\"id\":\"old\",\"items\":[]}}");
        write("bad.json", "not a playlist");
        for (Manager m : MANAGERS) {
            // The same file is STALE with MAX_AGE_MILLISECS but loads without it, so the age limit
            // comes from that extra.
            app.startService(m.load.apply(app, "old.json").putExtra(X + "MAX_AGE_MILLISECS", DAY));
            assertEquals("STALE", awaitStatus(m, "PLAYLIST_NOT_LOADED"));
            assertEquals(PlaylistManagerStatus.STALE, m.status.apply(app));
            app.startService(m.load.apply(app, "old.json"));
            assertEquals("old", await(m, "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
            // A missing file and one that is not JSON give different statuses, NOT_FOUND and
            // ERROR_LOADING.
            app.startService(m.load.apply(app, "none.json"));
            assertEquals("NOT_FOUND", awaitStatus(m, "PLAYLIST_NOT_LOADED"));
            app.startService(m.load.apply(app, "bad.json"));
            assertEquals("ERROR_LOADING", awaitStatus(m, "PLAYLIST_NOT_LOADED"));
            assertEquals(PlaylistManagerStatus.ERROR_LOADING, m.status.apply(app));
            // The failed load keeps the list loaded before it, the one with id old.
            assertEquals("old", m.get.get().id);
        }
    }

    @Test
    public void expandFailsWithoutListAndStopsOnCancel() throws Exception {
        // The feed fetch goes to a local proxy that never answers, so CANCEL meets a running expand.
        ProxySelector system = ProxySelector.getDefault();
        // Loopback listener on a free port with a backlog of 5, acting as the HTTP proxy for every
        // fetch.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Routes every URI through that socket; the finally block restores the old selector so
            // later tests connect directly.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            // accept() gives up after 10 seconds with SocketTimeoutException instead of hanging
            // when no fetch arrives.
            proxy.setSoTimeout(10000);
            for (Manager m : MANAGERS) {
                // With no current list, EXPAND fails with ERROR_EXPANDING before any fetch.
                m.set.accept(null);
                send(m, "EXPAND", m.arrays);
                assertEquals("ERROR_EXPANDING", awaitStatus(m, "ERROR"));
                assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, m.status.apply(app));

                Playlist empty = emptyList(m);
                m.set.accept(empty);
                // A40 goes to every manager, even the one whose screen uses A09, because the test
                // needs an expand that fetches the feed and so reaches the proxy.
                send(m, "EXPAND", A40);
                // Lets the service start the expand before the proxy blocks waiting for its
                // connection.
                device.pump();
                try (Socket held = proxy.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(held.getInputStream(), "UTF-8"));
                    while (!request.readLine().isEmpty()) {
                        // Read the whole request: the fetch now waits for the answer.
                    }
                    // CANCEL is sent while the proxy holds the connection without answering, so it
                    // meets a running expand; the socket closes only after the ERROR broadcast has
                    // arrived.
                    app.startService(new Intent(m.prefix + "action.CANCEL", null, app, m.type));
                    assertEquals("CANCELLED_EXPANDING", awaitStatus(m, "ERROR"));
                }
                // A cancelled expand leaves the status CANCELLED_EXPANDING and the very list
                // object it was given.
                assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, m.status.apply(app));
                assertSame(empty, m.get.get());
            }
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}

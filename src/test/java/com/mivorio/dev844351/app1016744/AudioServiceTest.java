/*
 * Robolectric tests that bind AudioService through the binder Device registers, give it a
 * three-track playlist built from resources, and drive it with started intents delivered by
 * Device.pump. ShadowMediaPlayer is set up so that every source lasts 1000 ms and prepares at
 * once, and idling the main looper advances playback time. A local receiver records the service's
 * broadcasts, which events() turns into short strings such as "STATE_CHANGED Playing". moves()
 * reports the playlist index after each step, to test the next, previous, end-of-track, repeat and
 * shuffle rules.
 */
package com.mivorio.dev844351.app1016744;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev844351.app1016744.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private Device device;
    private AudioService service;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener so a test can
     * raise a player error.
     */
    private ShadowMediaPlayer player;
    private Playlist list;

    @Before
    public void setUp() {
        device = new Device();
        // MediaInfo(1000, 0) gives each data source a 1000 ms duration and no preparation delay.
        // That is why getDuration reads 1000 and why an "end" step idles 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Device's constructor registered AudioService's binder for this component, so binding
        // hands back a ServiceBinder whose serviceRef yields the live instance.
        app.bindService(new Intent(P + "audio.action.START").setClass(app, AudioService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ServiceBinder<AudioService>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the main looper so that onServiceConnected has set service before setPlaylist uses
        // it.
        device.pump();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio576209/playlist";
        list = expander.fromResources(app, R.array.Audio576209_track_files, R.array.Audio576209_track_titles,
                R.array.Audio576209_track_descriptions, R.array.Audio576209_track_types).build();
        service.setPlaylist(list);
    }

    private void send(String action, int index) {
        // Index -1 is passed for actions that do not pick a track, such as pause, stop, next and
        // previous.
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        device.pump();
    }

    private List<String> events() {
        List<String> out = new ArrayList<>();
        for (Intent i : got) {
            Object value = null;
            // Later keys override earlier ones, so an intent with several of these extras reports
            // the last one found; an intent with none reports only its action.
            for (String k : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                value = i.hasExtra(P + "extra." + k) ? i.getExtras().get(P + "extra." + k) : value;
            }
            // P.length() + 10 strips the prefix and "broadcast.". For example, P +
            // "broadcast.STATE_CHANGED" with STATE Playing becomes "STATE_CHANGED Playing".
            out.add(i.getAction().substring(P.length() + 10) + (value == null ? "" : " " + value));
        }
        // Clearing the list makes each call return only the broadcasts received since the previous
        // call.
        got.clear();
        return out;
    }

    // Index after each step ("end" = the track plays to its end); "s" marks a stopped player.
    private String moves(String... steps) {
        StringBuilder s = new StringBuilder();
        for (String step : steps) {
            if (step.equals("end")) {
                // Idling 1000 ms, the provider's duration, lets the current track play to its end.
                ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            } else {
                send(step, -1);
            }
            // The index is read after each step, and a stopped service adds "s", as in "2s" when
            // the last track ends with repeat off.
            s.append(list.getCurrentIndex()).append(service.isStopped() ? "s " : " ");
        }
        return s.toString().trim();
    }

    @Test
    public void playsPausesSeeksAndStops() {
        // onPlaylistLoaded resets the list's play counts; the later call shows this by dropping
        // track 0's count from 1 to 0.
        AudioService.onPlaylistLoaded(list);
        send(service.getPlayAction(), 0);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning Tone",
                "STATE_CHANGED Playing"), events());
        assertEquals(1000, service.getDuration());
        // 300 ms of idling moves the position to 300, then the seek sets it to 600. The 200 ms
        // idled while paused does not move it, so it still reads 600 after resuming.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(300, service.getCurrentPosition());
        service.seekTo(600);
        device.pump();
        send(service.getPauseAction(), -1);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        send(service.getPlayAction(), 0);
        assertEquals(asList("POSITION_CHANGED 600", "STATE_CHANGED Paused", "STATE_CHANGED Playing"), events());
        assertEquals(600, service.getCurrentPosition());
        // Resuming after a pause does not count as another play, so track 0 has one play.
        assertEquals(1, AudioService.getPlayCount(list, list.getItem(0)));
        AudioService.onPlaylistLoaded(list);
        assertEquals(0, AudioService.getPlayCount(list, list.getItem(0)));
        send(service.getPlayAction(), 1);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening Tone",
                "STATE_CHANGED Playing"), events());

        send(service.getStopAction(), -1);
        assertEquals(asList("STATE_CHANGED Stopped"), events());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());

        // Track 2 streams, so it has no duration (-1), and a seek to 500 sends no
        // POSITION_CHANGED.
        send(service.getPlayAction(), 2);
        service.seekTo(500);
        device.pump();
        assertTrue(service.isStreaming() && service.isPlaying());
        assertEquals(-1, service.getDuration());
        assertFalse(events().contains("POSITION_CHANGED 500"));

        // A feed episode, as expanding a podcast entry makes it.
        service.setPlaylist(new Playlist(asList(new AudioItem("http://localhost:8731/episodes/1.mp3", "Episode 1", null,
                AudioItem.Type.REMOTE))));
        send(service.getPlayAction(), 0);
        // A REMOTE item plays as a file, not a stream, so it reports the provider's 1000 ms
        // duration.
        assertEquals(AudioItem.Type.REMOTE, service.getCurrentItem().type);
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void movesByShuffleAndRepeatRules() {
        String next = service.getNextAction();
        String prev = service.getPreviousAction();
        // From a fresh playlist, next moves to 0, 1 and 2 and then stays at 2; previous goes back
        // to 0 and stays there. After that, two track ends move to 1 and 2, and the third stops
        // the player at 2.
        assertEquals("0 1 2 2 1 0 0", moves(next, next, next, next, prev, prev, prev));
        assertEquals("1 2 2s", moves("end", "end", "end"));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        events();
        // With ONE_TRACK, the end of track 0 replays track 0 and still broadcasts TRACK_CHANGED,
        // while next still moves on to 1.
        assertEquals("0", moves("end"));
        assertTrue(events().contains("TRACK_CHANGED"));
        assertEquals("1", moves(next));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: from 1, next gives 2, the end of track 2 wraps to 0, and
        // previous from 0 wraps back to 2.
        assertEquals("2 0 2", moves(next, "end", prev));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        int tries = 0;
        // Reshuffles until next from 0 lands on index 2, which gives the order 0, 2, 1. It stops
        // after 60 tries, and the assertion below then fails if that never happened.
        do {
            list.setCurrentIndex(0);
            list.shuffle();
            send(next, -1);
        } while (list.getCurrentIndex() != 2 && ++tries < 60);
        // In the order 0, 2, 1 with repeat off, next from 2 gives 1, next at the end stays at 1,
        // and previous gives 2 and then 0.
        assertEquals("1 1 2 0", moves(next, next, prev, prev));
    }

    @Test
    public void unplayableTrackBroadcastsError() {
        // Makes setting track 2's URI as the data source throw this IOException, so play goes from
        // Preparing straight to Stopped and an error broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getItem(2).uri), new IOException("no stream"));
        send(service.getPlayAction(), 2);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Live Radio",
                "STATE_CHANGED Stopped", "ERROR Unable to play Live Radio"), events());

        send(service.getPlayAction(), 1);
        events();
        // Simulates a MediaPlayer error while track 1 plays; the service stops and reports it but
        // keeps index 1.
        player.invokeErrorListener(1, 0);
        device.pump();
        assertEquals(asList("STATE_CHANGED Stopped", "ERROR Unable to play Evening Tone"), events());
        assertEquals(1, list.getCurrentIndex());
    }
}

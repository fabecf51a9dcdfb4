/*
 * Robolectric tests of Audio576240, whose list comes from a podcast feed.
 * Audio576240_PlaylistManager expands the feed and saves the list to a JSON file with a timestamp.
 * The tests cover first-open expansion and saving, loading the saved list while the feed server is
 * down, and re-expanding a stale list. They also cover refresh, including refresh after a feed
 * error, and the playback controls and menus across recreation. Further tests check track info
 * with live stream status, unbinding on early stop, and the sound and share entries. Helpers
 * scroll rows into view, pick context entries by title and read the top dialog.
 */
package com.mivorio.dev844351.app1016744;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivorio.stubs.PodcastFeedServer;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio576240Test {
    /**
     * Name of the saved-list file among the app's private files; its "timestamp" field is read by
     * savedAt.
     */
    private static final String FILE = "Audio576240_playlist.json";
    private static final String EPISODE_1 = "http://localhost:8731/episodes/1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void setUp() throws Exception {
        StartScreen.startServers(app);
        device = new Device();
        // Each source reports 60000 ms, shown as "1:00" for the total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private ActivityController<Audio576240> open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio576240.class);
        return Robolectric.buildActivity(Audio576240.class, launch).setup();
    }

    /**
     * Fails the test unless the condition holds within the 15000 limit given to pumpUntil.
     */
    private void pump(BooleanSupplier condition) {
        assertTrue(device.pumpUntil(condition, 15000));
    }

    /**
     * Status the playlist manager stored, such as SAVED, FRESH or ERROR_EXPANDING.
     */
    private PlaylistManagerStatus status() {
        return Audio576240_PlaylistManager.readStatus(app);
    }

    /**
     * Returns -1 when the file is missing or unreadable, so "savedAt() > before" comparisons also
     * work before any save.
     */
    private long savedAt() {
        try {
            return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"))
                    .getLong("timestamp");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Counts 0 until the screen has set an adapter, so polls can start right after launch.
     */
    private static int rows(Activity a) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    // Scrolls the list to the row, as the user does, and returns the row.
    private static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // Idles 100 ms so the scroll lays out and binds the row; otherwise
        // findViewHolderForAdapterPosition could return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static void choose(Activity a, int id) {
        menu(a).performIdentifierAction(id, 0);
    }

    // Long-presses the row and picks the context menu entry with this title.
    private void contextItem(View row, String title) {
        assertTrue(row.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are MenuItems, compared by their title text.
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no context menu entry " + title);
    }

    // A text of the dialog on top, "" while none shows.
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" instead of failing while no dialog shows or the view is missing, so pump
        // conditions can poll it.
        TextView view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view == null ? "" : view.getText().toString();
    }

    private static String sharedText(Activity a) {
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * getNextStartedService takes the intent off the queue, so each call checks a new start.
     */
    private void assertSound(String uri, int type) {
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(uri, ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
        assertEquals(type, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }

    /**
     * While the feed expands, the refresh item's action view is expanded. It collapses once five
     * rows are saved.
     */
    @Test
    public void firstOpenExpandsTheFeedAndSavesItNextStartLoadsTheSavedList() throws Exception {
        ActivityController<Audio576240> first = open();
        Audio576240 a = first.get();
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        pump(refresh::isActionViewExpanded);
        pump(() -> rows(a) == 5 && status() == PlaylistManagerStatus.SAVED);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Intro Tone", text(row(a, 0), R.id.row_title));
        assertEquals("Episode 1", text(row(a, 2), R.id.row_title));
        assertEquals("Notes for episode 1 & more", text(row(a, 2), R.id.row_description));
        assertEquals("Episode 3", text(row(a, 4), R.id.row_title));
        assertTrue(savedAt() > 0);
        // The first screen is torn down fully before the second launch.
        first.pause().stop().destroy();

        // With the feed server stopped, the second screen's five rows can only come from the saved
        // file, and the status reads FRESH. startServers runs in finally even when an assertion
        // fails.
        PodcastFeedServer.stop();
        try {
            Audio576240 b = open().get();
            pump(() -> rows(b) == 5);
            assertEquals(PlaylistManagerStatus.FRESH, status());
            assertEquals("Episode 3", text(row(b, 4), R.id.row_title));
        } finally {
            StartScreen.startServers(app);
        }
    }

    @Test
    public void staleListExpandsAgainAndRefreshReexpandsOrStopsTheSpinnerOnAFeedError() throws Exception {
        // 2 * 86400000 ms is 172,800,000 ms, a timestamp 48 hours old.
        long stale = System.currentTimeMillis() - 2 * 86400000L;
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // The stale file lists no items, so seeing five rows proves a new expansion ran.
            out.write(("{\"timestamp\":" + stale + ",\"playlist\":{\"items\":[]}}").getBytes("UTF-8"));
        }
        Audio576240 a = open().get();
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        pump(refresh::isActionViewExpanded);
        pump(() -> rows(a) == 5 && !refresh.isActionViewExpanded());

        PodcastFeedServer.stop();
        try {
            // With the feed down, refresh shows the spinner, ends in ERROR_EXPANDING, stops the
            // spinner and keeps the old rows.
            choose(a, R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            pump(() -> status() == PlaylistManagerStatus.ERROR_EXPANDING && !refresh.isActionViewExpanded());
            assertEquals("Episode 1", text(row(a, 2), R.id.row_title));
        } finally {
            StartScreen.startServers(app);
        }
        AudioService service = device.service(AudioService.class);
        row(a, 2).performClick();
        pump(() -> service.getState() == AudioService.State.Playing);
        long before = savedAt();
        // A refresh while playing saves a newer timestamp. It leaves the service on the manager's
        // current list, still playing index 2 with that row in bold.
        choose(a, R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump(() -> savedAt() > before && !refresh.isActionViewExpanded());
        assertSame(Audio576240_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(Typeface.BOLD, ((TextView) row(a, 2).findViewById(R.id.row_title)).getTypeface().getStyle());
    }

    @Test
    public void controlsMenusAndRowTapWorkAndSurviveRotation() {
        ActivityController<Audio576240> controller = open();
        Audio576240 a = controller.get();
        pump(() -> rows(a) == 5 && status() == PlaylistManagerStatus.SAVED);
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev844351.app1016744.AudioActivity", 0);
        ImageButton play = a.findViewById(R.id.play);
        ImageButton shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = a.findViewById(R.id.indicator_repeat);

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        repeat.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

        // Menu picks store modes, and onPrepareOptionsMenu checks the matching submenu items.
        choose(a, R.id.repeat_mode_all);
        choose(a, R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        a.onPrepareOptionsMenu(menu(a));
        assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
        choose(a, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        AudioService service = device.service(AudioService.class);
        View decor = a.getWindow().getDecorView();
        // Row 2 is Episode 1; with shuffle off, next moves to Episode 2.
        row(a, 2).performClick();
        pump(() -> service.getState() == AudioService.State.Playing);
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        assertEquals("Episode 1", text(decor, R.id.track_title));
        assertEquals("1:00", text(decor, R.id.time_total));
        assertTrue(a.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        choose(a, R.id.share);
        assertEquals("Listening to Episode 1 " + EPISODE_1, sharedText(a));
        choose(a, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.next).performClick();
        pump(() -> service.getState() == AudioService.State.Playing && "Episode 2".equals(text(decor, R.id.track_title)));

        // The recreated screen must show the same playing track, the pause button and the
        // ALL_TRACKS repeat tint.
        Audio576240 b = controller.recreate().get();
        pump(() -> rows(b) == 5 && "Episode 2".equals(text(b.getWindow().getDecorView(), R.id.track_title)));
        assertEquals(View.VISIBLE, b.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        ImageButton repeated = b.findViewById(R.id.indicator_repeat);
        assertEquals(((ImageButton) b.findViewById(R.id.play)).getColorFilter(), repeated.getColorFilter());
        choose(b, R.id.stop);
        pump(() -> service.getState() == AudioService.State.Stopped
                && b.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    /**
     * An episode's info shows its notes and no stream section. The live row's info, opened on a
     * recreated screen, adds the song and listener status, and both survive another recreation.
     */
    @Test
    public void trackInfoShowsEpisodeTextAndLiveStreamStatsAndSurvivesRotation() throws Exception {
        ActivityController<Audio576240> controller = open();
        Audio576240 a = controller.get();
        pump(() -> rows(a) == 5);
        contextItem(row(a, 2), "Track info");
        pump(() -> dialogText(R.id.title_text).equals("Episode 1"));
        assertEquals("Notes for episode 1 & more", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();

        // Robolectric prepares a managed dialog only when it creates it, so the next one opens on a new screen.
        Audio576240 b = controller.recreate().get();
        pump(() -> rows(b) == 5);
        // Polled inside the block, because the dialog appears only after the stream status is
        // fetched.
        try (Closeable listeners = Device.listen(app.getString(R.string.live_stream_url), 2)) {
            contextItem(row(b, 1), "Track info");
            pump(() -> dialogText(R.id.title_text).startsWith("Live Radio"));
        }
        assertTrue(dialogText(R.id.title_text).endsWith("Test Station - Morning Tone, Part 1"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 2 (2 unique)\nPeak listeners: 2"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        // Android shows a managed dialog again after rotation; Robolectric leaves that to the test.
        controller.recreate().get().showDialog(2);
        assertTrue(dialogText(R.id.title_text).endsWith("Test Station - Morning Tone, Part 1"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 2 (2 unique)"));
        assertEquals("The station's live stream", dialogText(R.id.description_text));
    }

    /**
     * Stopping before the connection releases the binding. Then, once a paused screen is
     * destroyed, idling 500 ms must leave the time label's visibility unchanged.
     */
    @Test
    public void leavingTheScreenUnbindsEvenBeforeConnectingAndStopsThePausedBlinking() {
        ActivityController<Audio576240> early = Robolectric.buildActivity(Audio576240.class).create().start();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        early.stop();
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());

        ActivityController<Audio576240> controller = open();
        Audio576240 a = controller.get();
        pump(() -> rows(a) == 5);
        AudioService service = device.service(AudioService.class);
        row(a, 2).performClick();
        pump(() -> service.getState() == AudioService.State.Playing);
        a.findViewById(R.id.pause).performClick();
        pump(() -> service.getState() == AudioService.State.Paused);
        controller.pause().stop().destroy();
        View time = a.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    /**
     * Writing is refused at first, so the ringtone path goes through the settings screen.
     * Returning with writing allowed requests storage permission with code 1, and granting it
     * starts the service.
     */
    @Test
    public void soundsGoThroughWriteSettingsAndStoragePermissionAndShareTellsTheEpisode() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio576240 a = open().get();
        pump(() -> rows(a) == 5);

        contextItem(row(a, 0), "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.pump();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Row 0's item uri is the bare "tone.wav".
        assertSound("tone.wav", RingtoneManager.TYPE_RINGTONE);

        contextItem(row(a, 2), "Set as notification sound");
        assertSound(EPISODE_1, RingtoneManager.TYPE_NOTIFICATION);
        contextItem(row(a, 1), "Set as alarm sound");
        // A live stream is refused with a toast, and no service is started.
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // A podcast episode's share text puts its feed details in parentheses between the title
        // and the URI.
        contextItem(row(a, 2), "Share");
        assertEquals("Listening to Episode 1 (Weekly Podcast, Host 1, 2021) " + EPISODE_1, sharedText(a));
    }
}

/*
 * Robolectric tests that drive the Audio576209 activity against an AudioService taken from Device.
 * The service is given an empty Playlist before launch, yet after setup it holds three items: two
 * tones and a live stream. Each test acts through views, the toolbar menu or a row's long-press
 * context menu. It then pumps the device until the service state or a view changes, and checks
 * texts, visibility, stored preferences, toasts and started intents. The helpers at the end find
 * rows in the RecyclerView, pick context-menu entries by title, capture share intents and read
 * view text.
 */
package com.mivorio.dev844351.app1016744;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio576209Test {
    /**
     * URI the live row is expected to append to its share text; the track-info test also hands it
     * to Device.listen so the stream status can be served.
     */
    private static final String LIVE = "http://localhost:8732/live/";
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    /**
     * Helpers read the activity field, so it must be reassigned whenever the controller recreates
     * the screen, or they would query the destroyed instance.
     */
    private ActivityController<Audio576209> controller;
    private Audio576209 activity;
    private AudioService service;

    /**
     * The order matters: servers and the media-info provider exist before the activity starts, and
     * the service's playlist is set before the activity binds to it.
     */
    @Before
    public void open() throws Exception {
        StartScreen.startServers(app);
        // Every data source reports 10000 ms with no preparation delay, which is why playing
        // tracks show "0:10" as their total and the seek bar's max is 10000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        device = new Device();
        service = device.service(AudioService.class);
        // Starts from an empty list; opensWithPlaylistControlsAndMenu asserts three items after
        // launch, so the screen supplies its own rows.
        service.setPlaylist(new Playlist(new java.util.ArrayList<AudioItem>()));
        controller = Robolectric.buildActivity(Audio576209.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // Runs pending work once so tests begin from a settled screen.
        device.pump();
    }

    @Test
    public void opensWithPlaylistControlsAndMenu() {
        assertEquals("Tracks and Live Radio", activity.getSupportActionBar().getTitle());
        String[] titles = {"Morning Tone", "Evening Tone", "Live Radio"};
        String[] descriptions = {"A short tone", "The same tone, later", "The station's live stream"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }
        assertEquals(3, service.getPlaylist().size());
        assertControls("No track", "0:00", "0:00", false);
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());

        Menu menu = menu();
        // This screen has no feed to reload, so there is no refresh entry, while the shuffle and
        // repeat submenus are present.
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
        assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        assertEquals("Listening to colorAccent", shareText(() -> menu.performIdentifierAction(R.id.share, 0)));
    }

    /**
     * Two taps on next from the idle screen leave row 1 (Evening Tone) marked current in bold, and
     * play then starts that track.
     */
    @Test
    public void rowTapAndButtonsDrivePlayback() {
        click(R.id.next);
        click(R.id.next);
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
        click(R.id.play);
        awaitState(AudioService.State.Playing);
        assertControls("Evening Tone", "0:00", "0:10", true);

        row(0).performClick();
        awaitState(AudioService.State.Playing);
        assertControls("Morning Tone", "0:00", "0:10", true);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(10000, seekBar.getMax());
        // Advancing the main looper by 2 s moves playback 2000 ms; with max 10000, progress reads
        // 2000 and the label reads "0:02".
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));
        // Simulates a user drag to 5000 ms: the service seeks there, and 5000 / 1000 gives 5 s,
        // shown as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(5, service.getCurrentPosition() / 1000);
        assertEquals("0:05", text(activity.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        awaitState(AudioService.State.Paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        awaitState(AudioService.State.Playing);
        click(R.id.next);
        awaitTitle("Evening Tone");
        click(R.id.prev);
        awaitTitle("Morning Tone");
        assertEquals("Listening to Morning Tone", shareText(() -> menu().performIdentifierAction(R.id.share, 0)));

        // Only the live row adds its URI after the title in the share text; stopping clears the
        // title and puts both times back to "0:00".
        row(2).performClick();
        awaitTitle("Live Radio");
        assertEquals("Listening to Live Radio " + LIVE, shareText(() -> menu().performIdentifierAction(R.id.share, 0)));
        menu().performIdentifierAction(R.id.stop, 0);
        awaitState(AudioService.State.Stopped);
        assertControls("", "0:00", "0:00", false);
    }

    /**
     * Checks each indicator tap against the stored preference and its toast, then shows that menu
     * choices store modes without posting a new toast.
     */
    @Test
    public void shuffleAndRepeatAreStoredShownAndToasted() {
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        ImageButton play = activity.findViewById(R.id.play);
        // An indicator that is on takes the play button's colour filter; an indicator that is off
        // has a different one.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertMode("PLAYLIST_MODE", "SHUFFLE", "Shuffle is on");
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertMode("PLAYLIST_MODE", "SEQUENTIAL", "Shuffle is off");
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, switching the icon between the
        // repeat-one and repeat drawables.
        repeat.performClick();
        assertMode("REPEAT_MODE", "ONE_TRACK", "Repeating the current track");
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        repeat.performClick();
        assertMode("REPEAT_MODE", "ALL_TRACKS", "Repeating all tracks");
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertMode("REPEAT_MODE", "OFF", "Repeat is off");
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

        Menu menu = menu();
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        // The latest toast is still the one from the last indicator tap, which shows that menu
        // picks post no toast of their own.
        assertMode("PLAYLIST_MODE", "SHUFFLE", "Repeat is off");
        assertMode("REPEAT_MODE", "ONE_TRACK", "Repeat is off");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Called directly so the menu's check marks are refreshed from the stored modes before
        // they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertMode("PLAYLIST_MODE", "SEQUENTIAL", "Repeat is off");
        assertMode("REPEAT_MODE", "ALL_TRACKS", "Repeat is off");
    }

    /**
     * Row-menu Share matches the toolbar share, and Track info for the live row merges stream
     * status into the dialog.
     */
    @Test
    public void rowMenuSharesAndShowsTrackInfo() throws Exception {
        assertEquals("Listening to Morning Tone", shareText(() -> contextMenu(0, "Share")));
        assertEquals("Listening to Live Radio " + LIVE, shareText(() -> contextMenu(2, "Share")));
        Dialog info;
        // The dialog is awaited inside the block so the status fetch runs while the served stream
        // status is available.
        try (Closeable listeners = Device.listen(LIVE, 2)) {
            info = trackInfo(2);
        }
        // The title is the item title, a blank line, then the current song; empty sections such as
        // artist are hidden.
        assertEquals("Live Radio\n\nTest Station - Morning Tone, Part 1", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 2 (2 unique)\nPeak listeners: 2\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("The station's live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());

        // The dialog must be closed and removed before the next request, or the next showDialog
        // would reuse the prepared text.
        close(info);
        info = trackInfo(0);
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("A short tone", text(info, R.id.description_text));
        // A file track has no stream status, so the shoutcast section is gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * A local server on a free port (port 0) answers every path with an HTML page that is not a
     * status page and counts requests. Length 0 in sendResponseHeaders makes the reply chunked.
     * Asking for track info three times, once after recreation, must fetch only once.
     */
    @Test
    public void badStreamStatusPageIsFetchedOnceAlsoAcrossRotation() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer bad = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        bad.createContext("/", x -> {
            fetches.incrementAndGet();
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<html><body>Not a status page</body></html>".getBytes());
            x.close();
        });
        bad.start();
        AudioItem live = item(2);
        // Repoints the adapter's live item at the counting server; the same object has to survive
        // recreation for the third ask to reuse its result.
        live.uri = "http://localhost:" + bad.getAddress().getPort() + "/live/";
        // ask 0 fetches and fails, ask 1 reuses that outcome, and ask 2 recreates the screen first
        // and must still reuse it, so the count stays 1.
        for (int ask = 0; ask < 3; ask++) {
            if (ask == 2) {
                activity = controller.recreate().get();
                // It takes the service's list, with the same item.
                assertTrue(device.pumpUntil(() -> recycler().getAdapter() != null && item(2) == live
                        && recycler().findViewHolderForAdapterPosition(2) != null, 5000));
            }
            contextMenu(2, "Track info");
            // After the first ask, choosing Track info leaves no pending fetch task.
            assertTrue(ask == 0 || activity.infoTask == null);
            Dialog info = awaitTrackInfo();
            assertEquals("Live Radio", text(info, R.id.title_text));
            assertEquals("The station's live stream", text(info, R.id.description_text));
            // A failed status fetch still shows the dialog, just without a stream section.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            close(info);
        }
        assertEquals(1, fetches.get());
        bad.stop(0);
    }

    /**
     * Walks the sound path: the write-settings consent and the settings screen, then the storage
     * permission request, then the start of SetRingtoneService.
     */
    @Test
    public void setSoundGoesThroughWriteSettingsAndStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as ringtone");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("To set sounds, allow this app to modify system settings.", text(confirm, android.R.id.message));
        confirmOk();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.mivorio.dev844351.app1016744", settings.getDataString());
        // Coming back from settings while writing is still refused requests no storage permission.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        contextMenu(0, "Set as ringtone");
        confirmOk();
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        setCanWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, 0, null);
        // A denied storage permission starts no service; the next attempt, once granted, starts
        // one for Morning Tone as a ringtone.
        answerStorage(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).peekNextStartedService());
        contextMenu(0, "Set as ringtone");
        answerStorage(PackageManager.PERMISSION_GRANTED);
        assertSoundService("Morning Tone", RingtoneManager.TYPE_RINGTONE);

        // With the permission already held, no request is made, and the notification sound starts
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, "Set as notification sound");
        assertSoundService("Evening Tone", RingtoneManager.TYPE_NOTIFICATION);
        contextMenu(2, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // With no phone type, the Set as ringtone entry is absent from the row menu, so its index
        // is -1.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(-1, contextMenuIndex(0, "Set as ringtone"));
    }

    /**
     * After rotation, playback continues, the showing flag survives, and the restored values fill
     * the dialog again.
     */
    @Test
    public void rotationKeepsTrackInfoAndPlayback() {
        row(0).performClick();
        awaitState(AudioService.State.Playing);
        trackInfo(1);
        controller.recreate();
        activity = controller.get();
        assertTrue(device.pumpUntil(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE, 5000));
        assertTrue(activity.showingTrackInfo);
        // Robolectric's showDialog keeps dialogs out of the managed state Android restores itself.
        activity.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Evening Tone", text(info, R.id.title_text));
        assertEquals(AudioService.State.Playing, service.getState());
        assertControls("Morning Tone", "0:00", "0:10", true);
    }

    /**
     * Stopping before the service connects must still release the binding, leaving one fewer bound
     * connection.
     */
    @Test
    public void stopBeforeTheServiceConnectsUnbinds() {
        ActivityController<Audio576209> early = Robolectric.buildActivity(Audio576209.class).create().start();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        early.stop();
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * The permission request appears as an activity started for result with request code 1.
     * Replying with the names and results extras sends the answer through the activity's
     * permission-result path.
     */
    private void answerStorage(int result) {
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, ask.requestCode);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    /**
     * Checks the next started service's class, the item's title and the sound type, all read
     * without taking the intent off the queue.
     */
    private void assertSoundService(String title, int type) {
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        AudioItem item = start.getParcelableExtra(SetRingtoneService.AUDIO_ITEM);
        assertEquals(title, item.title);
        assertEquals(type, start.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        device.pump();
    }

    /**
     * Idles the main looper after the click so the work the click posts has run before the test
     * goes on.
     */
    private static void confirmOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the write-settings app op and asserts that canWrite agrees, so later steps know which
     * branch the screen takes.
     */
    private void setCanWrite(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
        assertEquals(mode == AppOpsManager.MODE_ALLOWED, Settings.System.canWrite(activity));
    }

    /**
     * Reads the preferences file the screen stores its modes in, and the latest toast.
     */
    private void assertMode(String key, String value, String toast) {
        assertEquals(value, app.getSharedPreferences("com.mivorio.dev844351.app1016744.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Play and pause are always checked as opposites: only one of them is visible.
     */
    private void assertControls(String title, String current, String total, boolean playing) {
        View root = activity.getWindow().getDecorView();
        assertEquals(title, text(root, R.id.track_title));
        assertEquals(current, text(root, R.id.time_current));
        assertEquals(total, text(root, R.id.time_total));
        assertEquals(playing ? View.GONE : View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, root.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Pressing OK must clear showingTrackInfo.
     */
    private void close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.showingTrackInfo);
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        activity.removeDialog(2);
    }

    private Dialog trackInfo(int position) {
        contextMenu(position, "Track info");
        return awaitTrackInfo();
    }

    /**
     * Waits for a showing dialog that has title_text, which the progress dialog and the
     * context-menu list lack.
     */
    private Dialog awaitTrackInfo() {
        assertTrue(device.pumpUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A long press shows the row menu as a list dialog; entries are matched by their text, giving
     * -1 when absent.
     */
    private int contextMenuIndex(int position, String title) {
        assertTrue(row(position).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fails unless the entry exists; the index serves as both position and id for the click.
     */
    private void contextMenu(int position, String title) {
        int index = contextMenuIndex(position, title);
        assertTrue(index >= 0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Consumes the next started activity, so each call sees only the intent its action started.
     */
    private String shareText(Runnable action) {
        action.run();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.pump();
    }

    private void awaitState(AudioService.State state) {
        assertTrue(device.pumpUntil(() -> service.getState() == state, 5000));
        device.pump();
    }

    private void awaitTitle(String title) {
        assertTrue(device.pumpUntil(() -> title.equals(text(activity.getWindow().getDecorView(), R.id.track_title))
                && service.getState() == AudioService.State.Playing, 5000));
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    /**
     * Works only for a row that is currently bound; otherwise the view holder is null.
     */
    private View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * String.valueOf turns the CharSequence into a String for comparison.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }
}

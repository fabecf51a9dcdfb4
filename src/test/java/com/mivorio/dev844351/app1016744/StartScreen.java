/*
 * Asks the package manager for MAIN/LAUNCHER activities in the app's own package and keeps the one
 * whose class name ends with a dot and the screen name. It builds that activity with Robolectric
 * and lets the looper run for three seconds. It then prints the toolbar title, list rows, track
 * title, times, button states and seek bar to standard output and saves the decor view as a PNG
 * under target/screenshots. PlaylistManagerTest also calls startServers() before each of its
 * tests.
 */
package com.mivorio.dev844351.app1016744;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.stubs.PodcastFeedServer;
import com.mivorio.stubs.StreamServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in servers, opens a launcher screen from the
 * app's own manifest as a phone would, and prints what it shows. -Dscreen=Audio576240 picks the
 * screen (default Audio576209). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    /**
     * Ports come from the app's own URL resources, so the servers listen where the app will
     * connect.
     */
    static void startServers(android.content.Context context) throws Exception {
        PodcastFeedServer.start(new URL(context.getString(R.string.podcast_feed_url)).getPort());
        StreamServer.start(new URL(context.getString(R.string.live_stream_url)).getPort());
    }

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        startServers(app);
        String screen = System.getProperty("screen", "Audio576209");
        Intent launch = null;
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        // Every entry is printed, and if more than one matches, the last one wins.
        for (ResolveInfo info : launchers) {
            System.out.println("launcher entry: " + info.activityInfo.name);
            if (info.activityInfo.name.endsWith("." + screen)) {
                launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(app, info.activityInfo.name);
            }
        }
        // Fails with the screen name rather than opening nothing.
        if (launch == null) {
            throw new IllegalArgumentException("no launcher entry " + screen);
        }
        Device device = new Device();
        // Loads the class by name, so any launcher screen in the manifest can be opened without
        // naming it in code.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // printing.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Let the playlist manager and the player settle.
        device.pumpUntil(() -> false, 3000);
        // The condition above never holds, so the pump always runs its full 3000 ms.
        print(activity);
        screenshot(activity, "target/screenshots/" + screen + ".png");
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        // Requires the screen to be an AppCompatActivity with a support action bar.
        System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // A list without an adapter counts as 0 rows.
        int count = adapter == null ? 0 : adapter.getItemCount();
        System.out.println("rows: " + count);
        // Only rows laid out as children are printed, which can be fewer than the row count above.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        System.out.println("track title: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageButton button = activity.findViewById(id);
            System.out.println("button " + activity.getResources().getResourceEntryName(id) + ": "
                    + (button.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                    + (button.isEnabled() ? ", enabled" : ", disabled"));
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("seek bar: " + seekBar.getProgress() + "/" + seekBar.getMax()
                + (seekBar.isEnabled() ? ", enabled" : ", disabled"));
    }

    /**
     * Returns an empty string when the view is not in this layout, so absent text views print
     * blank.
     */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }

    static void screenshot(Activity activity, String path) {
        try {
            View decor = activity.getWindow().getDecorView();
            // A zero-size decor view makes createBitmap throw, and the catch below turns that into
            // a printed message.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // The NATIVE graphics mode on the class lets this draw real pixels.
            decor.draw(new Canvas(bitmap));
            File file = new File(path);
            // Creates target/screenshots when it does not exist.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no screenshot here: " + e);
        }
    }
}

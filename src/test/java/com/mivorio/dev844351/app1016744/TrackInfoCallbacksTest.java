/*
 * Checks, on each of five audio screens, the callbacks a screen builds for its track info lookup:
 * a result listener for stream metadata and error pages, a track info listener, a plain-info
 * runnable and a failure runnable. Screen holds each screen's factories for these, and every test
 * loops over SCREENS. Each test opens the activity, shows progress dialog 3 by hand, fires one
 * callback, and then uses trackInfo to run the main looper and return track info dialog 2. The
 * dialog's sections are read through text, where a hidden section reads as null.
 */
package com.mivorio.dev844351.app1016744;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoCallbacksTest {

    /** A screen and its callbacks, built as the screen builds them. */
    private static final class Screen {
        final Class<? extends Activity> type;
        /**
         * Each factory takes the opened activity and casts it to the screen's own type; the first
         * three also take the audio item the callback reports on, while failed needs only the
         * activity.
         */
        final BiFunction<Activity, AudioItem, MetadataFetchTask.ResultListener> result;
        final BiFunction<Activity, AudioItem, TrackInfoListener> info;
        final BiFunction<Activity, AudioItem, Runnable> plain;
        final Function<Activity, Runnable> failed;
        /**
         * Reads the screen's lastBadUri field, where the result listener keeps an error page.
         */
        final Function<Activity, String> badPage;

        Screen(Class<? extends Activity> type, BiFunction<Activity, AudioItem, MetadataFetchTask.ResultListener> result,
                BiFunction<Activity, AudioItem, TrackInfoListener> info, BiFunction<Activity, AudioItem, Runnable> plain,
                Function<Activity, Runnable> failed, Function<Activity, String> badPage) {
            this.type = type;
            this.result = result;
            this.info = info;
            this.plain = plain;
            this.failed = failed;
            this.badPage = badPage;
        }
    }

    /**
     * All five screens expose the same callback shapes, so one entry per screen is enough for
     * every test to repeat its checks on it.
     */
    private static final List<Screen> SCREENS = Arrays.asList(
            new Screen(Audio576207.class, (a, i) -> new Audio576207$16((Audio576207) a, i),
                    (a, i) -> new Audio576207$17((Audio576207) a, i), (a, i) -> new Audio576207$18((Audio576207) a, i),
                    a -> new Audio576207$19((Audio576207) a), a -> ((Audio576207) a).lastBadUri),
            new Screen(Audio576209.class, (a, i) -> new Audio576209$16((Audio576209) a, i),
                    (a, i) -> new Audio576209$17((Audio576209) a, i), (a, i) -> new Audio576209$18((Audio576209) a, i),
                    a -> new Audio576209$19((Audio576209) a), a -> ((Audio576209) a).lastBadUri),
            new Screen(Audio576215.class, (a, i) -> new Audio576215$16((Audio576215) a, i),
                    (a, i) -> new Audio576215$17((Audio576215) a, i), (a, i) -> new Audio576215$18((Audio576215) a, i),
                    a -> new Audio576215$19((Audio576215) a), a -> ((Audio576215) a).lastBadUri),
            new Screen(Audio576216.class, (a, i) -> new Audio576216$16((Audio576216) a, i),
                    (a, i) -> new Audio576216$17((Audio576216) a, i), (a, i) -> new Audio576216$18((Audio576216) a, i),
                    a -> new Audio576216$19((Audio576216) a), a -> ((Audio576216) a).lastBadUri),
            new Screen(Audio576240.class, (a, i) -> new Audio576240$16((Audio576240) a, i),
                    (a, i) -> new Audio576240$17((Audio576240) a, i), (a, i) -> new Audio576240$18((Audio576240) a, i),
                    a -> new Audio576240$19((Audio576240) a), a -> ((Audio576240) a).lastBadUri));

    private final AudioItem stream = new AudioItem("http://localhost:8732/live/", "Live Radio", "The live stream",
            AudioItem.Type.STREAM);
    private final AudioItem track = new AudioItem("tone.wav", "Intro Tone", "A short tone", AudioItem.Type.ASSET);

    // Opens the screen; the callbacks then run with its progress dialog 3 showing, as when it fetches.
    private Activity open(Screen screen) {
        new Device();
        // setup() takes the activity through create, start and resume, so its views and managed
        // dialogs are ready for showDialog.
        return Robolectric.buildActivity(screen.type).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Visibility decides the result, not the text: a section that is GONE or INVISIBLE reads
        // as null, so assertNull means the section is hidden rather than empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // Runs the posted work: dialog 3 is removed and dialog 2 shows; returns dialog 2.
    private static Dialog trackInfo(Activity activity) {
        ShadowLooper.idleMainLooper();
        // A null result for id 3 shows that the progress dialog is no longer among the activity's
        // managed dialogs.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static TrackInfo info(String artist) {
        // Only the artist varies. Album, year and genre are fixed, so the screen-specific fourth
        // section can be told apart by its value: 1999 for the year, Jazz for the genre.
        TrackInfo info = new TrackInfo();
        info.artist = artist;
        info.album = "Album";
        info.year = "1999";
        info.genre = "Jazz";
        return info;
    }

    @Test
    public void resultShowsStreamInfoAndCodesMinus1And3RecordBadPage() {
        for (Screen screen : SCREENS) {
            Activity activity = open(screen);
            MetadataFetchTask.ResultListener listener = screen.result.apply(activity, stream);
            // On a fresh screen, code -2 records nothing, so lastBadUri stays null.
            listener.onError("<html>other</html>", -2);
            assertNull(screen.badPage.apply(activity));
            listener.onError("<html>1</html>", -1);
            assertEquals("<html>1</html>", screen.badPage.apply(activity));
            listener.onError("<html>3</html>", -3);
            // A -2 that comes after the -3 keeps the page from -3, so other codes neither record a
            // page nor clear one.
            listener.onError("<html>other</html>", -2);
            assertEquals("<html>3</html>", screen.badPage.apply(activity));

            // Dialog 3 stands in for the running fetch, so trackInfo can check that the result
            // removed it.
            activity.showDialog(3);
            // The expected text below holds these values: 4 listeners, 3 unique, 9 peak, 100
            // maximum and 128 kbps, and the song Song A follows the item title after a blank line.
            listener.onResult(new StreamMetadata(4, 1, 9, 100, 3, 128, "Song A"));
            Dialog dialog = trackInfo(activity);
            // The screen's simple name is the failure message, so a failure tells which of the
            // five screens broke.
            assertEquals(screen.type.getSimpleName(), "Live Radio\n\nSong A", text(dialog, R.id.title_text));
            assertEquals("Stream is online\nListeners: 4 (3 unique)\nPeak listeners: 9\nMaximum listeners: 100"
                    + "\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals("The live stream", text(dialog, R.id.description_text));
            // When the stream metadata fills the dialog, the artist section stays hidden.
            assertNull(text(dialog, R.id.artist_text));
        }
    }

    @Test
    public void trackInfoFillsDialog2AndNullBlanksIt() {
        for (Screen screen : SCREENS) {
            Activity activity = open(screen);
            activity.showDialog(3);
            // For the track item, the title and description come from the item and the artist and
            // album come from TrackInfo.
            screen.info.apply(activity, track).onTrackInfo(info("Artist"));
            Dialog dialog = trackInfo(activity);
            assertEquals(screen.type.getSimpleName(), "Intro Tone", text(dialog, R.id.title_text));
            assertEquals("Artist", text(dialog, R.id.artist_text));
            assertEquals("Album", text(dialog, R.id.album_text));
            // Screen 576207 shows the genre in the 4th section, the others the year.
            assertEquals(screen.type == Audio576207.class ? "Jazz" : "1999", text(dialog, R.id.year_text));
            // A TrackInfo fill hides the Shoutcast section.
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("A short tone", text(dialog, R.id.description_text));

            // Robolectric prepares a managed dialog only when it creates it.
            activity.removeDialog(2);
            activity.showDialog(3);
            // A null TrackInfo still shows the item's title and description, but hides the artist,
            // the album and the year or genre section.
            screen.info.apply(activity, stream).onTrackInfo(null);
            dialog = trackInfo(activity);
            assertEquals("Live Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.artist_text));
            assertNull(text(dialog, R.id.album_text));
            assertNull(text(dialog, R.id.year_text));
            assertEquals("The live stream", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void plainInfoShowsTitleAndDescriptionOnly() {
        for (Screen screen : SCREENS) {
            Activity activity = open(screen);
            activity.showDialog(3);
            // Filling dialog 2 once with an artist and album means the plain run after it must
            // hide those sections, not keep what an earlier fill showed.
            screen.info.apply(activity, stream).onTrackInfo(info("Artist"));
            trackInfo(activity);
            // Robolectric prepares a managed dialog only when it creates it.
            activity.removeDialog(2);
            activity.showDialog(3);
            // The plain runnable for the track item shows only the item's title and description.
            screen.plain.apply(activity, track).run();
            Dialog dialog = trackInfo(activity);
            assertEquals(screen.type.getSimpleName(), "Intro Tone", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.artist_text));
            assertNull(text(dialog, R.id.album_text));
            assertEquals("A short tone", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void failureClosesProgressWithToast() {
        for (Screen screen : SCREENS) {
            Activity activity = open(screen);
            activity.showDialog(3);
            // Clearing the recorded toasts makes the latest toast checked below the one this call
            // shows.
            ShadowToast.reset();
            // The failure runnable takes only the activity: it removes progress dialog 3 and shows
            // a long toast.
            screen.failed.apply(activity).run();
            assertNull(screen.type.getSimpleName(), shadowOf(activity).getDialogById(3));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        }
    }
}

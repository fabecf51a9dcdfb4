/*
 * Sends SetRingtoneService one request per case and checks whether it broadcasts RINGTONE_SET or
 * ERROR, and what it stores as the default sound. setUp() registers a receiver that records each
 * broadcast as its action with the prefix cut off. It also builds the three-item Audio576209 list
 * whose items and folder the requests carry. set() starts the service, pumps up to 10 seconds for
 * a broadcast and returns the oldest one recorded.
 */
package com.mivorio.dev844351.app1016744;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev844351.app1016744.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private Device device;
    private Playlist list;

    @Before
    public void setUp() {
        device = new Device();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        list = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio576209_track_files,
                R.array.Audio576209_track_titles, R.array.Audio576209_track_descriptions, R.array.Audio576209_track_types).build();
    }

    private String set(AudioItem item, int type) {
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", list.folder).putExtra(P + "RINGTONE_TYPE", type));
        assertTrue(device.pumpUntil(() -> !got.isEmpty(), 10000));
        // Removing it leaves the list empty for the next call's wait.
        return got.remove(0);
    }

    @Test
    public void setsTheItemAsNotificationSound() throws Exception {
        assertEquals("RINGTONE_SET", set(list.getItem(0), RingtoneManager.TYPE_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound is a content URI, queried for its row and opened for its
        // bytes.
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null);
             InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertTrue(row.moveToFirst());
            assertEquals("Morning Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // Marked as a notification sound only, not as a ringtone.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            // The stored copy has the asset's full length.
            assertEquals(app.getAssets().openFd("tone.wav").getLength(), copy.readAllBytes().length);
        }
    }

    @Test
    public void missingAssetOrLiveStreamIsAnError() {
        // An asset item naming a file that does not exist fails.
        assertEquals("ERROR", set(new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE));
        // The third item, which PlaylistManagerTest expects to be the live stream, fails too, and
        // after both failures no default ringtone is set.
        assertEquals("ERROR", set(list.getItem(2), RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}

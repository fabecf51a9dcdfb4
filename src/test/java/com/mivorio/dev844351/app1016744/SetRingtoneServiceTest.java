package com.mivorio.dev844351.app1016744;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev844351.app1016744.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private Device device;
    private Playlist list;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // Robolectric's FakeMediaProvider refuses a delete by selection; the resolver then records the rows.
        ShadowContentResolver.registerProviderInternal("media", null);
        device = new Device();
        list = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio576209_track_files,
                R.array.Audio576209_track_titles, R.array.Audio576209_track_descriptions, R.array.Audio576209_track_types).build();
    }

    private String set(AudioItem item, int type) {
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", list.folder).putExtra(P + "RINGTONE_TYPE", type));
        assertTrue(device.pumpUntil(() -> !got.isEmpty(), 10000));
        return got.remove(0);
    }

    @Test
    public void setsTheItemAsNotificationSound() throws Exception {
        assertEquals("RINGTONE_SET", set(list.getItem(0), RingtoneManager.TYPE_NOTIFICATION));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.wav");
        assertEquals(app.getAssets().openFd("tone.wav").getLength(), copy.length());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Morning Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(inserts.get(0).getUri() + "/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void missingAssetOrLiveStreamIsAnError() {
        assertEquals("ERROR", set(new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE));
        assertEquals("ERROR", set(list.getItem(2), RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}

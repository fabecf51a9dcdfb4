/*
 * Robolectric tests that drive AudioCacheService through started intents and direct calls, record
 * its local broadcasts with listen, and wait on them with Device.pumpUntil. One test downloads a
 * slowly served file while watching the progress notification and the status broadcasts, then
 * deletes it with no network. One switches between, saves, reloads and merges named cache files.
 * One checks that a download queued while one cache file was selected is written into that file
 * after another is selected.
 */
package com.mivorio.dev844351.app1016744;

import static com.mivorio.dev844351.app1016744.FileDownloaderTest.P;
import static com.mivorio.dev844351.app1016744.FileDownloaderTest.listen;
import static com.mivorio.dev844351.app1016744.FileDownloaderTest.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own Device. The cache comes
     * from device.service, so it is the same instance that pump hands started intents to.
     */
    final Device device = new Device();
    final AudioCacheService cache = device.service(AudioCacheService.class);

    @After
    public void after() {
        FileDownloaderTest.tearDown(device);
    }

    /**
     * Builds an explicit service intent whose action is P plus "AudioCache.action." plus name,
     * with the URI in the FROM_URI extra; actions that take no URI pass null.
     */
    private Intent action(String name, String uri) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Pumps for up to 20 seconds until exactly count broadcasts of that action have arrived.
     * Because it tests equality, a caller asks for the running total, e.g. 2 for the second ERROR.
     */
    private boolean await(List<Intent> got, String action, int count) {
        return device.pumpUntil(() -> of(got, action).size() == count, 20000);
    }

    @Test
    public void downloadsThenDeletes() throws Exception {
        String uri = FileDownloaderTest.serve() + "slow.mp3";
        List<Intent> got = listen("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(action("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda below store the last notification it read, for the
        // assertions that follow.
        Notification[] shown = new Notification[1];
        // Waits until the download notification reports progress 4194304 against a maximum of
        // 5000000. This check comes before gate.countDown(), after which the test waits for
        // DOWNLOADED, so the notification is read mid-download.
        assertTrue(device.pumpUntil(() -> (shown[0] = shadowOf(notifications).getNotification(
                R.id.audio_download_notification)).extras.getInt(Notification.EXTRA_PROGRESS) == 4194304, 20000));
        assertEquals(5000000, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        FileDownloaderTest.gate.countDown();
        assertTrue(await(got, "AudioCache.broadcast.DOWNLOADED", 1));

        // Each status broadcast carries STATUS; joined, they must read QUEUED, DOWNLOADING,
        // DOWNLOADED in that order with no repeats.
        assertEquals("QUEUED DOWNLOADING DOWNLOADED", of(got, "AudioCache.broadcast.STATUS_CHANGE").stream()
                .map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.joining(" ")));
        String path = of(got, "AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH");
        assertEquals(FileDownloaderTest.AUDIO.length, new File(path).length());
        assertEquals(new File(path).getName(), shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The first broadcast the app sent is the "autoplay" PendingIntent passed as
        // AUTOPLAY_INTENT.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // already cached: nothing is queued, so the service leaves the foreground again
        app.startService(action("DOWNLOAD", uri));
        device.pump();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // deleting a cached file needs no network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.startService(action("DELETE", uri));
        assertTrue(await(got, "AudioCache.broadcast.DELETED", 1));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        // Deleting removes the file and the downloaded flag but keeps the item, now READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        String old = "Audio576209_cache.dat";
        String key = "http://localhost/old.mp3";
        List<Intent> got = listen("AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "AudioCacheLoader.broadcast.LOADED");
        // Each selectFile is followed by a wait for one more ERROR broadcast, so the count passed
        // to await grows with each switch.
        cache.selectFile(old);
        assertTrue(await(got, "AudioCache.broadcast.ERROR", 1));
        cache.setDownloaded(key, true);
        cache.setStatus(key, CacheItem.Status.READY);
        app.startService(action("SAVE_CACHE", null));
        assertTrue(await(got, "AudioCache.broadcast.SAVED", 1));
        cache.selectFile("audio_cache.dat");
        assertTrue(await(got, "AudioCache.broadcast.ERROR", 2));
        // After switching to audio_cache.dat, the key set while the old file was selected is
        // absent from the current map.
        assertFalse(cache.hasItem(key));

        // Holding the map registered under the old name lets the test show that LOAD_CACHE
        // replaces it with a new instance that still has the key, while the current map stays
        // without it.
        AudioCacheMap kept = AudioCacheService.getCacheMap(old);
        app.startService(action("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", old));
        assertTrue(await(got, "AudioCacheLoader.broadcast.LOADED", 1));
        assertNotSame(kept, AudioCacheService.getCacheMap(old));
        assertTrue(AudioCacheService.getCacheMap(old).isDownloaded(key));
        assertFalse(cache.hasItem(key));

        // Merging brings the old file's entries into the current map, deletes the old file and
        // unregisters its map. The current map stays the one registered for audio_cache.dat.
        cache.mergeFile(old);
        assertTrue(await(got, "AudioCache.broadcast.LOADED", 1));
        assertTrue(device.pumpUntil(() -> !app.getFileStreamPath(old).exists(), 20000));
        assertTrue(cache.isDownloaded(key));
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertNull(AudioCacheService.getCacheMap(old));
        // Merging a file that is already merged and gone starts no service.
        cache.mergeFile(old);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = FileDownloaderTest.serve() + "a.mp3";
        List<Intent> got = listen("AudioCache.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED");
        // b.dat records the URI as READY before a.dat is selected; the comment below relies on
        // this.
        cache.selectFile("b.dat");
        assertTrue(await(got, "AudioCache.broadcast.ERROR", 1));
        cache.setStatus(uri, CacheItem.Status.READY);
        cache.selectFile("a.dat");
        assertTrue(await(got, "AudioCache.broadcast.ERROR", 2));
        // queued for a.dat; b.dat lists the URI too, so its events still reach the service
        cache.download(uri);
        cache.selectFile("b.dat");
        assertTrue(await(got, "AudioCacheUpdater.broadcast.SAVED", 1));

        // Reads a.dat straight from disk to confirm that the finished download, its status and its
        // file path were written there.
        AudioCacheMap other = AudioCacheMap.readFile(app.getFileStreamPath("a.dat"));
        assertTrue(other.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
        assertEquals(FileDownloaderTest.AUDIO.length, new File(other.getPath(uri)).length());
    }
}

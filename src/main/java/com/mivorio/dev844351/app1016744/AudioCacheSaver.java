package com.mivorio.dev844351.app1016744;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files dir, then broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED (stopped before it
 * wrote) or ERROR, each with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev844351.app1016744.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev844351.app1016744.AudioCacheSaver.broadcast.";

    /** The channel AudioCacheService creates for its download notification. */
    static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5ca7e1;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires this within a few seconds of the start.
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        startForeground(NOTIFICATION_ID, workNotification(this, filename));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        String result;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                map.writeFile(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a file name with a path separator
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent local = new Intent(BROADCAST_PREFIX + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel
     * (AudioCacheService, which starts them, has created it).
     */
    static Notification workNotification(Context context, String text) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(text != null ? text : "")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}

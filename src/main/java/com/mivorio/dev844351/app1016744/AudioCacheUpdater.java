package com.mivorio.dev844351.app1016744;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one
 * (action SET_DOWNLOADED): KEY becomes downloaded at PATH in AUDIO_CACHE_FILENAME. The map
 * registered under that name is used when there is one, else the file is read (or a new map
 * started); the map is then written back. Broadcasts AudioCacheUpdater.broadcast.SAVED,
 * CANCELLED or ERROR with all request extras (so KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev844351.app1016744.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev844351.app1016744.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev844351.app1016744.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev844351.app1016744.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev844351.app1016744.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 0x5ca7e2;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires this within a few seconds of the start.
        String filename = intent != null ? intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME) : null;
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this, filename));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = "ERROR";
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFile(file) : new AudioCacheMap(null);
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // the same record AudioCacheService makes for a download of its current file
                    map.setPath(key, path);
                    map.setDownloaded(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.writeFile(file);
                    result = "SAVED";
                }
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a file name with a path separator
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent local = new Intent(BROADCAST_PREFIX + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            local.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}

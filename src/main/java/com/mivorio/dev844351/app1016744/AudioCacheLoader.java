/*
 * Loads one cache file on the service's worker thread. onHandleIntent reduces each request to a
 * single result word, and the broadcast action is the prefix plus that word. onDestroy sets the
 * cancelled flag, so a service stopped while reading never registers the map.
 */
package com.mivorio.dev844351.app1016744;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir, registers the map with
 * AudioCacheService.putCacheMap(FILENAME, map) and broadcasts AudioCacheLoader.broadcast.LOADED,
 * or FILE_NOT_FOUND, ERROR, or CANCELLED (stopped before it registered the map). Every broadcast
 * carries FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev844351.app1016744.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev844351.app1016744.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.";

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // A null intent or a missing extra gives false.
        boolean mergeAndDelete = intent != null && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A missing or empty name skips the disk and still broadcasts ERROR, with a null FILENAME.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                File file = getFileStreamPath(filename);
                if (!file.exists()) {
                    result = "FILE_NOT_FOUND";
                } else {
                    AudioCacheMap map = AudioCacheMap.readFile(file);
                    // This is checked only after readFile, which can take the longest, so a stop
                    // during the read still prevents registration.
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.putCacheMap(filename, map);
                        result = "LOADED";
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a file name with a path separator
                e.printStackTrace();
                result = "ERROR";
            }
        }

        // For example, result LOADED gives the action
        // "com.mivorio.dev844351.app1016744.AudioCacheLoader.broadcast.LOADED".
        Intent local = new Intent(BROADCAST_PREFIX + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILENAME, filename);
        local.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}

package com.mivorio.dev844351.app1016744;

/**
 * One record of an AudioCacheMap: the state of one URI in the cache. cached is the "downloaded"
 * flag of the map (the file at path holds the whole download); fileName is the last segment of
 * path. progress is the playback position the screens reset through AudioCacheService.setProgress.
 */
public class CacheItem {

    /** Cache and playback states; name() is sent in the STATUS_CHANGE broadcast and saved. */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile boolean cached;
    public volatile String fileName = "";
    public volatile String path = "";
    public volatile Status status = Status.NONE;
    public volatile int progress;

    /** A record with nothing in it (status NONE, not cached, no file). */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.path = path;
        item.status = status;
        item.progress = progress;
        return item;
    }
}

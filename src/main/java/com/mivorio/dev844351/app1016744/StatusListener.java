package com.mivorio.dev844351.app1016744;

/**
 * Told about every status set on an AudioCacheMap entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}

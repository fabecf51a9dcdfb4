package com.mivorio.dev844351.app1016744;

/**
 * Something that can record the cache state of a URI key (AudioCacheService).
 */
public interface PendingRequest {
    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean downloaded);
}

package com.mivorio.dev844351.app1016744;

/**
 * Receives the end of a file's metadata task on the UI thread, as StreamMetadata.empty(): a file
 * has no stream status.
 */
public interface MetadataTaskCallbacks {
    void onMetadataRetrieved(StreamMetadata metadata);
}

package com.mivorio.dev844351.app1016744;

/**
 * Receives the result of any metadata task on the UI thread: the stream status for a live stream,
 * StreamMetadata.empty() for a file or when the stream status could not be read.
 */
public interface MetadataTaskCallbacks {
    void onMetadataRetrieved(StreamMetadata metadata);
}

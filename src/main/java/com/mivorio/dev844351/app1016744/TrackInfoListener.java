package com.mivorio.dev844351.app1016744;

/**
 * Receives the tags an AssetMetadataTask or RemoteMetadataTask read, on the UI thread.
 */
public interface TrackInfoListener {
    /**
     * @param trackInfo the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}

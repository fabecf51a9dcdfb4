package com.mivorio.dev844351.app1016744;

/**
 * How podcast episodes are played: streamed from their URL, or downloaded to the cache first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}

package com.mivorio.dev844351.app1016744;

/**
 * How podcast episodes are played: streamed from their URL.
 */
public enum StreamType {
    STREAM
}

package com.mivorio.dev844351.app1016744;

/**
 * Status of a live stream as its Shoutcast server reports it on the 7.html page: listener counts,
 * bitrate and the song now playing.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the server has a source connected. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The "no metadata" result. Callers compare against it by identity, so it is one shared
     * instance.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing; empty when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}

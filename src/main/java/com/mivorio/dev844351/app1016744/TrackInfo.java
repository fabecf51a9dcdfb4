package com.mivorio.dev844351.app1016744;

/**
 * Tags read from an audio file; a field is null when the file does not have that tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}

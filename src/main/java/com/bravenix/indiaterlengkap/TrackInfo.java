package com.bravenix.indiaterlengkap;

/**
 * A file's own tags, as the track-info helpers show them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}

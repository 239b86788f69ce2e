package com.talsaTec;

/**
 * Tags of one track; a field is null when the tag is empty or absent.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}

/*
 * Plain mutable holder with no checks; any field may be null.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * A track's artist, album and year tags.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}

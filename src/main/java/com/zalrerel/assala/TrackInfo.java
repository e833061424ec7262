/*
 * Immutable holder of four tag strings. TrackInfoTask.readTags fills it with empty strings for
 * missing tags, so its fields are never null on that path.
 */
package com.zalrerel.assala;

/** The tags of a track (title, artist, album, year) as a track info task found them; blank where none. */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

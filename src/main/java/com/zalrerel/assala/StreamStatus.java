/*
 * An immutable snapshot of the figures on a stream's status page, built by the status page parser.
 * One shared instance, all zeros with a blank title, marks that no status is known.
 */
package com.zalrerel.assala;

/** The statistics a live stream's status page gives: online flag, listener counts, bitrate and song title. */
public class StreamStatus {

    /**
     * Screens compare statuses by identity, so a parsed status that happens to be all zeros is
     * still told apart from this one.
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    /** 1 while the stream is up. */
    public final int online;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so statuses are created inside this package, for example by
     * StreamStatusTask's parser.
     */
    StreamStatus(int online, int currentListeners, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one status that stands for "no status known"; screens compare it by identity. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /** The title the stream is playing, blank when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}

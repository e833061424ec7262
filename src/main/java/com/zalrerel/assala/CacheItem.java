/*
 * Holds one cache index record as plain mutable fields. A new record or empty() has no file (""),
 * downloaded false, state NONE and progress 0. Callers can therefore read a record's state without
 * a null check.
 */
package com.zalrerel.assala;

/** One entry of the offline cache index: its file, whether that is downloaded, its state and progress. */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED }

    public String filePath = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** The stored playback position. */
    public int progress;

    /** An item with no file, as for a url the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

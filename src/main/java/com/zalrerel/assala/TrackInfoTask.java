/*
 * Shared base for the AsyncTask look-ups of track tags. A subclass's doInBackground stores any
 * RuntimeException in failure and reads tags with readTags; its onPostExecute calls deliver, which
 * picks onFetchError or onTrackInfo. Because the default onFetchError turns an error into blank
 * tags, a listener that implements only onTrackInfo gets exactly one call either way.
 */
package com.zalrerel.assala;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/** Base of the look-ups behind a screen's track info dialog; the screen keeps the running one to cancel it. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives the tags of a track once, on the main thread, with blank fields when none were found. */
    public interface Listener {
        void onTrackInfo(TrackInfo info);

        /** The look-up failed, with this message (null when it has none); by default the tags show blank. */
        default void onFetchError(String errorMessage) {
            // Four empty strings, the same as readTags gives for a source that has no tags.
            onTrackInfo(new TrackInfo("", "", "", ""));
        }
    }

    /** What made the look-up fail, or null when it read the track. */
    RuntimeException failure;

    /** Hands the listener the tags, or the failure's message when the look-up failed. */
    void deliver(Listener listener, TrackInfo info) {
        // A recorded failure takes precedence, so any info passed in alongside it is dropped.
        if (failure != null) {
            listener.onFetchError(failure.getMessage());
        } else {
            listener.onTrackInfo(info);
        }
    }

    /** The tags of the source the retriever was given (blank when it has none), then releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // All four tags are read before release, because a released retriever can no longer be
        // queried.
        TrackInfo info = new TrackInfo(
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        // The info is returned whether or not release throws.
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a tag the source lacks; that null becomes an empty
        // string.
        return value != null ? value : "";
    }
}

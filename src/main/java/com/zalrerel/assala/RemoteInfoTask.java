/*
 * Looks up a remote track's tags in the background. doInBackground points a MediaMetadataRetriever
 * at the url and reads the tags through the base class. onPostExecute then hands the result, or
 * the recorded failure, to the listener on the main thread.
 */
package com.zalrerel.assala;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a remote track from its url. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the headers form is the one that takes http urls
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // unreachable or not audio
            failure = e;
        }
        // This line also runs after a failed setDataSource; deliver then reports the stored
        // failure instead of the tags returned here.
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(listener, info);
    }
}

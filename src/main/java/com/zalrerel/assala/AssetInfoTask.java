/*
 * Runs on TrackInfoTask's background thread: it points a MediaMetadataRetriever at the asset's
 * byte range, reads the tags through readTags and closes the descriptor. The result then goes to
 * the listener on the main thread through deliver.
 */
package com.zalrerel.assala;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled asset track from its AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select this asset inside the packed file that the descriptor
            // shares with the app's other assets.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            // not a file the retriever can read
            failure = e;
        }
        TrackInfo info = readTags(retriever);
        try {
            files[0].close();
        } catch (IOException e) {
            // the tags are read already
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(listener, info);
    }
}

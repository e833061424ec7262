/*
 * Lists the calls a screen makes through its binding to the cache service: download, cancel and
 * delete for a cached url, and switch and merge for the index files.
 */
package com.zalrerel.assala;

import android.app.PendingIntent;

/** What a screen asks of the bound offline cache service. */
public interface AudioCacheClient {
    boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUrl);

    void cancelDownload(String fromUrl);

    boolean deleteCache(String fromUrl);

    /** Makes filename (in the app's private files) the cache index in use. */
    void switchFile(String filename);

    /** Merges the index in filename into the one in use, then deletes that file. */
    void mergeCache(String filename);
}

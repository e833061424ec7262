/*
 * Records a finished download. It takes the open map from AudioCacheService if the file is
 * registered, else reads it from disk or starts a new one, then sets the item's path, flag and
 * state and writes the whole map back to the same file.
 */
package com.zalrerel.assala;

import android.content.Intent;

import java.io.IOException;

/** Service that marks an item downloaded in a cache index AudioCacheService does not have open; foreground like its base. */
public class AudioCacheUpdater extends AudioCacheSaver {

    /**
     * Marks KEY downloaded at PATH in AUDIO_CACHE_FILENAME's registered map if there is one, else in
     * the file, then saves the file. Broadcasts SAVED or ERROR with the extras it came with (KEY,
     * PATH, AUTOPLAY, AUTOPLAY_INTENT).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrerel.assala.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalrerel.assala.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing file starts an empty map, so the first download creates the index
                // file.
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra("com.zalrerel.assala.extra.PATH"));
            // Setting the flag to true never deletes a file; only a true-to-false change does.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            send(intent, "com.zalrerel.assala.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            send(intent, "com.zalrerel.assala.AudioCacheUpdater.broadcast.ERROR");
        }
    }
}

package com.zalrerel.assala;

import android.content.Intent;

import java.io.IOException;

/**
 * Service that marks KEY downloaded at PATH in the cache index AUDIO_CACHE_FILENAME, which is not
 * the one AudioCacheService has open: in its registered map if there is one, else in the file,
 * then saves the file. Broadcasts SAVED or ERROR with the extras it was started with (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Foreground like the saver it extends.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrerel.assala.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalrerel.assala.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra("com.zalrerel.assala.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            send(intent, "com.zalrerel.assala.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            send(intent, "com.zalrerel.assala.AudioCacheUpdater.broadcast.ERROR");
        }
    }
}

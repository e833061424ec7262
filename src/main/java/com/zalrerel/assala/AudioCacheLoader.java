/*
 * Loads an index on the IntentService worker thread, one intent at a time, and puts the result in
 * AudioCacheService's registry so other code can look it up by filename. Listeners learn the
 * outcome from the suffix of the local broadcast action.
 */
package com.zalrerel.assala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service that reads a cache index file and registers it with AudioCacheService. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads FILENAME from the app's private files, registers it with AudioCacheService.putCache, and
     * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras it came with (FILENAME, MERGE_AND_DELETE).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
        String result = "LOADED";
        try {
            // On a missing or unreadable file nothing is registered, so a map already held under
            // the same name stays.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies the incoming extras, so receivers get FILENAME back to match the reply
        // to their request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zalrerel.assala.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}

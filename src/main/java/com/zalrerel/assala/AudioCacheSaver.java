/*
 * Writes a registered index to its file on the IntentService worker thread, after onStartCommand
 * puts the service in the foreground with a notification on the audio_cache channel. The result
 * goes out as a local broadcast carrying the original extras. AudioCacheUpdater reuses
 * onStartCommand and send.
 */
package com.zalrerel.assala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Service that writes the cache index registered under FILENAME to that file. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService: it goes foreground (on AudioCacheService's channel) at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground must follow startForegroundService within a short time or the system
        // stops the app; calling it in onStartCommand covers every intent before its work is
        // queued.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the map of AudioCacheService.getCache(FILENAME) to FILENAME in the app's private files,
     * and broadcasts SAVED or ERROR with the extras it came with.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
        try {
            // write copies the map first, so the service may keep changing it during the save.
            AudioCacheService.getCache(filename).write(this, filename);
            send(intent, "com.zalrerel.assala.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            send(intent, "com.zalrerel.assala.AudioCacheSaver.broadcast.ERROR");
        }
    }

    /** Broadcasts action with the extras of intent. */
    final void send(Intent intent, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}

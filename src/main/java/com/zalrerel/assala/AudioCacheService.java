/*
 * Keeps an in-memory map from audio URLs to cache items for one named cache file, and coordinates
 * worker services that download, save, load and update those items. Requests arrive through
 * onStartCommand or the bound AudioCacheClient methods. The service starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater with intents. Their results come back as
 * local broadcasts to four inner receivers registered in onCreate, which update shared state and
 * re-announce events as AudioCache.broadcast.* intents. savingFile and loadingFile block duplicate
 * save and load requests, pendingDownloads and queuedDownloads decide when to save and leave the
 * foreground, and the static cacheMaps registry hands AudioCacheMap instances between steps by
 * file name.
 */
package com.zalrerel.assala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The active map is cacheMap, and it belongs to currentFile. Every inner receiver and public
 * method reads or replaces these two fields, so they must change together, as switchTo and the
 * merge path in AudioCacheLoaderReceiver do.
 */
public class AudioCacheService extends Service implements AudioCacheClient {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is running, or "" when none is. startSave skips a request
     * for this name, and AudioCacheSaverReceiver ignores any result whose file name differs from
     * it.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is running, or "". loadFile skips a request for this name,
     * and loader CANCELLED and ERROR results only count when they match it.
     */
    private String loadingFile;
    /**
     * Millisecond timestamps compared by hasChanged. For example, a status change at 5000 after a
     * save at 4000 means unsaved changes, and a later SAVED result at 6000 clears that again.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * When pendingFile is non-empty, it is loaded as soon as the running save ends, whether the
     * save succeeds, is cancelled or fails.
     */
    private String currentFile = "", pendingFile = "";
    /**
     * Count of downloads this service still waits for. startDownload raises it, and each tracked
     * end event lowers it. Reaching zero saves the map if it changed and leaves the foreground;
     * the value is clamped so it never stays below zero.
     */
    private int pendingDownloads;
    /**
     * URLs whose download is in flight. The set is null rather than empty when no URL is queued,
     * so every reader checks for null first.
     */
    private Set<String> queuedDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate before any receiver is registered. All incoming worker results and all
     * outgoing events of this service travel through it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static registry shared by every instance, keyed by cache file name. It is created on first
     * put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When non-null, it gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener listener;

    /**
     * An empty or null name is ignored, and a null map removes the entry. The removal is needed
     * because ConcurrentHashMap rejects null values.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Equal timestamps count as saved, so only a change stamped strictly after the last completed
     * save makes this true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles AudioCacheSaver results, but only for the save named in savingFile; results for any
     * other file are dropped. Every outcome clears savingFile and then starts the deferred
     * pendingFile load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrerel.assala.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // Stamped when the save completes, so hasChanged turns false and saveIfChanged
                    // skips the next call until another change occurs.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    // savingFile is cleared before loadFile runs, so a save requested later is not
                    // blocked by the finished one.
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.zalrerel.assala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.zalrerel.assala.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A load flagged MERGE_AND_DELETE, started by
     * mergeCache, folds another file's map into the active one and then removes that file. A plain
     * load applies only when it is for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrerel.assala.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.zalrerel.assala.extra.MERGE_AND_DELETE", false)) {
                        // The current file is never merged into itself.
                        if(filename.length() > 0 && !filename.equals(currentFile)) {
                            // Expects the loaded map to be in the registry under the loaded name;
                            // if it is missing, the result is dropped and nothing is broadcast.
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            if (map != null) {
                                map.mapListener = mapListener;
                                map.statusListener = statusListener;
                                // The old active map is merged into the loaded one, and the loaded
                                // object then becomes cacheMap. Both object identities are
                                // compared, so a map is never merged with itself.
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                // Re-registers the merged map under currentFile, so later saves
                                // and switches of the current file find the combined contents.
                                putCache(currentFile, cacheMap);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, where the merged file is expected to
                                // live.
                                File f = getFileStreamPath(filename);
                                String fn = f.getAbsolutePath();
                                if (f.exists()) {
                                    // the merged file is deleted, the result is ignored
                                    DeleteFileTask t = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                        }
                                    });
                                    t.execute(fn);
                                }
                                // Flags the merged file as not found, so mergeCache never requests
                                // it again, even if the asynchronous delete fails.
                                setNotFound(AudioCacheService.this, filename);
                                // The merged file's entry is dropped from the registry because its
                                // contents now live under currentFile.
                                if (filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Marks the map changed, so the merged result is written by the
                                // next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    } else if(filename.equals(currentFile)) {
                        // switchTo with mergeAndDelete true picks up the registry map for this
                        // name and merges the previous cacheMap into it when they are different
                        // objects. This way, items recorded while loading are kept.
                        switchTo(filename, true);
                        if(filename.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        // loadingFile is cleared only after the new map is active, so a repeat
                        // load request for the same file made during the switch is still skipped.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.zalrerel.assala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.zalrerel.assala.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
                // A missing file during a merge is only recorded in preferences, so later
                // mergeCache calls skip it. No error reaches listeners.
                if(intent.getBooleanExtra("com.zalrerel.assala.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
            else if ("com.zalrerel.assala.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
                // For plain loads, an error is reported only when it concerns the file in
                // loadingFile.
                if(!intent.getBooleanExtra("com.zalrerel.assala.extra.MERGE_AND_DELETE", false)) {
                    if(filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
                // fully ignore any errors from a "merge and delete" load file request
            }
        }
    }

    /**
     * Builds the download notification once and reuses it, so progress updates change one
     * notification on the "audio_cache" channel that onCreate creates on API 26+. setOnlyAlertOnce
     * keeps repeated notify calls silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader events. forCurrentFile is true when the event is tagged with the current
     * cache file. Any other event is applied only if its URL is already in cacheMap. A DOWNLOADED
     * event for another cache file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.zalrerel.assala.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so untagged events rely on cacheMap already holding the
            // URL.
            boolean forCurrentFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFile));
            if ("com.zalrerel.assala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalrerel.assala.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // The contains fallback lets a download tagged with another cache file still
                    // update the active map when that map has the same URL.
                    if (forCurrentFile || cacheMap.contains(fromUrl)) {
                        String path = intent.getStringExtra("com.zalrerel.assala.extra.TO_PATH");
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URL here, as well as in startDownload, makes the later end
                        // event count it as queued.
                        addToQueue(fromUrl);
                        sendDownloading(fromUrl, path);
                    }
                }
            }
            if ("com.zalrerel.assala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalrerel.assala.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUrl)) {
                        String path = intent.getStringExtra("com.zalrerel.assala.extra.TO_PATH");
                        // Both the downloaded flag and the status are updated before the
                        // DOWNLOADED broadcast, so listeners reading the item see the final state.
                        cacheMap.setDownloaded(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay PendingIntent travels through FileDownloader's extras from
                        // the original request. A cancelled PendingIntent is silently skipped.
                        if(intent.getBooleanExtra("com.zalrerel.assala.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // This must be read before removeFromQueue, because the removal would make
                        // isQueued false and the counter would never drop.
                        boolean onQueue = forCurrentFile || isQueued(fromUrl);

                        removeFromQueue(fromUrl);
                        sendDownloaded(fromUrl, path);

                        // Only downloads this service tracked change the counter. When the last
                        // one ends, the changed map is saved and stopForeground(true) removes the
                        // ongoing notification.
                        if(onQueue) {
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Events tagged with another non-empty cache file are passed to
                    // AudioCacheUpdater, so that file's stored map records the download. This also
                    // happens when the active map was updated above. The original extras are
                    // copied first, then the file name, the URL as KEY and the path override them.
                    if (!forCurrentFile) {
                        String path = intent.getStringExtra("com.zalrerel.assala.extra.TO_PATH");
                        if(audioCacheFileName != null && audioCacheFileName.length() > 0 && path != null && path.length() > 0) {
                            Intent i = new Intent("com.zalrerel.assala.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.zalrerel.assala.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            i.putExtra("com.zalrerel.assala.extra.KEY", fromUrl);
                            i.putExtra("com.zalrerel.assala.extra.PATH", path);
                            // On API 26+, a service started this way must call startForeground
                            // soon after it starts, which the platform requires for
                            // foreground-service starts.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if ("com.zalrerel.assala.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalrerel.assala.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUrl)) {
                        // Both sizes default to 0 when the extras are missing.
                        long bytesDone = intent.getLongExtra("com.zalrerel.assala.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.zalrerel.assala.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.zalrerel.assala.extra.TO_PATH");
                        // Takes the last path segment for display. For example,
                        // "/data/files/a.mp3" gives "a.mp3". A backslash is only searched when no
                        // forward slash exists, so "C:\x\b.mp3" gives "b.mp3", and a path without
                        // separators is used whole.
                        String filename = "";
                        if (path != null) {
                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0)
                                slashPos = path.lastIndexOf('\\');
                            if (slashPos >= 0)
                                filename = path.substring(slashPos + 1);
                            else
                                filename = path;
                        }
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification. setProgress takes the maximum first and the
                        // current value second.
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) bytesDone, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.zalrerel.assala.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalrerel.assala.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUrl)) {
                        // The CANCELLED status is set for any matching URL, but the counter only
                        // drops for downloads this service tracked.
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                        if (forCurrentFile || isQueued(fromUrl)) {
                            removeFromQueue(fromUrl);
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.zalrerel.assala.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalrerel.assala.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                        // A non-empty message is broadcast with the message in FILE and no URL,
                        // which differs from sendErrorMessage's layout. Without a message, the
                        // generic sendError is used.
                        String errorMessage = intent.getStringExtra("com.zalrerel.assala.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // the error message is passed on as the file extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.zalrerel.assala.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zalrerel.assala.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            sendError();
                        if (forCurrentFile || isQueued(fromUrl)) {
                            removeFromQueue(fromUrl);
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater hand-off. cacheMap is never touched here; a SAVED
     * result is re-announced as DOWNLOADED in every case. Queue bookkeeping only happens when the
     * URL is still tracked, for example a download started before switchFile changed currentFile
     * and not present in the new map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrerel.assala.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalrerel.assala.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String path = intent.getStringExtra("com.zalrerel.assala.extra.PATH");

                    // The autoplay extras arrive here because the hand-off copied all of the
                    // downloader's extras into the updater intent.
                    if(intent.getBooleanExtra("com.zalrerel.assala.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    if (isQueued(fromUrl)) {
                        removeFromQueue(fromUrl);
                        sendDownloaded(fromUrl, path);
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        sendDownloaded(fromUrl, path);
                }
            }
            else if ("com.zalrerel.assala.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalrerel.assala.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isQueued(fromUrl)) {
                        removeFromQueue(fromUrl);
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.zalrerel.assala.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalrerel.assala.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isQueued(fromUrl)) {
                        removeFromQueue(fromUrl);
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Receives file-deletion outcomes from AudioCacheMap. On success it broadcasts DELETED; on
     * failure it broadcasts ERROR with a localized message containing the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleted(String url, String path, boolean result) {
            if (result)
                sendDeleted(url, path);
            else
                sendErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so mapListener is already set when this map is
     * built. Moving this line above mapListener would pass null. The statusListener is attached
     * later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change stamps lastChangeTime, which makes hasChanged true and lets the next
     * saveIfChanged persist the map. Each change is then broadcast with the state name in STATUS
     * and the URL in FILE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zalrerel.assala.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zalrerel.assala.extra.STATUS", state.name());
            intent.putExtra("com.zalrerel.assala.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * The empty FILE extra marks a generic error that is not tied to any URL.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.assala.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.assala.extra.FROM_URI", fromUrl);
        intent.putExtra("com.zalrerel.assala.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.assala.extra.FROM_URI", fromUrl);
        intent.putExtra("com.zalrerel.assala.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as sendError, but puts the URL in FILE and the text in
     * ERROR_MESSAGE.
     */
    final void sendErrorMessage(String fromUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.assala.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zalrerel.assala.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.assala.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloading(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.assala.extra.FROM_URI", fromUrl);
        intent.putExtra("com.zalrerel.assala.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when a non-overwrite request finds the file already on disk.
     */
    final void sendAlreadyInCache(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.assala.extra.FROM_URI", fromUrl);
        intent.putExtra("com.zalrerel.assala.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.assala.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalrerel.assala.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrerel.assala.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the active map under currentFile. startSave drops the request when currentFile is
     * empty or a save of that file is already running.
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            long currentTime = System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Stores "notfound_<name>" = true in the private "AudioCacheService" preferences, which
     * mergeCache reads. It is static and takes the context explicitly; apply writes
     * asynchronously.
     */
    private static void setNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * If the registry already holds a map for the name, that map becomes active with this
     * service's listeners, optionally absorbing the previous map. Otherwise, a fresh empty map is
     * registered and a load is started to fill it. currentFile is set last in both cases.
     */
    private void switchTo(String filename, boolean mergeAndDelete) {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if(map == null) {
            map = new AudioCacheMap(mapListener);
            cacheMap = map;
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if(mergeAndDelete && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * The map is registered under the name before AudioCacheSaver starts, because the intent
     * carries only the file name. savingFile is set before the start, so a second request for the
     * same file is ignored until a result arrives.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, map);
            i.putExtra("com.zalrerel.assala.extra.FILENAME", filename);
            savingFile = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Saves the active map under whatever name is given, which need not be currentFile.
     */
    private void saveFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered and before
        // any send method runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one getNotificationBuilder uses. IMPORTANCE_LOW together
            // with the flags below keeps download progress silent.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The static EMPTY map is replaced, so this service's listeners are never attached to that
        // shared instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;
        // The null checks keep each receiver from being registered twice.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalrerel.assala.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalrerel.assala.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalrerel.assala.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalrerel.assala.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver , filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalrerel.assala.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalrerel.assala.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver , filter);
                // savingFile and loadingFile are reset together with their receivers, so no stale
                // name can match a future result.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalrerel.assala.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalrerel.assala.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalrerel.assala.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver , filter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrerel.assala.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalrerel.assala.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalrerel.assala.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver , filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.zalrerel.assala.AudioCache.action.START")) {
        }
        else if (action.equals("com.zalrerel.assala.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
            // An empty or missing file name falls back to currentFile.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasChanged is true.
            if(!intent.getBooleanExtra("com.zalrerel.assala.extra.ONLY_IF_CHANGED", false) || hasChanged())
                saveFile(filename);
        }
        else if (action.equals("com.zalrerel.assala.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalrerel.assala.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        }
        else if (action.equals("com.zalrerel.assala.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.zalrerel.assala.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.zalrerel.assala.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalrerel.assala.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalrerel.assala.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT");

            startDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.zalrerel.assala.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.zalrerel.assala.extra.FROM_URI");
            deleteCache(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // onRebind(Intent) is called for later bindings
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a LocalBinder around this instance, so in-process clients call the
        // AudioCacheClient methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no worker result reaches the service while it
        // is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was reset above, so an unfinished save of currentFile no longer blocks this
        // final save.
        saveIfChanged();
        // The listeners are detached because the map may still sit in the static registry after
        // the service is gone.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Starts a MERGE_AND_DELETE load of another cache file. Files flagged not found and the
     * current file are skipped; the outcome is handled by AudioCacheLoaderReceiver.
     */
    @Override
    public void mergeCache(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null)
                    notFound = sp.getBoolean("notfound_" + filename, false);
            }
            if(!notFound && !filename.equals(currentFile)) {
                Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                i.putExtra("com.zalrerel.assala.extra.FILENAME", filename);
                i.putExtra("com.zalrerel.assala.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Switching to the file that is already current does nothing. With a named current file, its
     * map is registered and saved, then the switch proceeds without merging. With no current file
     * yet, the unnamed map is merged into the target; for example, downloads recorded before the
     * first switchFile("a") end up in a's map. A null cacheMap goes straight to the unmerged
     * switch.
     */
    @Override
    public void switchFile(String filename) {
        if(filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile))
                    return;
                if (currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cacheMap);
                    saveFile(currentFile);
                }
                else {
                    switchTo(filename, true);
                    return;
                }
            }
            switchTo(filename, false);
        }
    }

    /**
     * A load already running for the same name is not restarted. When the pending load is started
     * here, pendingFile is cleared so it runs only once.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.zalrerel.assala.extra.FILENAME", filename);
            loadingFile = filename;
            startService(i);
            if(filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * This accessor and the ones below fall back to false, "", or CacheItem.empty() when there is
     * no active map, for example after onDestroy.
     */
    public boolean isCached(String fromUrl) {
        return cacheMap != null ? cacheMap.isCached(fromUrl) : false;
    }

    public boolean hasItem(String fromUrl) {
        return cacheMap != null ? cacheMap.contains(fromUrl) : false;
    }

    public String getFilePath(String fromUrl) {
        return cacheMap != null ? cacheMap.getPath(fromUrl) : "";
    }

    public void setStatus(String fromUrl, CacheItem.CacheState status) {
        if(cacheMap != null)
            cacheMap.setStatus(fromUrl, status);
    }

    public void setDownloaded(String fromUrl, boolean downloaded) {
        if(cacheMap != null)
            cacheMap.setDownloaded(fromUrl, downloaded);
    }

    public void setProgress2(String fromUrl, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUrl, progress);
    }

    public CacheItem getItem(String fromUrl) {
        return cacheMap != null ? cacheMap.getItem(fromUrl) : CacheItem.empty();
    }

    /**
     * The set is created on first use; ArraySet is a compact set for small counts.
     */
    private void addToQueue(String fromUrl) {
        if(queuedDownloads == null)
            queuedDownloads = new android.support.v4.util.ArraySet<>();
        queuedDownloads.add(fromUrl);
    }

    private void removeFromQueue(String fromUrl) {
        if(queuedDownloads != null) {
            queuedDownloads.remove(fromUrl);
            // An empty set is replaced by null, which the null checks in isQueued and addToQueue
            // rely on.
            if(queuedDownloads.isEmpty())
                queuedDownloads = null;
        }
    }

    final boolean isQueued(String fromUrl) {
        return queuedDownloads != null && fromUrl != null ? queuedDownloads.contains(fromUrl) : false;
    }

    /**
     * A URL already in the queue returns true without being counted twice. Otherwise the counter
     * rises and the service enters the foreground before any check runs. Then a cached file that
     * still exists gives READY and ALREADY_IN_CACHE. With auto-download enabled, the item is
     * marked QUEUED and FileDownloader is started. If neither applies, the method returns false.
     */
    @Override
    public boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUrl))
            return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
        pendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            if(!overwrite && cacheMap.isCached(fromUrl)) {
                String path = cacheMap.getPath(fromUrl);
                // The cached flag alone is not enough: if the file is gone from disk, the request
                // falls through to a new download.
                if(new File(path).exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                    sendAlreadyInCache(fromUrl, path);
                    return true;
                }
            }
            if (CacheSettings.isAutoDownloadEnabled()) {
                cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
                // mkdirs returns false for a directory that already exists, and its result is not
                // checked.
                new File(cacheMap.getDirectory()).mkdirs();
                // A fresh path is created and stored on the item before the intent reads it back
                // on the next lines.
                String path = cacheMap.createPath(fromUrl);
                cacheMap.setPath(fromUrl, path);

                Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                i.putExtra("com.zalrerel.assala.extra.FROM_URI", fromUrl);
                i.putExtra("com.zalrerel.assala.extra.TO_PATH", cacheMap.getPath(fromUrl));
                i.putExtra("com.zalrerel.assala.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.zalrerel.assala.extra.AUTOPLAY", autoplay);
                // The tag routes the result events back. If currentFile changes before the
                // download ends, FileDownloaderReceiver passes the result to AudioCacheUpdater
                // instead.
                i.putExtra("com.zalrerel.assala.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.zalrerel.assala.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    i.putExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file check above is skipped.
                i.putExtra("com.zalrerel.assala.extra.OVERWRITE", false);
                i.putStringArrayListExtra("com.zalrerel.assala.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(i);
                addToQueue(fromUrl);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean download(String fromUrl) {
        return startDownload(fromUrl, false, false, null);
    }

    /**
     * A cancel request is only sent for items that are QUEUED or DOWNLOADING. Queue and counter
     * cleanup happens when FileDownloader answers with its CANCELLED broadcast.
     */
    @Override
    public void cancelDownload(String fromUrl) {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUrl);
            if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.zalrerel.assala.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.zalrerel.assala.extra.FROM_URI", fromUrl);
                i.putExtra("com.zalrerel.assala.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.zalrerel.assala.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     * This only acts when auto-download is enabled and the URL is cached; otherwise it returns
     * false. An existing file is deleted asynchronously, and the callback resets the item to not
     * downloaded and READY before broadcasting. A file already missing is reset at once, with no
     * broadcast. The method returns true whenever the preconditions hold, even for an empty path.
     */
    @Override
    public boolean deleteCache(final String fromUrl) {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0 && CacheSettings.isAutoDownloadEnabled() && cacheMap.isCached(fromUrl)) {
            final String path = cacheMap.getPath(fromUrl);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    DeleteFileTask t = new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            if (result) {
                                // The service may have been destroyed, which sets cacheMap to
                                // null, before the delete task finishes.
                                if (cacheMap != null) {
                                    cacheMap.setDownloaded(fromUrl, false);
                                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                                }
                                sendDeleted(fromUrl, path);
                            } else
                                sendErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    t.execute(path);
                    return true;
                } else {
                    cacheMap.setDownloaded(fromUrl, false);
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
}

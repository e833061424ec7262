/*
 * Tracks a CacheItem per url, holding its file path, downloaded flag, state and progress. Reads
 * never add entries, because getItem returns a fresh empty item, while every setter first adds the
 * url through add(). State changes reach statusListener, and file deletions caused by clearing the
 * downloaded flag reach mapListener. read and write store the map in a private file: a count, then
 * for each entry the url, path, flag, state name and progress, an order both methods must keep.
 */
package com.zalrerel.assala;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The offline cache index (url to CacheItem; the setters add unknown urls), where downloads go, and its file format. */
public class AudioCacheMap {

    /** Told when the map deletes a url's downloaded file itself. */
    public interface MapListener {
        void onDeleted(String url, String path, boolean result);
    }

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener mapListener;
    public StatusListener statusListener;
    /** Concurrent, so a save on a worker thread can read it while the service changes it. */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public boolean contains(String url) {
        return items.containsKey(url);
    }

    /** Whether url's file is downloaded. */
    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    /** The url's item, or an empty one (not added) for a url the map doesn't hold. */
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    /**
     * The file path of a url the map holds ("" for one without a file); any other key is a path
     * already, as the screens resolve an item's filePath, and stands as it is.
     */
    public String getPath(String url) {
        return contains(url) ? getItem(url).filePath : url;
    }

    /** Downloads go to the shared Podcasts folder. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /** A path in getDirectory() for url: its hash, then its last path segment. */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // Example: a url ending in /ep1.mp3 whose hashCode is 255 gets getDirectory()/ff_ep1.mp3;
        // a url with no path segment gets the hex hash alone as its name.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    /**
     * Returns the stored item itself, so setters change it in place and later getItem calls see
     * the change.
     */
    private CacheItem add(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /** statusListener hears of the change, if the state is a new one. */
    public void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = add(url);
        // Setting the same state again stays silent, so listeners hear only real transitions.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    }

    /**
     * Clearing the flag of a downloaded item whose file is still there deletes that file (the
     * screens clear it when files are not to be kept on storage); mapListener hears the result.
     */
    public void setDownloaded(final String url, boolean downloaded) {
        final CacheItem item = add(url);
        // A file is deleted only on a true-to-false change while the file exists; setting true, or
        // setting false on an item never downloaded, only stores the flag.
        if (item.downloaded && !downloaded && new File(item.filePath).exists()) {
            final String path = item.filePath;
            // The delete runs as an async task, while the flag below is cleared at once, before
            // the file is gone.
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onDeleted(boolean result) {
                    if (mapListener != null) {
                        mapListener.onDeleted(url, path, result);
                    }
                }
            }).execute(path);
        }
        item.downloaded = downloaded;
    }

    public void setPath(String url, String path) {
        add(url).filePath = path;
    }

    public void setProgress(String url, int progress) {
        add(url).progress = progress;
    }

    /** Takes in other's items; where both hold a url, other's item wins. */
    public void merge(AudioCacheMap other) {
        // putAll stores the other map's CacheItem objects themselves, so both maps then share
        // those items.
        items.putAll(other.items);
    }

    /** Reads the index saved as filename in the app's private files (FileNotFoundException if there is none). */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int n = in.readInt(); n > 0; n--) {
                // add keeps one item per url, so a url repeated in the file has its fields
                // overwritten by the later entry.
                CacheItem item = map.add(in.readUTF());
                item.filePath = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is not
                // an IOException and so goes past the caller's IOException handling.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return map;
    }

    /** Saves the index as filename in the app's private files. */
    public void write(Context context, String filename) throws IOException {
        // The snapshot keeps the count written first equal to the number of entries written after
        // it, even if the service changes items meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // Each saved item needs a non-null filePath and state, since writeUTF and name()
                // cannot take null.
                out.writeUTF(item.filePath);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }
}

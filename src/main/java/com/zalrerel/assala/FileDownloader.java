/*
 * Downloads one url to one file per start request, on the IntentService worker thread, so requests
 * run strictly in arrival order. CANCEL requests skip that queue: onStartCommand records them at
 * once in cancelTimes, and the worker polls this map through checkCancelled before connecting and
 * after each chunk read. Each step is announced through send() as a local broadcast whose action
 * ends in the event name. Every broadcast carries all the extras of the request, so receivers can
 * tell which download it concerns.
 */
package com.zalrerel.assala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/** Service that downloads FROM_URI to TO_PATH over HTTP, one at a time on its worker thread, reporting by local broadcasts. */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.zalrerel.assala.extra.";
    private static final String CANCEL = "com.zalrerel.assala.FileDownloader.action.CANCEL";

    /** url to the TIMESTAMP of its latest CANCEL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL stops the downloads of FROM_URI started up to its TIMESTAMP. It is noted here on the
     * main thread, so that it reaches the download under way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP stores 0, which stops only downloads whose own TIMESTAMP
            // is 0 or missing.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras it was started
     * with. With OVERWRITE false a file already at TO_PATH is kept and reported DOWNLOADED. A content type
     * in UNACCEPTABLE_MIME_TYPES is an ERROR. A download that does not end DOWNLOADED leaves no file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            // The CANCEL was already recorded in onStartCommand. Its turn in the queue has nothing
            // left to do.
            return;
        }
        String fromUrl = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            // The transfer is skipped when the file exists and OVERWRITE is false. Control then
            // falls through to DOWNLOADED with no connection made.
            if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()) {
                // Checked before connecting, so a download cancelled while still queued never
                // opens a connection.
                checkCancelled(fromUrl, timestamp);
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                // Any status outside 200–299 becomes an ERROR. For example, 404 gives 4 and throws
                // "HTTP 404 Not Found".
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type + " at " + fromUrl);
                }
                // HttpURLConnection gives -1 when the length is unknown, and that -1 is what
                // PROGRESS reports as TOTAL_BYTES.
                long total = connection.getContentLength();
                send(intent, "DOWNLOADING");
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long reported = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Polled before each write, so a cancel takes effect within one 8192-byte
                        // chunk. The CancellationException leaves the try-with-resources, which
                        // closes both streams before the catch deletes the file.
                        checkCancelled(fromUrl, timestamp);
                        out.write(buffer, 0, n);
                        done += n;
                        // at most two a second
                        if (System.currentTimeMillis() - reported >= 500) {
                            reported = System.currentTimeMillis();
                            // Copies the request so the progress extras are not added to the
                            // intent reused by later events.
                            send(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                        }
                    }
                }
            }
            send(intent, "DOWNLOADED");
        } catch (CancellationException e) {
            // Reached for a cancel before connecting too, so any earlier file at TO_PATH is
            // deleted even though nothing was written.
            file.delete();
            send(intent, "CANCELLED");
        } catch (IOException e) {
            file.delete();
            send(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        }
    }

    private void checkCancelled(String fromUrl, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUrl);
        // Cancels only requests whose TIMESTAMP is not later than the cancel's. A CANCEL at 150
        // stops a download stamped 100 or 150. A request stamped 200 still runs.
        if (cancelTime != null && cancelTime >= timestamp) {
            throw new CancellationException();
        }
    }

    /** Broadcasts FileDownloader.broadcast.event with the extras of intent. */
    private void send(Intent intent, String event) {
        // Because CATEGORY_DEFAULT is added, receivers match only with filters that list that
        // category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zalrerel.assala.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}

/*
 * doInBackground builds the status page url from the stream url, fetches the page and parses its
 * text; onPostExecute reports on the main thread. On failure it sets errorCode and returns the
 * shared empty status, so the listener gets onError followed by onStreamStatus(empty). On success
 * errorCode stays 0 and only onStreamStatus runs. streamUrl and errorCode are written on the
 * worker thread and read in onPostExecute, which AsyncTask runs after doInBackground has returned.
 */
package com.zalrerel.assala;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast-style status page of a live stream (same host and port, path /7.html, body
 * {@code current,status,peak,max,unique,bitrate,songtitle}) and reads it into a StreamStatus.
 */
public class StreamStatusTask extends TrackInfoTask<String, StreamStatus> {

    /** Receives the status of a stream once, on the main thread. */
    public interface Listener {

        /** The status read, or StreamStatus.empty() after onError. */
        void onStreamStatus(StreamStatus status);

        /**
         * The stream's status page could not be read: code -1, the page is not a status page; -2, it
         * could not be fetched; -3, the server has no such page (an HTTP error). On -1 and -3 asking
         * again gives the same answer, so a screen keeps the stream url to skip it next time.
         */
        default void onError(String streamUrl, int code) {
        }
    }

    private final Listener listener;
    private String streamUrl;
    /**
     * 0 means the page was read and parsed; each failure path sets -1, -2 or -3 once and returns.
     */
    private int errorCode;

    public StreamStatusTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        // Kept in a field so onPostExecute can pass the url to onError.
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            // Only protocol, host and port are kept, and the path and query become /7.html. A url
            // without a port gives -1 here, which the URL constructor reads as the protocol's
            // default port.
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // a SHOUTcast server answers other agents with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any response code other than 200 is reported as -3, and the body is not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return StreamStatus.empty();
                }
                // A page cut short by cancelling is parsed as well; if it then lacks seven fields
                // the run reports -1.
                StreamStatus status = parse(read(connection));
                if (status == null) {
                    errorCode = -1;
                    return StreamStatus.empty();
                }
                return status;
            } finally {
                // disconnect runs on every way out of the inner try, including the early returns.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a malformed stream url (MalformedURLException is an IOException) as well as
            // failures to connect or read.
            errorCode = -2;
            return StreamStatus.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        // onError is called before onStreamStatus, so a listener sees the code before the empty
        // status that comes with it.
        if (errorCode != 0) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onStreamStatus(status);
    }

    /** The page's text; stops early once the task is cancelled (a page that never ends). */
    private String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            String line;
            // Lines are joined with no separator. Cancellation is checked before each readLine, so
            // a cancel ends the loop once the current line has been read.
            while (!isCancelled() && (line = reader.readLine()) != null) {
                page.append(line);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /** The status in a page's text without its tags, or null when it is not a status line. */
    private static StreamStatus parse(String page) {
        // Tags are stripped and the text is split into at most seven parts, so commas in the song
        // title stay in it: "5,1,10,100,4,128,Song, Part 2" gives fields[6] "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The page lists current listeners first and the online flag second, hence fields[1]
            // before fields[0]; for the example above, online is 1 and current listeners is 5. A
            // number padded with spaces fails parseInt, and the page then counts as not a status
            // line.
            return new StreamStatus(Integer.parseInt(fields[1]), Integer.parseInt(fields[0]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                    Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

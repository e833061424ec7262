/*
 * Serves files under folder, a looping audio stream at /stream and a SHOUTcast-style status page
 * at /7.html, all on loopback. The stream handler and the status page share the listener counters
 * under this object's lock.
 */
package com.zalrerel.assala.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The content stand-in for the outside servers (podcast host, internet radio), on loopback:
 * files from a folder (Content-Length, Range), a looping live stream at /stream (SHOUTcast style)
 * and its status page /7.html, computed from the stream's live state.
 * Run: mvn -q test-compile && java -cp target/test-classes com.zalrerel.assala.stubs.ContentServer [port [folder]]
 */
public class ContentServer {

    /** The file the stream loops, within the folder, and the song title it streams. */
    public static final String STREAM_FILE = "audio/morning.mp3";
    public static final String STREAM_TITLE = "Morning Theme";
    static final int MAX_LISTENERS = 100;
    static final int BITRATE = 32;

    private final File folder;
    private HttpServer server;
    private ExecutorService executor;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    /** A server for the files below folder (for the app's content: stubs/content). */
    public ContentServer(File folder) {
        this.folder = folder;
    }

    /** Starts listening on loopback at port (0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/stream")) {
                    stream(exchange);
                } else if (path.equals("/7.html")) {
                    send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
                } else {
                    file(exchange, new File(folder, path.substring(1)));
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SHOUTcast v1 status line: current,status,peak,max,unique,bitrate,songtitle. */
    synchronized String statusPage() {
        // The status field is always 1 and the bitrate always 32, whatever the file holds. The
        // unique count is every address seen since start and never drops when a listener leaves.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE + "," + STREAM_TITLE + "</body></html>";
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            if (bounds[0].isEmpty()) {
                start = Math.max(0, length - Long.parseLong(bounds[1]));
            } else {
                start = Long.parseLong(bounds[0]);
                end = bounds[1].isEmpty() ? end : Math.min(end, Long.parseLong(bounds[1]));
            }
            // Any bytes= range gets 206, even one that starts past the end, which yields an empty
            // body. A standard HTTP server answers an unsatisfiable range with 416.
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        byte[] body = new byte[(int) Math.max(0, end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(exchange, code, contentType(file.getName()), body);
    }

    /** Loops the stream file at about its bitrate until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, STREAM_FILE).toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            // The Icy-MetaData request header is ignored, so no icy-metaint and no in-band titles
            // are sent. A SHOUTcast server interleaves title metadata when a client asks for it.
            exchange.sendResponseHeaders(200, 0);
            while (!Thread.currentThread().isInterrupted()) {
                out.write(audio);
                out.flush();
                Thread.sleep(audio.length * 1000L / (BITRATE * 125));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/content");
        new ContentServer(folder).start(port);
        System.out.println("Content stand-in on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }
}

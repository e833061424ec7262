/*
 * Runs StreamStatusTask against a loopback HTTP server that serves a status page at /7.html, then
 * checks the parsed fields and the error codes the listener receives. The listener keeps the last
 * status it gets and appends each error as "url code;", so one string shows both the order and the
 * codes of the failures. ask waits for the task's background result and then idles the main looper
 * so the listener callbacks run before any assertion.
 */
package com.zalrerel.assala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamStatusTaskTest {

    private StreamStatus status;
    /**
     * Written on the test thread and read on the server's handler thread.
     */
    private volatile String page;
    private String errors = "";

    private final StreamStatusTask.Listener listener = new StreamStatusTask.Listener() {
        @Override
        public void onStreamStatus(StreamStatus s) {
            status = s;
        }

        @Override
        public void onError(String streamUrl, int code) {
            errors += streamUrl + " " + code + ";";
        }
    };

    private void ask(String streamUrl) throws Exception {
        // get() waits only for the background work; the listener is called from the main looper,
        // which idle() then drains.
        new StreamStatusTask(listener).execute(streamUrl).get();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Fields in page order, the title with its commas; then a page that is no status line is -1 and
     * no page -3 (the codes the screens keep), no server -2, each followed by the empty status.
     */
    @Test
    public void statusPageFieldsAndErrorCodes() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The task fetches /7.html from the stream's host and port, which is the only path this
        // server answers.
        String stream = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            page = "<html><body>3,1,7,50,5,128,Live, Loud</body></html>";
            ask(stream);
            assertEquals("3 1 7 50 5 128 Live, Loud", status.currentListeners + " " + status.online + " "
                    + status.peakListeners + " " + status.maxListeners + " " + status.uniqueListeners + " "
                    + status.bitrate + " " + status.getSongTitle());
            // A page with no comma-separated status line gives error -1, followed by the empty
            // status.
            page = "<html><body>It works!</body></html>";
            ask(stream);
            assertSame(StreamStatus.empty(), status);
            // With the context removed the server answers with no page, giving -3.
            server.removeContext("/7.html");
            ask(stream);
        } finally {
            server.stop(0);
        }
        // Once the server is stopped the connection itself fails, giving -2.
        ask(stream);
        assertEquals(stream + " -1;" + stream + " -3;" + stream + " -2;", errors);
        // Every error path ends by reporting the one shared empty instance, which is why
        // assertSame holds.
        assertSame(StreamStatus.empty(), status);
    }
}

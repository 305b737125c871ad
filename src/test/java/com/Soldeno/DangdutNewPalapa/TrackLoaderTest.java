/*
 * Runs TrackLoader against a local HTTP server that answers only under /7.html, using Robolectric
 * so that the loader's main-thread callbacks can run. Each test sets the page body, calls load
 * with a URL ending in /stream, and checks what the listener recorded: the parsed figures, the
 * User-Agent the loader sent, and the error code and text. The passing test shows the loader
 * reaches /7.html starting from the /stream URL. load waits for the task and then drains the main
 * looper, so the fields are set before the assertions run.
 */
package com.Soldeno.DangdutNewPalapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackLoaderTest {

    private HttpServer server;
    private String page;
    private String userAgent;
    private String streamUrl;

    private TrackResult result;
    private String errorText;
    private int errorCode;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and startServer reads it back after start to
        // build streamUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Recorded so that the first test can check that the loader sends a browser-style
            // User-Agent.
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void load(String url) throws Exception {
        TrackLoader loader = new TrackLoader(new TrackLoader.FetchListener() {
            @Override
            public void onResult(TrackResult r) {
                result = r;
            }

            @Override
            public void onError(String text, int code) {
                errorText = text;
                errorCode = code;
            }
        });
        loader.execute(url);
        // get blocks until the background work ends, and idle then runs what the loader posted to
        // the main looper, such as its listener calls; without idle, result and errorCode could
        // still be unset.
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        page = "<html><body>12,1,30,100,9,128,Singer - Song, live</body></html>";
        load(streamUrl);

        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Singer - Song, live", result.getSongTitle());
        assertTrue(userAgent.startsWith("Mozilla/"));
        // 0 is the field's default, so this checks that onError set no code.
        assertEquals(0, errorCode);
    }

    @Test
    public void aFailedFetchGivesTheEmptyResult() throws Exception {
        String deadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Stopping the server before the load makes the connection fail, and that case reports
        // code -1.
        server.stop(0);
        load(deadUrl);

        // assertSame shows that a failure hands back the one shared empty instance, and that
        // onResult is called as well as onError.
        assertSame(TrackResult.empty(), result);
        assertEquals(-1, errorCode);
        assertEquals(deadUrl, errorText);
    }

    @Test
    public void aPageThatIsNoStatusLineGivesTheEmptyResult() throws Exception {
        // The server does return this page, but it has no comma-separated figures, so the code is
        // -3 rather than the -1 of a failed fetch.
        page = "<html><body>Server is busy</body></html>";
        load(streamUrl);

        assertSame(TrackResult.empty(), result);
        assertEquals(-3, errorCode);
        assertEquals(streamUrl, errorText);
    }
}

/*
 * Drives RemoteMetadataTask against a local HttpServer and FileMetadataTask against Robolectric's
 * shadow retriever. Every callback writes into the one received slot, and await polls that slot.
 * The remote tests cover a good status page, a page in another form and a port with nothing
 * listening, checking the code passed to onError; the file test checks tags, including an empty
 * year.
 */
package com.talsaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talsaTec.stubs.StreamHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the track-info tasks against the loopback stream host and Robolectric's retriever.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Created anew for each test on a free loopback port; a test adds its paths before starting
     * it.
     */
    private HttpServer server;
    /** What the LoadCallback received: a ShoutcastInfo, or "uri code". */
    private final AtomicReference<Object> received = new AtomicReference<>();

    private final RemoteMetadataTask.LoadCallback callback = new RemoteMetadataTask.LoadCallback() {
        @Override
        public void onLoaded(ShoutcastInfo info) {
            received.set(info);
        }

        @Override
        public void onError(String uri, int code) {
            received.set(uri + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void statusPageIsReadIntoShoutcastInfo() throws Exception {
        // The status page reads 3,1,5,32,2,64 and a title, which map in turn to current listeners
        // 3, status 1, peak 5, max 32, unique 2 and bitrate 64, as asserted below.
        StreamHost.register(server);
        server.start();
        // The task gets the stream's URI, yet its answer is read from /7.html on the same host.
        new RemoteMetadataTask(callback).execute(streamUri(server.getAddress().getPort()));
        ShoutcastInfo info = (ShoutcastInfo) await();
        assertEquals("Loopback Radio - Test Tone", info.getSongTitle());
        assertEquals(1, info.status);
        assertEquals(3, info.currentListeners);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
    }

    @Test
    public void otherPageGivesCodeMinusOne() throws Exception {
        // A page that lacks the comma list is expected to fail with code -1.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String uri = streamUri(server.getAddress().getPort());
        new RemoteMetadataTask(callback).execute(uri);
        assertEquals(uri + " -1", await());
    }

    @Test
    public void unreachableHostGivesCodeMinusThree() throws Exception {
        int port;
        // The socket takes a free port and is closed at once, so nothing is listening there when
        // the task connects, which must give code -3.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String uri = streamUri(port);
        new RemoteMetadataTask(callback).execute(uri);
        assertEquals(uri + " -3", await());
    }

    @Test
    public void fileTagsAreReadIntoTrackInfo() throws Exception {
        String path = "/sdcard/Music/tone.mp3";
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        // The empty year is expected to come back as null rather than as an empty string.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "");
        new FileMetadataTask(trackInfo -> received.set(trackInfo)).execute(path);
        TrackInfo info = (TrackInfo) await();
        assertEquals("Test Artist", info.artist);
        assertEquals("Test Album", info.album);
        assertNull(info.year);
    }

    private static String streamUri(int port) {
        return "http://127.0.0.1:" + port + "/stream";
    }

    /** Runs the main looper until a callback has fired, for at most 10 s. */
    private Object await() throws InterruptedException {
        // Sleeps and idles the main looper in turn until a callback has stored a value.
        for (long end = System.currentTimeMillis() + 10000; received.get() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no callback within 10 s", received.get() != null);
        return received.get();
    }
}

// Stand-in for a live stream server and its status page. /stream sends a generated test tone
// (WAV, 8 kHz 8-bit mono, 10 seconds, no length given, as a live stream sends), and /7.html the
// server status page in the classic SHOUTCAST v1 form read by RemoteMetadataTask.
package com.talsaTec.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class StreamHost {

    private static final int RATE = 8000;
    private static final int SECONDS = 10;

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    public static final String STATUS_PAGE = "<html><body>3,1,5,32,2,64,Loopback Radio - Test Tone</body></html>";

    private StreamHost() {
    }

    /** Adds /stream and /7.html to the server. */
    public static void register(HttpServer server) {
        server.createContext("/7.html", exchange -> {
            byte[] page = STATUS_PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/stream", exchange -> {
            int length = RATE * SECONDS;
            ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                    .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(length);
            for (int i = 0; i < length; i++) {
                wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE)));
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav.array());
            }
        });
    }
}

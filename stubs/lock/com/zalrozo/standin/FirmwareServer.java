/*
 * Stand-in for the firmware download server: serves a small OAD firmware image, made here in code,
 * over HTTP on 127.0.0.1 (ephemeral port), and points the app's download at it through the
 * system property lock.firmware.url (UpgradingActivity keeps its own URL as the default).
 */
package com.zalrozo.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class FirmwareServer implements Closeable {
    public static final String PROPERTY = "lock.firmware.url";
    static final String PATH = "/firmware/M300_B3V1-1-3.bin";

    /** The image served. */
    public final byte[] image = image(400);
    private final HttpServer server;

    public FirmwareServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        });
        server.start();
        System.setProperty(PROPERTY, url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    @Override
    public void close() {
        System.clearProperty(PROPERTY);
        server.stop(0);
    }

    /**
     * An OAD image of the given length: a 76-byte header (bytes 0..7 image id "OAD IMG ", 12..13
     * versions, 16..19 image info, 24..27 image length little-endian, 32..35 software version),
     * then filler bytes.
     */
    static byte[] image(int length) {
        byte[] b = new byte[length];
        System.arraycopy("OAD IMG ".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 8);
        b[12] = 1;
        b[13] = 1;
        b[16] = 0x01;
        for (int i = 0; i < 4; i++) b[24 + i] = (byte) (length >> (8 * i));
        b[32] = 1; b[33] = 1; b[34] = 3;
        for (int i = 76; i < length; i++) b[i] = (byte) (i * 31 + 7);
        return b;
    }
}

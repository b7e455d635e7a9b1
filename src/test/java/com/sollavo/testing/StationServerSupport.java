package com.sollavo.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.nobexinc.v2.rc.R;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * Starts the stand-in station server once for the test JVM, at the address of the app's
 * server_url setting, and waits for what the app does on its own threads.
 */
public final class StationServerSupport {

    private static StationServer server;

    private StationServerSupport() {
    }

    private static final Path DATA = Paths.get("stubs/server/data");

    public static synchronized StationServer server() throws IOException {
        if (server == null) {
            serve(DATA);
        }
        return server;
    }

    /** Serves the given data from now on, at the same address. */
    public static synchronized void serve(Path data) throws IOException {
        stop();
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        server = new StationServer(port, data);
        server.start();
    }

    /** The server goes away until server() is asked for again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** What the server answers to a GET of the path (relative to server_url). */
    public static byte[] fetch(String path) throws IOException {
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A copy of the server's data with the client features changed by the replacement. */
    public static Path dataWithClientFeatures(String text, String replacement) throws IOException {
        Path copy = Files.createTempDirectory("station-data");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(DATA)) {
            for (Path file : files) {
                Files.copy(file, copy.resolve(file.getFileName()));
            }
        }
        Path features = copy.resolve("client-features.json");
        Files.write(features, new String(Files.readAllBytes(features), StandardCharsets.UTF_8)
                .replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    /** Runs the main looper (and the fake clock) until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

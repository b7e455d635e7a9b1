package com.sollavo.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.nobexinc.v2.rc.R;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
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

    public static synchronized StationServer server() throws IOException {
        if (server == null) {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
            server = new StationServer(port, Paths.get("stubs/server/data"));
            server.start();
        }
        return server;
    }

    /** Runs the main looper (and the fake clock) until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

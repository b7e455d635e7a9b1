/*
 * A single test method drives the session: run binds the playback service, opens the launch intent
 * through open, then polls in a loop. Each pass hands queued service starts to the service
 * controller and queued activity starts back to open. The deque screens is a back stack of
 * activity controllers with the front screen at its head; open pushes onto it and the loop pops it
 * when the front activity finishes. describe and collectTexts turn the front screen into a text
 * signature, and a change of that signature triggers printing and screenshot.
 */
package com.sollavo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.testing.RealTimeAudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import stationserver.StationServer;

/**
 * The app's host for a run by hand: Robolectric stands for the device. It starts the stand-in
 * station server unless one already answers at server_url, starts the manifest's launcher
 * activity with the playback service bound and started as Android would, follows the activities
 * it starts, runs the main looper for host.seconds seconds, with audio played at its real rate, and
 * prints each screen it reaches with its visible texts, saving a screenshot of each under
 * target/host where the graphics allow. It checks nothing.
 *
 *     mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dhost.seconds=20
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealTimeAudioTrack.class)
public class AppHost {

    /**
     * Head is the activity in front; each deeper entry was paused and stopped by open when a newer
     * one was pushed. run peeks at the head on every pass, so it relies on the launch intent
     * naming a component so that open pushes one before the first peek.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Pre-incremented before use, so the first file is 01-<ActivityName>.png and the two-digit
     * prefix keeps files in the order the screens appeared.
     */
    private int screenshots;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // server_url supplies both the host and port probed by answers and the port a locally
        // started server listens on.
        Uri server = Uri.parse(app.getString(R.string.server_url));
        StationServer ownServer = null;
        // ownServer stays non-null only when this run started the server, so the end of run stops
        // only a server it started itself.
        if (!answers(server)) {
            ownServer = new StationServer(server.getPort(), Paths.get("stubs/server/data"));
            ownServer.start();
            System.out.println("host: station server started at " + server);
        }
        // The service is created but not started; its onBind result for the media browser
        // interface is handed to the shadow application, so a bindService call for PlaybackService
        // from the app receives that binder.
        ServiceController<PlaybackService> playback = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                playback.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        int startId = 0;
        // host.seconds defaults to 20; for example -Dhost.seconds=5 gives a 5000 ms wall-clock
        // window.
        long end = System.currentTimeMillis() + Long.getLong("host.seconds", 20) * 1000;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 50 ms but sleeps only 25 ms of real time, so
            // posted main-thread work is run ahead of the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
            Intent start;
            // Drains every startService the app queued since the last pass and delivers each as
            // onStartCommand with a new, increasing start id, so the service sees the calls in
            // order.
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                playback.withIntent(start).startCommand(0, ++startId);
            }
            Activity current = screens.peek().get();
            // A start is looked for first on the front activity, then on the application, since
            // either may have called startActivity; only one is handled per pass and any others
            // wait for later passes.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null) {
                open(next);
            } else if (current.isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            }
            // Comparing the text signature rather than the activity also reports a screen whose
            // visible texts changed in place.
            String screen = describe(screens.peek().get());
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("host: " + screen);
                screenshot(screens.peek().get());
            }
        }
        if (ownServer != null) {
            ownServer.stop();
        }
    }

    /**
     * An intent without an explicit component is only printed and leaves the stack unchanged.
     * Otherwise the front screen is paused and stopped first, then the new activity is built with
     * the intent and run through setup, which creates, starts and resumes it.
     */
    private void open(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("host: outside the app: " + intent);
            return;
        }
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        // Class.forName throws ClassNotFoundException for a class not on the classpath, and
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Reachability is tested by opening and at once closing a TCP connection; any exception, such
     * as a refused connection or an unknown host, counts as no server.
     */
    private static boolean answers(Uri server) {
        try (Socket ignored = new Socket(server.getHost(), server.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String describe(Activity activity) {
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /**
     * Depth-first walk that stops at any view that is not VISIBLE, so texts under a hidden or gone
     * parent are skipped even when the children are visible. Empty TextViews add nothing. A result
     * looks like "PlayerActivity: [Title] [Play]".
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        File file = new File("target/host", String.format("%02d-%s.png", ++screenshots, activity.getClass().getSimpleName()));
        try {
            // A view not yet laid out has width or height 0, which createBitmap rejects, so each
            // side is at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("host: screenshot " + file);
        } catch (Throwable e) {
            System.out.println("host: no screenshot (" + e + ")");
        }
    }
}

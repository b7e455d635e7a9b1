package com.sollavo.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.MediaSessionUtils;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.ModelRequest;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Hands the service starts the app makes to the playback service, as Android would, while the
 * test waits for what follows; it also opens the test's screens and closes them at its end.
 */
public final class ServiceDriver {

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<PlaybackService> controller;
    private int startId;

    /** Loads the app's client from the stand-in station server, for the first station. */
    public void loadClient() throws Exception {
        StationServerSupport.server();
        SollavoDataStore.getInstance().setCurrentStation(null);
        SollavoClient.INSTANCE.start(client -> { }, true);
        await(() -> SollavoClient.INSTANCE.getState() == SollavoClient.ClientState.LOADED);
    }

    /** Runs what the main looper holds, then hands the service the starts that made. */
    public void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (controller == null) {
                controller = Robolectric.buildService(PlaybackService.class, intent).create();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper, the fake clock and service starts until the condition holds (30 s at most). */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the service plays a stream whose address holds the text. */
    public void awaitPlaying(String stream) throws InterruptedException {
        await(() -> PlaybackServiceHelper.isPlaying()
                && ReflectionHelpers.<String>getField(PlaybackService.getInstance(), "currentStreamUrl").contains(stream));
    }

    /** Creates the service before anything starts it, as a bind does. */
    public PlaybackService create() {
        controller = Robolectric.buildService(PlaybackService.class).create();
        return controller.get();
    }

    /** Creates the service and lets screens bind to it, as Android does for a media browser. */
    public PlaybackService bind() {
        PlaybackService service = create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * What a media controller (the car, the assistant) reaches: the session's callback. Robolectric
     * has no media session service to carry controller commands to it.
     */
    public MediaSessionCompat.Callback sessionCallback() {
        MediaSessionUtils utils = ReflectionHelpers.getField(controller.get(), "mMediaSessionUtils");
        Object session = ReflectionHelpers.getField(utils.getMediaSession(), "mImpl");
        return ReflectionHelpers.callInstanceMethod(session, "getCallback");
    }

    public ServiceController<PlaybackService> controller() {
        return controller;
    }

    /** Creates, starts and resumes the screen, as Android does; destroy closes it if it is still open. */
    public <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * Closes the screens still open, the newest first, then the service. The answers still on
     * their way land first, as in the app: the test's end drops what the main looper holds, and
     * the data store would wait for a dropped answer in every later test.
     */
    public void destroy() {
        Dispatcher requests = ReflectionHelpers.<OkHttpClient>getStaticField(ModelRequest.class, "CLIENT").dispatcher();
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        } while ((requests.runningCallsCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        screens.clear();
        if (controller != null) {
            controller.destroy();
        }
        // Robolectric resets the platform's media router after each test; the support library's
        // router wraps it, so it goes too, and the next test's screens get one of their own.
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
    }
}

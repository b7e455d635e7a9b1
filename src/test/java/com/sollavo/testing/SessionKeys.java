package com.sollavo.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * What Robolectric lacks of the media session service: a media key that a controller dispatches
 * reaches the session's callback, on the session's handler, as Android delivers it.
 */
public final class SessionKeys {

    private static final Map<MediaSession.Token, Consumer<KeyEvent>> SESSIONS = new ConcurrentHashMap<>();

    private SessionKeys() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {

        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, session).setCallback(callback, handler);
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            if (callback == null) {
                SESSIONS.remove(session.getSessionToken());
            } else {
                SESSIONS.put(session.getSessionToken(), key -> target.post(() -> callback.onMediaButtonEvent(
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key))));
            }
        }

        @Resetter
        public static void reset() {
            SESSIONS.clear();
            ShadowMediaSession.reset();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {

        @RealObject
        private MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            Consumer<KeyEvent> session = SESSIONS.get(controller.getSessionToken());
            if (session != null) {
                session.accept(key);
            }
            return session != null;
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }
}

/*
 * Shadows MediaSession, MediaController and its TransportControls so that a media key dispatched
 * through a controller, and a play-from-search, reach the callback set on the matching session. A
 * session registers in a shared map, keyed by its token, when setCallback runs. A controller looks
 * its token up there and posts the call to the session's handler, so a session must set its
 * callback before a controller dispatches.
 */
package com.sollavo.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * What Robolectric lacks of the media session service: a media key that a controller dispatches,
 * and a play-from-search it asks for, reach the session's callback, on the session's handler, as
 * Android delivers them.
 */
public final class SessionKeys {

    /**
     * Each value takes an action on the callback and posts it to that session's handler; an entry
     * is removed when its callback is cleared, and reset empties the map.
     */
    private static final Map<MediaSession.Token, Consumer<Consumer<MediaSession.Callback>>> SESSIONS = new ConcurrentHashMap<>();

    private SessionKeys() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {

        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The real setCallback still runs through the direct reflector, so the session keeps
            // its own callback; calling it without @Direct would land back in this shadow.
            reflector(SessionReflector.class, session).setCallback(callback, handler);
            // A null handler falls back to the main looper, so tests must run that looper to see
            // the callback.
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            if (callback == null) {
                SESSIONS.remove(session.getSessionToken());
            } else {
                SESSIONS.put(session.getSessionToken(), call -> target.post(() -> call.accept(callback)));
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
            // Returns false when no session with this token has a callback; otherwise the key goes
            // in as an ACTION_MEDIA_BUTTON intent under EXTRA_KEY_EVENT, the form
            // onMediaButtonEvent receives.
            Consumer<Consumer<MediaSession.Callback>> session = SESSIONS.get(controller.getSessionToken());
            if (session != null) {
                session.accept(callback -> callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
            }
            return session != null;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {

        @RealObject
        private MediaController.TransportControls controls;

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            MediaController controller = reflector(ControlsReflector.class, controls).getController();
            SESSIONS.get(controller.getSessionToken()).accept(callback -> callback.onPlayFromSearch(query, extras));
        }
    }

    @ForType(MediaController.TransportControls.class)
    interface ControlsReflector {
        /**
         * this$0 is the field an inner class holds for its enclosing instance, here the controller
         * these controls belong to.
         */
        @Accessor("this$0")
        MediaController getController();
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }
}

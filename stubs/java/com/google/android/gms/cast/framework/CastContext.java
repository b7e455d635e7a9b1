/*
 * Stand-in for the Google Cast framework (play-services-cast-framework), which needs Google Play
 * services on the device: the context never finds a cast device, so its state stays
 * NO_DEVICES_AVAILABLE and no session ever starts.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext {

    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();
    private final List<AppVisibilityListener> visibilityListeners = new ArrayList<>();
    private final List<CastStateListener> stateListeners = new ArrayList<>();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext();
        }
        return instance;
    }

    public void addAppVisibilityListener(AppVisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    public void addCastStateListener(CastStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeAppVisibilityListener(AppVisibilityListener listener) {
        visibilityListeners.remove(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return CastState.NO_DEVICES_AVAILABLE;
    }
}

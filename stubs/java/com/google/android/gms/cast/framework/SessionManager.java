/* Stand-in for the Google Cast framework (see CastContext): no session ever starts. */
package com.google.android.gms.cast.framework;

public class SessionManager {
    private CastSession currentSession;

    /** Null while no cast session runs, which here is always. */
    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void endCurrentSession(boolean stopCasting) {
        if (currentSession != null) {
            currentSession.setConnected(false);
            currentSession = null;
        }
    }
}

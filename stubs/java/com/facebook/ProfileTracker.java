/* Stand-in for the Facebook SDK (see CallbackManager). */
package com.facebook;

public abstract class ProfileTracker {
    public void stopTracking() {
    }
}

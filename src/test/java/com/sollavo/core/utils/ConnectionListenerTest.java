/*
 * Checks that ConnectionListener reports a connection under Robolectric's default network, and no
 * connection once the shadow manager's active network is cleared.
 */
package com.sollavo.core.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListenerTest {

    @Test
    public void reportsTheActiveConnection() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(ConnectionListener.getInstance().checkConnection());

        // A null active network makes the device look offline to the same singleton asked again
        // below.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(ConnectionListener.getInstance().checkConnection());
    }
}

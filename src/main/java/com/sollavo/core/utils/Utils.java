package com.sollavo.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Facts about the app and the device.
 */
public class Utils {

    public static String getVersionName() {
        Context context = SollavoApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The mobile network's generation and type, for a problem report. */
    public static String getNetworkType() {
        return ConnectionListener.getInstance().getNetworkType(SollavoApplication.getAppContext());
    }

    /** True when the active network is Wi-Fi. */
    public static boolean areWeWifi() {
        ConnectivityManager manager = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

/*
 * Polls network connectivity on a single background thread and logs when the connection drops and
 * comes back. The loop starts with start(delay); each run() checks connectivity and then schedules
 * the next run with the same delay. The loss flag, the pending log text and the type-logged flag
 * carry state from one run to the next. When the connection comes back, the stored loss time and
 * the return time are logged together. getNetworkSignal and getNetworkType turn Android
 * connectivity and telephony state into readable text.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectionListener implements Runnable {
    /**
     * Lazily created by getInstance and shared by every caller, so all of them drive the same
     * polling state.
     */
    private static ConnectionListener instance;
    /**
     * A one-thread scheduled pool, so scheduled runs execute one after another and never at the
     * same time.
     */
    private ScheduledExecutorService handler;
    /**
     * Holds the "gone" line from the first failed check; the "back" line is appended to it and
     * both are logged together.
     */
    private String logMessage;
    /**
     * True from the first failed check until the next successful one, so later failed checks keep
     * the first loss time instead of overwriting it.
     */
    private boolean connectionLostFlag;
    /**
     * Kept so that run() can reschedule itself with the delay last passed to start.
     */
    private long delayInMills;
    /**
     * Makes the connection type get logged once per connected period rather than on every poll.
     */
    private boolean checkedType;

    private ConnectionListener() {
        logMessage = "";
        connectionLostFlag = false;
        delayInMills = 0;
        checkedType = false;
        handler = Executors.newScheduledThreadPool(1);
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static ConnectionListener getInstance() {
        if (instance == null)
            instance = new ConnectionListener();
        return instance;
    }

    /**
     * Counts as connected only when an active network exists and is both available and connected;
     * returns false when the ConnectivityManager service is not returned.
     */
    public boolean checkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager)
                SollavoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        }
        return false;
    }

    public String getNetworkSignal() {
        String signalLevel = "";
        Context context = SollavoApplication.getAppContext();
        ConnectivityManager connectivityManager = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Mobile and Wi-Fi networks get a description; any other active network type falls through
        // and returns the empty string.
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                    networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Stays "Unknown" when no registered cell of a handled type is found or the cell
                // list is null.
                signalLevel = "Unknown";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try{
                        List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
                        if (cellInfo != null) {
                            // Every registered cell of a handled type overwrites signalLevel, so
                            // the last matching cell in the list decides the result. The value is
                            // the 0 to 4 level from getLevel.
                            for (int i = 0; i < cellInfo.size(); i++) {
                                if (cellInfo.get(i).isRegistered()) {
                                    // CellInfoWcdma needs API 18, so on API 17 such cells fall
                                    // through to the GSM, LTE and CDMA checks.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                                            && cellInfo.get(i) instanceof CellInfoWcdma) {
                                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo.get(i);
                                        CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                                        signalLevel = String.valueOf(cellSignalStrengthWcdma.getLevel());
                                    } else if (cellInfo.get(i) instanceof CellInfoGsm) {
                                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo.get(i);
                                        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                                        signalLevel = String.valueOf(cellSignalStrengthGsm.getLevel());
                                    } else if (cellInfo.get(i) instanceof CellInfoLte) {
                                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo.get(i);
                                        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                                        signalLevel = String.valueOf(cellSignalStrengthLte.getLevel());
                                    } else if (cellInfo.get(i) instanceof CellInfoCdma) {
                                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo.get(i);
                                        CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                                        signalLevel = String.valueOf(cellSignalStrengthCdma.getLevel());
                                    }
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        // getAllCellInfo can throw SecurityException when location permission is
                        // missing; the result text then reports that instead of a level.
                        e.printStackTrace();
                        Logger.logE("ConnectionListener: getNetworkSignal: Permission nor granted.");
                        signalLevel = "Permission not granted";
                    }
                } else {
                    signalLevel = "Android below 17. Can't get the signal level";
                }
                // Prefixes every mobile outcome; for example, a registered LTE cell at level 2
                // gives "Cellular data signal level is 2".
                signalLevel = "Cellular data signal level is " + signalLevel;
            }
            else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // calculateSignalLevel with 5 levels returns 0 to 4, so an RSSI mapped to 3 reads
                // "Wi-fi signal level is 3 from 4".
                int numberOfLevels = 5;
                WifiManager wifiManager = (WifiManager) context
                        .getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(),
                        numberOfLevels);
                signalLevel = "Wi-fi signal level is " + level + " from " +(numberOfLevels - 1);
            }
        }
        else {
            signalLevel = "No any network info found.";
        }
        return signalLevel;
    }

    /**
     * Uses the caller's context rather than the application context, and maps the telephony
     * network type constant to a generation label plus the constant's name.
     */
    public String getNetworkType(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager)
               context.getSystemService(Context.TELEPHONY_SERVICE));
        int networkType = telephonyManager.getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2g: NETWORK_TYPE_1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
               return "2g: NETWORK_TYPE_CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2g: NETWORK_TYPE_EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
               return "3g: NETWORK_TYPE_EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "3g: NETWORK_TYPE_EVDO_A";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2g: NETWORK_TYPE_GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "3g: NETWORK_TYPE_HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "3g: NETWORK_TYPE_HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
               return "3g: NETWORK_TYPE_HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3g: NETWORK_TYPE_UMTS";

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g: NETWORK_TYPE_EHRPD";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "3g: NETWORK_TYPE_EVDO_B";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g: NETWORK_TYPE_HSPAP";
            case TelephonyManager.NETWORK_TYPE_IDEN:
               return "2g: NETWORK_TYPE_IDEN";
            case TelephonyManager.NETWORK_TYPE_LTE:
               return "4g: NETWORK_TYPE_LTE";
            // Any value not listed, including the unknown type, lands here.
            default:
                return "Not found mobile network. Probably WiFi enabled.";
        }
    }

    @Override
    public void run() {
        // On failure only the first failed check records the time; on success, a restore logs the
        // pair and a steady connection logs the type once.
        if (!checkConnection()) {
            if (!connectionLostFlag) {
                logMessage = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault()).
                        format(new Date(System.currentTimeMillis())) + " Internet connection gone";
                connectionLostFlag = true;
            }
        } else {
            if (connectionLostFlag) {
                connectionLostFlag = false;
                // The restore line is appended after the stored loss line, so the logged message
                // shows both times on separate lines.
                logMessage += "\n" + new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault()).
                        format(new Date(System.currentTimeMillis())) + " Internet connection back";
                String tag = ConnectionListener.class.getSimpleName();
                Log.e(tag, logMessage);
                // Clearing this makes the next connected run, not the restore run itself, log the
                // connection type.
                checkedType = false;
            } else {
                if (!checkedType) {
                    Log.d(ConnectionListener.class.getSimpleName(), "Connection type is: " +
                            getNetworkType(SollavoApplication.getAppContext()));
                    checkedType = true;
                }
            }
        }
        // Each run schedules the next, so the loop continues as long as the executor accepts
        // tasks; a delay of 0 schedules the next check with no pause.
        start(delayInMills);
    }

    /**
     * Each call stores the delay and schedules one more run, and that run then keeps the chain
     * going.
     */
    public void start(long delayInMills) {
        this.delayInMills = delayInMills;
        handler.schedule(this, delayInMills, TimeUnit.MILLISECONDS);
    }
}

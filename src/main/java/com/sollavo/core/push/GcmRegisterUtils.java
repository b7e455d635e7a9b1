package com.sollavo.core.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.List;

/**
 * Push registration helpers, and whether the app is what the user is looking at.
 */
public class GcmRegisterUtils {

    public GcmRegisterUtils(Context context) {
    }

    /**
     * Keeps the push ids the client features give. Push messaging is a Google service that is not
     * part of the app, so nothing is registered with it: the ids are only kept and logged.
     */
    public void checkGcm(String pushRegId, String senderId) {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        if (TextUtils.equals(settings.getPushRegId(), pushRegId)
                && TextUtils.equals(settings.getPushSenderId(), senderId)) {
            Logger.logD("Push: ids unchanged for sender " + senderId);
            return;
        }
        settings.setPushIds(pushRegId, senderId);
        Logger.logD("Push: kept registration id '" + pushRegId + "' for sender " + senderId + "; nothing is sent");
    }

    /** True while the app's process is in the foreground. */
    public static boolean checkAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True while the activity can still show a dialog: neither finishing nor destroyed. */
    public static boolean checkForLiveActivity(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}

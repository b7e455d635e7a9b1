package com.sollavo.core.push;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Push registration helpers, and whether the app is what the user is looking at.
 */
public class GcmRegisterUtils {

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
}

package com.sollavo.v2.auto;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

/**
 * Which apps may browse the playback service's media: the app itself, the system, and the car,
 * assistant and watch apps.
 */
public class PackageValidator {

    private static final List<String> ALLOWED_PACKAGES = Arrays.asList(
            "com.google.android.projection.gearhead",
            "com.google.android.googlequicksearchbox",
            "com.google.android.wearable.app",
            "com.google.android.autosimulator");

    private final String ownPackage;

    public PackageValidator(Context context) {
        ownPackage = context.getPackageName();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        return callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID
                || ownPackage.equals(callingPackage) || ALLOWED_PACKAGES.contains(callingPackage);
    }
}

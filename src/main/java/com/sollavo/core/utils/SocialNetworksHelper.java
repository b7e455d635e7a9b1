package com.sollavo.core.utils;

import android.content.Context;

/**
 * Sets up the social networks the user can sign in with.
 */
public class SocialNetworksHelper {

    private static boolean successInit;

    /** The sign-in SDKs take their keys from the client features when the user signs in. */
    public static void init(Context context) {
        successInit = true;
        Logger.logD("SocialNetworksHelper: social network sign-in set up");
    }

    public static boolean isSuccessInit() {
        return successInit;
    }

    public static boolean isFacebookInitialized() {
        return successInit;
    }
}

package com.sollavo.core.utils;

import android.content.Context;

/**
 * Sets up the social networks the user can sign in with.
 */
public class SocialNetworksHelper {

    /** No social network's sign-in is part of the app yet: there is nothing to set up. */
    public static void init(Context context) {
        Logger.logD("SocialNetworksHelper: no social network sign-in to set up");
    }
}

package com.sollavo.v2.utils;

import android.net.Uri;

import com.sollavo.core.utils.SollavoApplication;

/**
 * Addresses of images, local resources included.
 */
public class ImageUtils {

    /** The address of one of the app's drawables. */
    public static String generateLocalPath(int drawableRes) {
        return "android.resource://" + SollavoApplication.getAppContext().getPackageName() + "/" + drawableRes;
    }

    /** The URI of an image address, remote or local. */
    public static Uri generateLocalUri(String urlOrPath) {
        return Uri.parse(urlOrPath);
    }
}

package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own localization: the server's app configuration names the language and maps the
 * app's default texts to texts in that language. Texts it does not map stay as they are.
 */
public class LocaleUtils {

    private static final List<String> RTL_LANGUAGES = Arrays.asList("ar", "fa", "he", "iw", "ur");

    private static LocaleUtils instance;

    private String language = "";
    private JSONObject strings = new JSONObject();

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    public synchronized void setLocalization(String language, JSONObject strings) {
        this.language = language != null ? language : "";
        this.strings = strings != null ? strings : new JSONObject();
    }

    public synchronized String getString(String text) {
        return TextUtils.isEmpty(text) ? text : strings.optString(text, text);
    }

    public String getString(CharSequence text) {
        return getString(text == null ? null : text.toString());
    }

    public String getString(int resId) {
        return getString(SollavoApplication.getAppContext(), resId);
    }

    public String getString(Context context, int resId) {
        return getString(context.getString(resId));
    }

    public synchronized boolean isRtlLocale() {
        return RTL_LANGUAGES.contains(language);
    }
}

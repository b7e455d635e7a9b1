package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's registration with the station server.
 */
public class RegistrationManager {

    private static final String PREFERENCES = "registration";
    private static final String KEY_USER = "user";

    private static RegistrationManager instance;

    private final SharedPreferences preferences;

    private RegistrationManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized RegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationManager(context);
        }
        return instance;
    }

    public boolean isRegistered() {
        return preferences.contains(KEY_USER);
    }
}

package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The user's registration with the station server.
 */
public class RegistrationManager {

    private static final String PREFERENCES = "registration";
    private static final String KEY_USER = "user";
    private static final String KEY_EMAIL = "email";
    /** The login screen, a later part of the app. */
    private static final String REGISTRATION_ACTIVITY = "com.sollavo.v2.activities.RegistrationActivity";

    private static RegistrationManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private RegistrationManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The manager of the application the context belongs to. */
    public static synchronized RegistrationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RegistrationManager(context);
        }
        return instance;
    }

    public boolean isRegistered() {
        return preferences.contains(KEY_USER);
    }

    /** The registered user's e-mail, or null. */
    public String getUserEmail() {
        return preferences.getString(KEY_EMAIL, null);
    }

    /** Opens the login screen; its caller starts it for a result. */
    public Intent getRegistrationIntent() {
        return new Intent().setClassName(context, REGISTRATION_ACTIVITY);
    }
}

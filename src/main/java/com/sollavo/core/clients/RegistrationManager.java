package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's registration with the station server.
 */
public class RegistrationManager {

    private static final String PREFERENCES = "registration";
    private static final String KEY_USER = "user";
    private static final String KEY_EMAIL = "email";
    /** The login screen. */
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

    public interface RegistrationHandler {
        void onCompletion(Boolean success);
    }

    /**
     * Registers (accountAction "register") or logs in ("login") the user with the station server,
     * or with a social network's account ("facebook", "twitter", "google") either; on success the
     * user is kept as registered. The handler hears on the main thread.
     */
    public void register(String type, String email, String token, String firstName, String lastName,
                         String picture, String accountAction, RegistrationHandler handler) {
        JSONObject[] answer = {null};
        new ModelRequest("register") {
            @Override
            protected JSONObject getBody() throws JSONException {
                return new JSONObject().put("type", type).put("email", email).put("token", token)
                        .put("first_name", firstName).put("last_name", lastName).put("picture", picture)
                        .put("accountAction", accountAction);
            }

            @Override
            protected Model parse(JSONObject json) {
                answer[0] = json;
                return null;
            }
        }.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model response) {
                boolean success = answer[0].optBoolean("success");
                if (success) {
                    preferences.edit().putString(KEY_USER, answer[0].optString("userId")).putString(KEY_EMAIL, email).apply();
                }
                handler.onCompletion(success);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String message) {
                handler.onCompletion(false);
            }
        });
    }
}

/*
 * Stand-in for the Facebook SDK (see com.facebook.CallbackManager): a login signs in the test
 * account it holds and hands its access token to the registered callback on the main thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static final String TOKEN = "fb-test-token";
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The test account's profile, for its token only. */
    public static JSONObject account(String token) throws JSONException {
        if (!TOKEN.equals(token)) throw new FacebookException();
        return new JSONObject().put("id", "100001").put("first_name", "Fiona").put("last_name", "Facebook")
                .put("email", "fiona@example.com")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://example.com/fiona.png")));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new LoginResult(new AccessToken(TOKEN))));
    }
}

/*
 * Stand-in for the Facebook SDK's login (facebook-login, not used here: its login needs the Facebook
 * app or a web sign-in): CallbackManager, FacebookCallback, FacebookException, AccessToken,
 * GraphRequest, GraphResponse, ProfileTracker, login.LoginManager and login.LoginResult. A login
 * signs in the plain test account the stand-in holds; the Graph "me" request answers its profile.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

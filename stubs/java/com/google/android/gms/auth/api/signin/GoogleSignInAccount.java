/* Stand-in for Google Sign-In (see GoogleSignIn): the test account. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Getters return fixed test values, not the signed-in user's.
 */
public class GoogleSignInAccount {
    static final GoogleSignInAccount TEST = new GoogleSignInAccount();

    public String getId() {
        return "200002";
    }

    public String getEmail() {
        return "gina@example.com";
    }

    public String getGivenName() {
        return "Gina";
    }

    public String getFamilyName() {
        return "Google";
    }

    public Uri getPhotoUrl() {
        return Uri.parse("https://example.com/gina.png");
    }
}

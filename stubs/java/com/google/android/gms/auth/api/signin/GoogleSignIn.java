/*
 * Stand-in for Google Sign-In (play-services-auth needs Google Play services): GoogleSignIn,
 * GoogleSignInClient, GoogleSignInOptions, GoogleSignInAccount, common.api.ApiException and
 * tasks.Task. The sign-in intent names the plain test account the stand-in holds; the sign-in
 * screen's result hands it back, and getSignedInAccountFromIntent gives that account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    static final String ACCOUNT_KEY = "googleSignInAccount";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account the result names; a result without one (cancelled) fails with status 12501. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra(ACCOUNT_KEY) : null;
        return GoogleSignInAccount.TEST.getId().equals(id) ? new Task<>(GoogleSignInAccount.TEST, null)
                : new Task<>(null, new ApiException(12501));
    }
}

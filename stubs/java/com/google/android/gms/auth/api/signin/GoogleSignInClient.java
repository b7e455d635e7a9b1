/* Stand-in for Google Sign-In (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        // The SDK's intent starts its sign-in flow.
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra(GoogleSignIn.ACCOUNT_KEY, GoogleSignInAccount.TEST.getId());
    }
}

/* Stand-in for Google Play services (see auth.api.signin.GoogleSignIn). */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
    }
}

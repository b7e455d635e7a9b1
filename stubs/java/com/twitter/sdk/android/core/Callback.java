/*
 * Stand-in for Twitter Kit (twitter-core, not served): Callback, Result, TwitterSession,
 * TwitterAuthToken, TwitterException, identity.TwitterAuthClient and identity.TwitterLoginButton.
 * Authorizing signs in the plain test account it holds and hands back its session (user token and
 * secret); the station server's stand-in credentials check knows the same account.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}

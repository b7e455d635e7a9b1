/* Stand-in for Twitter Kit (see ..Callback): signs in the test account on the main thread. */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private Handler handler;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        handler = new Handler(Looper.getMainLooper());
        handler.post(() -> callback.success(new Result<>(new TwitterSession(
                new TwitterAuthToken("tw-test-token", "tw-test-secret"), 300003L))));
    }

    public void cancelAuthorize() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    public int getRequestCode() {
        return 140;
    }

    /**
     * Empty here; the SDK's passes the login screen's result on to the authorize callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

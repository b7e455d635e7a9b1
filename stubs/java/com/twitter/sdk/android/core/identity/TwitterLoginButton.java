/* Stand-in for Twitter Kit (see ..Callback). */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

public class TwitterLoginButton extends Button {
    public TwitterLoginButton(Context context) {
        super(context);
    }

    /**
     * Does nothing in this stub, unlike Twitter Kit, where it hands the result to the auth client
     * to finish login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

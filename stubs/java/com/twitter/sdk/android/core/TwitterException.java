/* Stand-in for Twitter Kit (see Callback). */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}

/* Stand-in for the Facebook SDK (see CallbackManager). */
package com.facebook;

public class FacebookException extends RuntimeException {
}

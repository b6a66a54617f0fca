package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's error type: a sign-in service, not served by any registry here.
 * Unchecked, so callers may catch it around any Twitter call.
 */
public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's app credentials: a sign-in service, not served by any registry here.
 * The app hands it its consumer key and secret; nothing here signs in with them.
 */
public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}

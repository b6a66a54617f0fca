package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Twitter Kit's entry point: a sign-in service, not served by any registry here. It is
 * the kit handed to Fabric and owns the one session manager that TwitterAuthClient fills in after
 * a sign-in.
 */
public class Twitter extends Kit {

    private static final SessionManager<TwitterSession> SESSION_MANAGER = new SessionManager<TwitterSession>();

    public Twitter(TwitterAuthConfig authConfig) {
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return SESSION_MANAGER;
    }
}

package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's session manager: a sign-in service, not served by any registry here.
 * It holds the active session in memory; clearActiveSession is also what a test uses to start
 * from no session.
 */
public class SessionManager<T> {

    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}

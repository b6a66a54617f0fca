package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's callback: a sign-in service, not served by any registry here. Exactly
 * one of the two methods is called per request.
 */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}

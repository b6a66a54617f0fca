package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's call result: a sign-in service, not served by any registry here. It
 * pairs the value with the raw response it came from (null when there was none).
 */
public class Result<T> {

    public final T data;
    public final Object response;

    public Result(T data, Object response) {
        this.data = data;
        this.response = response;
    }
}

package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's sign-in client: a sign-in service, not served by any registry here.
 * authorize starts a sign-in screen for a result (the implicit ACTION_AUTHORIZE intent, limited to
 * the app's own package); the screen answers with RESULT_OK and the EXTRA_* values below. The
 * activity hands that result on to onActivityResult, which makes the session, sets it as
 * Twitter.getSessionManager()'s active session and calls success; a cancelled or incomplete result
 * calls failure. A test builds such a result Intent with the EXTRA_* names.
 */
public class TwitterAuthClient {

    /** Request code of the sign-in started by authorize (fits the 16 bits a FragmentActivity allows). */
    public static final int REQUEST_CODE = 0x7417;

    /** Action of the sign-in intent. */
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.core.identity.AUTHORIZE";

    /** Result extra: OAuth token (String). */
    public static final String EXTRA_TOKEN = "com.twitter.sdk.android.EXTRA_TOKEN";
    /** Result extra: OAuth token secret (String). */
    public static final String EXTRA_SECRET = "com.twitter.sdk.android.EXTRA_SECRET";
    /** Result extra: numeric user id (long, or a decimal String). */
    public static final String EXTRA_USER_ID = "com.twitter.sdk.android.EXTRA_USER_ID";
    /** Result extra: user name (String). */
    public static final String EXTRA_USER_NAME = "com.twitter.sdk.android.EXTRA_USER_NAME";

    private Callback<TwitterSession> pendingCallback;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage(activity.getPackageName());
        pendingCallback = callback;
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            pendingCallback = null;
            callback.failure(new TwitterException("No sign-in screen is available.", e));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            // Not ours (e.g. Facebook's result), or no sign-in is waiting.
            return;
        }
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;

        if (resultCode != Activity.RESULT_OK) {
            callback.failure(new TwitterException("Authorization was cancelled."));
            return;
        }
        Bundle extras = data != null ? data.getExtras() : null;
        String token = extras != null ? extras.getString(EXTRA_TOKEN) : null;
        String secret = extras != null ? extras.getString(EXTRA_SECRET) : null;
        String userName = extras != null ? extras.getString(EXTRA_USER_NAME) : null;
        Long userId = extras != null ? readUserId(extras) : null;
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(userName) || userId == null) {
            callback.failure(new TwitterException("Authorization result is missing the token, secret, user id or user name."));
            return;
        }

        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret), userId, userName);
        Twitter.getSessionManager().setActiveSession(session);
        callback.success(new Result<TwitterSession>(session, null));
    }

    /**
     * The user id extra as a long, whether it was put as a long or as a decimal String.
     */
    private static Long readUserId(Bundle extras) {
        if (!extras.containsKey(EXTRA_USER_ID)) {
            return null;
        }
        long id = extras.getLong(EXTRA_USER_ID, Long.MIN_VALUE);
        if (id != Long.MIN_VALUE) {
            return id;
        }
        String text = extras.getString(EXTRA_USER_ID);
        if (text == null) {
            return null;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

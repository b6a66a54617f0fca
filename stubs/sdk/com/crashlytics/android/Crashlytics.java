package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit: a crash-report service, not served by any registry here. It
 * only keeps (and logs) the user details the app hands it; nothing is reported anywhere. The three
 * getters are test hooks for reading what the app set.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static volatile String userIdentifier;
    private static volatile String userEmail;
    private static volatile String userName;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.d(TAG, "user identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        userEmail = email;
        Log.d(TAG, "user email: " + email);
    }

    public static void setUserName(String name) {
        userName = name;
        Log.d(TAG, "user name: " + name);
    }

    /** Test hook: the last value given to setUserIdentifier. */
    public static String getUserIdentifier() {
        return userIdentifier;
    }

    /** Test hook: the last value given to setUserEmail. */
    public static String getUserEmail() {
        return userEmail;
    }

    /** Test hook: the last value given to setUserName. */
    public static String getUserName() {
        return userName;
    }
}

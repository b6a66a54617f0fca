package com.calmetec.katamba.base;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * String preferences kept in the app's default shared preferences: the session, the list caches
 * and the flags that GcmService reads.
 */
public class PrefUtils {

    public static void saveToPrefs(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getFromPrefs(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

}

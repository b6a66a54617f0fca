/*
 * Keeps one process-wide session for the app and acts as its client for the server's JSON API. It
 * also provides dialog, toast and popup helpers for the current MainActivity. Each API method
 * builds a JSONObject of parameters and appends a fixed path to serverHost. When a listener is
 * given, it runs the blocking request on AsyncTask's thread pool through buildTaskWithMethod or
 * buildMultipartTaskWithUrl, then passes the APICallback to the listener on the UI thread through
 * runOnMainThread. Session state lives in public mutable fields that are read when each request is
 * built; authorizeUser, logout and deleteAccount write them and copy them into preferences through
 * PrefUtils. The UI helpers all work through mActivity, so getInstance must have been called with
 * the live MainActivity first.
 */
package com.calmetec.katamba.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calmetec.katamba.R;
import com.calmetec.katamba.home.WatchLiveFragment;
import com.calmetec.katamba.home.WatchReplayFragment;
import com.calmetec.katamba.profile.ProfileFragment;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Singleton {

    /**
     * Null until the first getInstance call; after that it is never reset, so the session fields
     * outlive any single activity.
     */
    private static Singleton mInstance = null;
    /**
     * Held around construction in getInstance; it is public, so other code can synchronize on the
     * same object.
     */
    public static final Object singletonLock = new Object();
    /**
     * Used for dialogs, preferences, system settings and every runOnUiThread post. getInstance
     * replaces it whenever a different MainActivity object calls, so posts made later go to the
     * newer activity.
     */
    MainActivity mActivity;

    /**
     * Base of every request URL. It is read once from preferences under "serverHost" in the
     * constructor, with a built-in default, and is not re-read afterwards.
     */
    public String serverHost;
    /**
     * Becomes true only after a successful authorizeUser. It is cleared by a refused
     * authorization, logout and deleteAccount, and the popup click handlers check it at click
     * time.
     */
    public boolean isLoggedIn;
    /**
     * Loaded from preferences in authorizeUser and replaced by the server's value when
     * authorization succeeds. Most requests copy it into their parameters when they are built, so
     * a token change affects only requests started afterwards.
     */
    public String authToken;
    public String loggedUserId;
    public String loggedFullName;
    public String loggedEmail;
    public String loggedUsername;
    public String loggedBio;
    public String loggedAvatarUrl;
    /**
     * Starts empty. authorizeUser fills it from the server's user object, and updateDeviceToken
     * then overwrites it with the InstanceID token.
     */
    public String deviceToken;
    /**
     * Empty until authorizeUser fills it from Settings.Secure.ANDROID_ID.
     */
    public String deviceId;
    public String platform;
    public String version;
    /**
     * Sent as they stand by createStream. The shown code only ever sets them to empty strings.
     */
    public String lat;
    public String lng;

    /**
     * One shared progress dialog for the whole app. The show and hide helpers operate on it, and
     * getInstance rebuilds it for each new activity.
     */
    ProgressDialog pDialog;

    /**
     * Measured once in the constructor from the default display in pixels. Later rotations do not
     * update these values.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * The first call fixes the instance. Its context must be a MainActivity, which the instance
     * keeps for dialogs, preferences and UI posting. Later calls return that same instance, handing
     * it to a MainActivity made again, for example on rotation.
     */
    public static Singleton getInstance(Context mCtx) {
        if (mInstance == null) {
            synchronized (singletonLock) {
                // The application context serves only for the window service; everything else uses
                // the cast activity. A context that is not a MainActivity fails the cast with
                // ClassCastException.
                mInstance = new Singleton(mCtx.getApplicationContext(), (MainActivity) mCtx);
            }
        } else if (mInstance.mActivity != mCtx) {
            mInstance.mActivity = (MainActivity) mCtx;
            // A fresh ProgressDialog is needed because a dialog is bound to the window of the
            // activity that created it; the old one belongs to the previous activity.
            mInstance.pDialog = new ProgressDialog(mCtx);
            mInstance.pDialog.setCanceledOnTouchOutside(false);
        }
        return mInstance;
    }

    /**
     * Starts every session field logged out and empty, and restores only serverHost from
     * preferences. The stored authToken is loaded later, when authorizeUser runs.
     */
    private Singleton(Context context, MainActivity activity) {
        this.mActivity = activity;

        this.serverHost = PrefUtils.getFromPrefs(activity, "serverHost", "https://api.liveapp.example/v1");
        this.isLoggedIn = false;
        this.authToken = "";
        this.loggedUserId = "";
        this.loggedFullName = "";
        this.loggedEmail = "";
        this.loggedUsername = "";
        this.loggedBio = "";
        this.loggedAvatarUrl = "";
        this.deviceToken = "";
        this.deviceId = "";
        // Sent with both authorization and login requests so the server can tell which client it
        // is talking to.
        this.platform = "Android";
        this.version = "0";
        this.lat = "";
        this.lng = "";

        // Built with the activity rather than the application context, because a dialog needs an
        // activity window to attach to.
        this.pDialog = new ProgressDialog(mActivity);
        this.pDialog.setCanceledOnTouchOutside(false);

        // get width and height
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize fills the Point with the display's width and height in pixels for the
        // orientation current at this moment.
        display.getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;
    }

    /**
     * Reads a value as a string null-safely. isNull is true both for a missing key and for JSON
     * null, so either case yields "". For example, {"bio":null} and {} both return "". getString
     * converts non-string values, so {"likesCount":5} returns "5". A JSONException is only
     * printed, and "" is still returned.
     */
    public String jsonStringObjectNullToEmpty(JSONObject object, String key) {
        String value = "";
        try {
            value = object.isNull(key) ? "" : object.getString(key);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return value;
    }

    // - Streams
    public void setStreamWatcher(String active, String streamId, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("active", active);
            params.put("streamId", streamId);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/streams/setWatcher.php";
        if (eventListener != null) {
            // doInBackground makes the blocking HTTP call off the UI thread and returns nothing.
            // The result reaches the caller through runOnMainThread rather than onPostExecute.
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            // THREAD_POOL_EXECUTOR lets requests run in parallel instead of waiting in AsyncTask's
            // default serial queue. Callbacks from separate calls can therefore arrive in any
            // order.
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    public void likeStream(String streamId, int count, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("streamId", streamId);
            // count is sent as a JSON number here, whereas getStreams and getMessages send their
            // count as a string.
            params.put("count", count);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/streams/like.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    public void commentStream(String comment, String streamId, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("comment", comment);
            params.put("streamId", streamId);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/streams/comment.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Sends only the streamId and no authToken, so this request does not identify the user.
     */
    public void getStreamActivities(String streamId, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("streamId", streamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/streams/activities.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Like getStreamActivities, it sends no authToken.
     */
    public void getStreamWatchers(String streamId, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("streamId", streamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/streams/watchers.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Passes every filter through unchanged as a string, including location and count, together
     * with the current token.
     */
    public void getStreams(String type, String userId, String streamId, String location, String count, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("type", type);
            params.put("userId", userId);
            params.put("streamId", streamId);
            params.put("location", location);
            params.put("count", count);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/streams/streams.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // - Users
    public void authorizeUser(final APICallbackListener eventListener) {
        // These two reads happen on the calling thread before the listener check, so deviceId and
        // authToken update even when no request is sent.
        this.deviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.authToken = PrefUtils.getFromPrefs(this.mActivity, "authToken", "");

        final JSONObject params = new JSONObject();
        try {
            params.put("platform", this.platform);
            params.put("version", this.version);
            params.put("deviceToken", this.deviceToken);
            params.put("deviceId", this.deviceId);
            params.put("deviceModel", Build.MODEL);
            // Joins codename and release with a space; a release build typically gives something
            // like "REL 8.0.0".
            params.put("deviceOS", Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/auth.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);

                    try {
                        boolean success = callback.getSuccess();
                        JSONObject object = callback.getObject();

                        if (success) {
                            // Takes element 0 of "users". A missing key or an empty array throws
                            // JSONException, which is caught below. Because isLoggedIn is assigned
                            // after this line, the old session then stays untouched and the
                            // listener still fires.
                            JSONObject userObject = object.getJSONArray("users").getJSONObject(0);

                            // These fields are written on the background thread before the
                            // listener is posted, so the listener already sees the new session.
                            isLoggedIn = true;
                            loggedUserId = jsonStringObjectNullToEmpty(userObject, "userId");
                            loggedFullName = jsonStringObjectNullToEmpty(userObject, "fullName");
                            loggedEmail = jsonStringObjectNullToEmpty(userObject, "email");
                            loggedUsername = jsonStringObjectNullToEmpty(userObject, "username");
                            loggedBio = jsonStringObjectNullToEmpty(userObject, "bio");
                            loggedAvatarUrl = jsonStringObjectNullToEmpty(userObject, "avatarUrl");
                            // The server's token replaces the one just sent, so every later
                            // request carries the returned value.
                            authToken = jsonStringObjectNullToEmpty(userObject, "authToken");
                            deviceToken = jsonStringObjectNullToEmpty(userObject, "deviceToken");

                            // Saving to Preferences
                            PrefUtils.saveToPrefs(mActivity, "loggedUserId", loggedUserId);
                            PrefUtils.saveToPrefs(mActivity, "loggedFullName", loggedFullName);
                            PrefUtils.saveToPrefs(mActivity, "loggedEmail", loggedEmail);
                            PrefUtils.saveToPrefs(mActivity, "loggedUsername", loggedUsername);
                            PrefUtils.saveToPrefs(mActivity, "loggedBio", loggedBio);
                            PrefUtils.saveToPrefs(mActivity, "loggedAvatarUrl", loggedAvatarUrl);
                            PrefUtils.saveToPrefs(mActivity, "authToken", authToken);
                            PrefUtils.saveToPrefs(mActivity, "deviceToken", deviceToken);

                            // The empty listener exists only because updateDeviceToken does
                            // nothing when its listener is null. The token refresh runs
                            // unobserved.
                            updateDeviceToken(new APICallbackListener()  {
                                public void onEvent(APICallback callback) {
                                }
                            });

                            // - Crashlytics
                            Crashlytics.setUserIdentifier(loggedUserId);
                            Crashlytics.setUserEmail(loggedEmail);
                            Crashlytics.setUserName(loggedUsername);

                        } else if (callback.getResponseCode() == 200) {
                            // A session the server refuses logs the user out here. A request
                            // that throws or an HTTP error (the fallback callback that
                            // buildTaskWithMethod builds, with code 0) keeps the session.
                            isLoggedIn = false;

                            // Saving to Preferences
                            PrefUtils.saveToPrefs(mActivity, "loggedUserId", "");
                            PrefUtils.saveToPrefs(mActivity, "loggedFullName", "");
                            PrefUtils.saveToPrefs(mActivity, "loggedEmail", "");
                            PrefUtils.saveToPrefs(mActivity, "loggedUsername", "");
                            PrefUtils.saveToPrefs(mActivity, "loggedBio", "");
                            PrefUtils.saveToPrefs(mActivity, "loggedAvatarUrl", "");
                            PrefUtils.saveToPrefs(mActivity, "authToken", "");
                            PrefUtils.saveToPrefs(mActivity, "deviceToken", "");

                            loggedUserId = "";
                            loggedFullName = "";
                            loggedEmail = "";
                            loggedUsername = "";
                            loggedBio = "";
                            loggedAvatarUrl = "";
                            authToken = "";
                            deviceToken = "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Sends only the email and no token, so it works while logged out.
     */
    public void resetPassword(String email, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/resetPassword.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * On success it calls authorizeUser so the session fields and preferences reload from the
     * server. In that case the caller's listener receives the authorization callback rather than
     * the update callback. On failure it receives the update callback directly.
     */
    public void updateSettings(String fullName, String email, String username, String bio, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("fullName", fullName);
            params.put("email", email);
            params.put("username", username);
            params.put("bio", bio);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/update.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);

                    boolean success = callback.getSuccess();
                    if (success) {
                        authorizeUser(new APICallbackListener()  {
                            public void onEvent(APICallback callback) {
                                // authorizeUser already delivers on the UI thread, and
                                // runOnUiThread runs the task at once when called there, so this
                                // adds no extra delay.
                                runOnMainThread(eventListener, callback);
                            }
                        });
                    } else {
                        runOnMainThread(eventListener, callback);
                    }
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Only submits the account data. It does not change isLoggedIn or any session field; callers
     * act on the response.
     */
    public void signup(String fullName, String email, String username, String password, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("fullName", fullName);
            params.put("email", email);
            params.put("username", username);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/signup.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Sends a multipart request. formParameters carries the text fields, and fileParameters maps
     * the "avatar" field to the filename passed in. The token is read through mActivity rather
     * than this instance's authToken field.
     */
    public void updateProfileImage(String filename, final APICallbackListener eventListener) {
        final JSONObject formParameters = new JSONObject();
        final JSONObject fileParameters = new JSONObject();
        try {
            formParameters.put("authToken", this.mActivity.st.authToken);
            fileParameters.put("avatar", filename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/avatar.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    // Uses the multipart builder, which has the same exception fallback as
                    // buildTaskWithMethod.
                    final APICallback callback = buildMultipartTaskWithUrl(url, formParameters, fileParameters);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Ends the session locally right away, even when eventListener is null. In that case the
     * server is never told. The old token is copied into params before clearing, so the request
     * still identifies the session being closed.
     */
    public void logout(final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/logout.php";

        // - Clearing Session
        this.isLoggedIn = false;
        PrefUtils.saveToPrefs(mActivity, "loggedUserId", "");
        PrefUtils.saveToPrefs(mActivity, "loggedFullName", "");
        PrefUtils.saveToPrefs(mActivity, "loggedEmail", "");
        PrefUtils.saveToPrefs(mActivity, "loggedUsername", "");
        PrefUtils.saveToPrefs(mActivity, "loggedBio", "");
        PrefUtils.saveToPrefs(mActivity, "loggedAvatarUrl", "");
        PrefUtils.saveToPrefs(mActivity, "authToken", "");
        PrefUtils.saveToPrefs(mActivity, "deviceToken", "");

        this.loggedUserId = "";
        this.loggedFullName = "";
        this.loggedEmail = "";
        this.loggedUsername = "";
        this.loggedBio = "";
        this.loggedAvatarUrl = "";
        this.authToken = "";
        this.deviceToken = "";

        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Follows the same order as logout. The old token goes into params first, then the local and
     * stored session is cleared whether or not the request is sent.
     */
    public void deleteAccount(final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();

        try {
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = this.serverHost + "/users/delete.php";

        // - Clearing Session
        this.isLoggedIn = false;
        PrefUtils.saveToPrefs(mActivity, "loggedUserId", "");
        PrefUtils.saveToPrefs(mActivity, "loggedFullName", "");
        PrefUtils.saveToPrefs(mActivity, "loggedEmail", "");
        PrefUtils.saveToPrefs(mActivity, "loggedUsername", "");
        PrefUtils.saveToPrefs(mActivity, "loggedBio", "");
        PrefUtils.saveToPrefs(mActivity, "loggedAvatarUrl", "");
        PrefUtils.saveToPrefs(mActivity, "authToken", "");
        PrefUtils.saveToPrefs(mActivity, "deviceToken", "");

        this.loggedUserId = "";
        this.loggedFullName = "";
        this.loggedEmail = "";
        this.loggedUsername = "";
        this.loggedBio = "";
        this.loggedAvatarUrl = "";
        this.authToken = "";
        this.deviceToken = "";

        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // - Stream
    public void endStream(String streamId, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("streamId", streamId);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/streams/end.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Sends the title, the private flag and the selected users as strings, with lat and lng as
     * they stand at call time.
     */
    public void createStream(String title, String privateBroadcast, String selectedUsers, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("title", title);
            params.put("private", privateBroadcast);
            params.put("users", selectedUsers);
            params.put("lat", this.lat);
            params.put("lng", this.lng);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/streams/create.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // - Authentication
    public void login(String emailOrUsername, String password, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("email", emailOrUsername);
            params.put("password", password);
            params.put("deviceToken", this.deviceToken);
            params.put("platform", this.platform);
            params.put("version", this.version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/login.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Forwards the social-login details as given and, like login, leaves the session fields to the
     * caller.
     */
    public void facebookLogin(String accessToken, String facebookId, String fullName, String email, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("accessToken", accessToken);
            params.put("facebookId", facebookId);
            params.put("fullName", fullName);
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/facebookLogin.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * The authToken parameter shadows the field, so the Twitter token, not the session token, is
     * sent under the "authToken" key.
     */
    public void twitterLogin(String authToken, String authTokenSecret, String twitterId, String username, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("authToken", authToken);
            params.put("authTokenSecret", authTokenSecret);
            params.put("twitterId", twitterId);
            params.put("username", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/twitterLogin.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // - Help
    public void getHelp(final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/help/help.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // - Users
    public void getUsers(String type, String userId, String qr, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("type", type);
            params.put("userId", userId);
            params.put("qr", qr);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/users.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // - Messages
    public void getMessages(String userId, String count, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("count", count);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/messages/messages.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    public void sendMessage(String userId, String message, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("message", message);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/messages/send.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Identifies the conversation to delete only by the other user's id plus the session token.
     */
    public void deleteMessages(String userId, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/messages/delete.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // - User
    public void userBlock(String userId, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/block.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    public void userReport(String userId, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/report.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * showUserPopUp calls this same endpoint both to follow and to unfollow, then sets the button
     * from the callback's success.
     */
    public void userFollow(String userId, final APICallbackListener eventListener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("authToken", this.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = this.serverHost + "/users/follow.php";
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Unlike most calls, it builds params inside doInBackground, so authToken is read when the
     * task runs, not when this method is called. It posts to the same auth endpoint that
     * authorizeUser uses.
     */
    public void updateDeviceChipset(String deviceChipset, final APICallbackListener eventListener) {
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    final JSONObject params = new JSONObject();
                    try {
                        params.put("deviceChipset", deviceChipset);
                        params.put("authToken", authToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String url = serverHost + "/users/auth.php";

                    final APICallback callback = buildTaskWithMethod("POST", params, url);
                    runOnMainThread(eventListener, callback);
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * Fetches a GCM registration token on the background thread, stores it in deviceToken, then
     * posts it with the session token to the auth endpoint. If getToken throws IOException, the
     * stack trace is printed, no request is sent and the listener is never called.
     */
    public void updateDeviceToken(final APICallbackListener eventListener) {
        if (eventListener != null) {
            class MyAsyncTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... param) {
                    try {
                        final String authorizedEntity = "YOUR_GCM_SENDER_ID"; // Project id from Google Developer Console
                        final String scope = "GCM";
                        // deviceToken is assigned before the request, so the local value changes
                        // even if the request that follows fails.
                        deviceToken = InstanceID.getInstance(mActivity).getToken(authorizedEntity, scope);

                        final JSONObject params = new JSONObject();
                        try {
                            params.put("deviceToken", deviceToken);
                            params.put("authToken", authToken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        final String url = serverHost + "/users/auth.php";

                        final APICallback callback = buildTaskWithMethod("POST", params, url);
                        runOnMainThread(eventListener, callback);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }
            }
            new MyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // - API Utils
    public APICallback buildTaskWithMethod(String method, JSONObject params, String url) {
        APICallback callback;
        HttpUrlConnection http = new HttpUrlConnection();
        try {
            callback = http.send(method, params, url);
        } catch (Exception e) {
            e.printStackTrace();
            callback = new APICallback(false, e.getLocalizedMessage(), new JSONObject(), 0);
        }
        return callback;
    }
    public APICallback buildMultipartTaskWithUrl(String url, JSONObject formParameters, JSONObject fileParameters) {
        APICallback callback;
        HttpUrlConnection http = new HttpUrlConnection();
        try {
            callback = http.multipart(url, formParameters, fileParameters);
        } catch (Exception e) {
            e.printStackTrace();
            callback = new APICallback(false, e.getLocalizedMessage(), new JSONObject(), 0);
        }
        return callback;
    }
    /**
     * Reads mActivity when called, so delivery goes to whichever activity getInstance last stored.
     * eventListener must not be null; every caller in this class checks that before starting the
     * task.
     */
    public void runOnMainThread(final APICallbackListener eventListener, final APICallback callback) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eventListener.onEvent(callback);
            }
        });
    }

    // - GUI Utils
    public void showGuestsPopUp(String guestWatchersCount) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.guestwatcher_popup_view_layout, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog popupDialog = dialogBuilder.create();
        popupDialog.setCanceledOnTouchOutside(true);
        popupDialog.setCancelable(true);

        // Skips showing on an activity that is going away, since a dialog cannot attach to a
        // finishing activity's window.
        if (!mActivity.isFinishing()) {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!popupDialog.isShowing()) {
                            popupDialog.show();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        TextView guestWatchersCountTextView = (TextView) dialogView.findViewById(R.id.guestWatchersCountTextView);
        guestWatchersCountTextView.setText("+" + guestWatchersCount + " Watchers");
    }
    /**
     * Builds a preview card from a stream JSON object, reading every field null-safely as a
     * string. Tapping the preview image dismisses the card and pushes a watch fragment, which gets
     * the whole object serialized under the "object" argument.
     */
    public void showStreamPopUp(final JSONObject object) {
        final String title = mActivity.st.jsonStringObjectNullToEmpty(object, "title");
        final String timeString = mActivity.st.jsonStringObjectNullToEmpty(object, "timeString");
        String likesCount = mActivity.st.jsonStringObjectNullToEmpty(object, "likesCount");
        String watchersCount = mActivity.st.jsonStringObjectNullToEmpty(object, "watchersCount");
        String username = mActivity.st.jsonStringObjectNullToEmpty(object, "username");
        String fullName = mActivity.st.jsonStringObjectNullToEmpty(object, "fullName");
        String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "avatarUrl");
        String previewUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "previewUrl");
        String type = mActivity.st.jsonStringObjectNullToEmpty(object, "type");
        String isPrivate = mActivity.st.jsonStringObjectNullToEmpty(object, "private");

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.stream_marker_item, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog popupDialog = dialogBuilder.create();
        popupDialog.setCanceledOnTouchOutside(true);
        popupDialog.setCancelable(true);

        if (!mActivity.isFinishing()) {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!popupDialog.isShowing()) {
                            popupDialog.show();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        TextView fullNameTextView = (TextView) dialogView.findViewById(R.id.fullNameTextView);
        fullNameTextView.setText(fullName);
        TextView usernameTextView = (TextView) dialogView.findViewById(R.id.usernameTextView);
        usernameTextView.setText(username);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.titleTextView);
        titleTextView.setText(title);
        TextView timeTextView = (TextView) dialogView.findViewById(R.id.timeTextView);
        timeTextView.setText(timeString);
        TextView likesTextView = (TextView) dialogView.findViewById(R.id.likesTextView);
        likesTextView.setText(likesCount);
        TextView watchersTextView = (TextView) dialogView.findViewById(R.id.watchersTextView);
        watchersTextView.setText(watchersCount);

        TextView privateTextView = (TextView) dialogView.findViewById(R.id.privateTextView);
        // The private label shows only for the exact string "1"; for example "0", "" or "true"
        // hide it.
        privateTextView.setVisibility(isPrivate.equals("1") ? View.VISIBLE : View.GONE);

        TextView typeTextView = (TextView) dialogView.findViewById(R.id.typeTextView);
        // Any type other than "live" or "replay", including an empty one, leaves the label as the
        // layout defines it.
        if (type.equals("live")) {
            typeTextView.setText("LIVE");
            typeTextView.setBackgroundColor(Color.parseColor("#FF2200"));
        } else if (type.equals("replay")) {
            typeTextView.setText("REPLAY");
            typeTextView.setBackgroundColor(Color.parseColor("#0077FF"));
        }

        SimpleDraweeView imageView = (SimpleDraweeView) dialogView.findViewById(R.id.imageView);
        imageView.setImageURI(Uri.parse(avatarUrl));
        SimpleDraweeView previewImageView = (SimpleDraweeView) dialogView.findViewById(R.id.previewImageView);
        previewImageView.setImageURI(Uri.parse(previewUrl));
        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Close PopUp Window
                    if (!mActivity.isFinishing()) {
                        try {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (popupDialog.isShowing()) {
                                        popupDialog.dismiss();
                                    }
                                }
                            });
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    // Here a missing or null type counts as live, while the label above treats it
                    // as neither. For example, {"type":null} opens WatchLiveFragment.
                    String streamType = object.isNull("type") ? "live" : object.getString("type");

                    Bundle args = new Bundle();
                    args.putString("object", object.toString());

                    Fragment watchStreamFragment = new Fragment();
                    if (streamType.equals("live")) {
                        watchStreamFragment = new WatchLiveFragment();
                    } else if (streamType.equals("replay")) {
                        watchStreamFragment = new WatchReplayFragment();
                    }
                    watchStreamFragment.setArguments(args);
                    mActivity.pushFragment(mActivity.mCurrentStack, watchStreamFragment, true, "BOTTOM");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Shows a user card at once from the values passed in, then fetches the user with getUsers to
     * set up the follow and report buttons. When userId matches the logged user, the follow and
     * report buttons are hidden. Until the fetch succeeds, the follow button shows a gray Loading
     * state and has no click handler.
     */
    public void showUserPopUp(final String userId, String fullName, String username, String avatarUrl, boolean showProfileButton) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.user_popup_view_layout, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog popupDialog = dialogBuilder.create();
        popupDialog.setCanceledOnTouchOutside(true);
        popupDialog.setCancelable(true);

        if (!mActivity.isFinishing()) {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!popupDialog.isShowing()) {
                            popupDialog.show();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        SimpleDraweeView watcherImageView = (SimpleDraweeView) dialogView.findViewById(R.id.watcherImageView);
        watcherImageView.setImageURI(Uri.parse(avatarUrl));

        TextView watcherFullNameTextView = (TextView) dialogView.findViewById(R.id.watcherFullNameTextView);
        watcherFullNameTextView.setText(fullName);
        TextView watcherUsernameTextView = (TextView) dialogView.findViewById(R.id.watcherUsernameTextView);
        // The username is shown with an "@" prefix; for example "sam" displays as "@sam".
        watcherUsernameTextView.setText("@" + username);

        final Button followButton = (Button) dialogView.findViewById(R.id.followButton);
        if (userId.equals(mActivity.st.loggedUserId)) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setText(mActivity.getString(R.string.Loading));
            followButton.setTextColor(Color.parseColor("#000000"));
            followButton.setBackgroundResource(R.drawable.round_shape_gray_btn);
        }

        final Button profileButton = (Button) dialogView.findViewById(R.id.profileButton);
        profileButton.setVisibility(showProfileButton ? View.VISIBLE : View.GONE);
        profileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mActivity.popFragment();

                Bundle args = new Bundle();
                args.putString("userId", userId);

                ProfileFragment profileFragment = new ProfileFragment();
                profileFragment.setArguments(args);

                // The dialog is dismissed after the profile fragment has been pushed.
                mActivity.pushFragment(mActivity.mCurrentStack, profileFragment, true, "RIGHT");

                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (popupDialog.isShowing()) {
                                popupDialog.dismiss();
                            }
                        }
                    });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

        final Button blockReportButton = (Button) dialogView.findViewById(R.id.blockReportButton);
        if (userId.equals(mActivity.st.loggedUserId)) {
            blockReportButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            blockReportButton.setText(mActivity.getString(R.string.Report));
        }

        // The callback runs on the UI thread, so the button views below can be changed directly. A
        // failed fetch leaves the Loading state in place and attaches no handlers.
        mActivity.st.getUsers("", userId, "", new APICallbackListener() {

            @Override
            public void onEvent(APICallback callback) {
                JSONObject object = callback.getObject();
                boolean success = callback.getSuccess();

                try {
                    if (success) {
                        // Takes the first user. An empty array throws JSONException, caught at the
                        // end, which leaves both buttons as they were.
                        final JSONObject userObject = object.getJSONArray("users").getJSONObject(0);

                        // These locals shadow the method's userId and username with the server's
                        // values, and the click handlers below use these.
                        final String userId = mActivity.st.jsonStringObjectNullToEmpty(userObject, "userId");
                        final String username = mActivity.st.jsonStringObjectNullToEmpty(userObject, "username");

                        String following = mActivity.st.jsonStringObjectNullToEmpty(userObject, "following");

                        if (!userId.equals(mActivity.st.loggedUserId)) {
                            // "1" gives a green Following button tagged "following"; any other
                            // value gives a white "+ Follow" button tagged "follow". The click
                            // handler branches on the tag, so the tag must change together with
                            // the label.
                            if (following.equals("1")) {
                                followButton.setText(mActivity.getString(R.string.following));
                                followButton.setTextColor(Color.parseColor("#FFFFFF"));
                                followButton.setBackgroundResource(R.drawable.round_shape_green_btn);
                                followButton.setTag("following");
                            } else {
                                followButton.setText("+ " + mActivity.getString(R.string.Follow));
                                followButton.setTextColor(Color.parseColor("#000000"));
                                followButton.setBackgroundResource(R.drawable.round_shape_white_btn_withborder);
                                followButton.setTag("follow");
                            }
                            followButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // Login state is checked at click time, so logging in while
                                    // the popup is open takes effect.
                                    if (mActivity.st.isLoggedIn) {
                                        if (followButton.getTag().equals("following")) {
                                            // Only unfollowing asks for confirmation; following
                                            // runs at once.
                                            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);

                                            alertBuilder.setMessage("Unfollow @" + username + "?")
                                                    .setCancelable(false)
                                                    .setPositiveButton(mActivity.getString(R.string.Unfollow),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    // Passing a null listener makes the progress dialog
                                                                    // non-cancelable until the callback hides it.
                                                                    mActivity.st.showProgressDialogWithMessage(mActivity.getString(R.string.PleaseWait), null);
                                                                    mActivity.st.userFollow(userId, new APICallbackListener() {
                                                                        public void onEvent(APICallback callback) {
                                                                            mActivity.st.hideProgressDialogWithMessage();

                                                                            if (callback.getSuccess()) {
                                                                                followButton.setText("+ " + mActivity.getString(R.string.Follow));
                                                                                followButton.setTextColor(Color.parseColor("#000000"));
                                                                                followButton.setBackgroundResource(R.drawable.round_shape_white_btn_withborder);
                                                                                followButton.setTag("follow");
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                            alertBuilder.setNegativeButton(mActivity.getString(R.string.Cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                            AlertDialog alertDialog = alertBuilder.create();
                                            alertDialog.show();
                                        } else {
                                            mActivity.st.showProgressDialogWithMessage(mActivity.getString(R.string.PleaseWait), null);
                                            mActivity.st.userFollow(userId, new APICallbackListener() {
                                                public void onEvent(APICallback callback) {
                                                    mActivity.st.hideProgressDialogWithMessage();

                                                    if (callback.getSuccess()) {
                                                        followButton.setText(mActivity.getString(R.string.following));
                                                        followButton.setTextColor(Color.parseColor("#FFFFFF"));
                                                        followButton.setBackgroundResource(R.drawable.round_shape_green_btn);
                                                        followButton.setTag("following");
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        mActivity.st.toastWithMessage(mActivity.getString(R.string.youHaveToLogInFirst), Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        } else {
                            followButton.setVisibility(View.GONE);
                        }

                        // The report handler is attached only for other users, matching the hidden
                        // button for the logged user.
                        if (!userId.equals(mActivity.st.loggedUserId)) {
                            blockReportButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    if (mActivity.st.isLoggedIn) {
                                        mActivity.st.showProgressDialogWithMessage(mActivity.getString(R.string.PleaseWait), null);
                                        mActivity.st.userReport(userId, new APICallbackListener() {
                                            public void onEvent(APICallback callback) {
                                                mActivity.st.hideProgressDialogWithMessage();
                                                // On failure the server's message from the callback
                                                // is shown instead of the success text.
                                                mActivity.st.alertViewWithMessage(callback.getSuccess() ? mActivity.getString(R.string.reviewSuccess) : callback.getMessage());
                                            }
                                        });
                                    } else {
                                        mActivity.st.toastWithMessage(mActivity.getString(R.string.youHaveToLogInFirst), Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Posts to the UI thread, so it can be called from background threads. Length is passed
     * straight to Toast.makeText, which expects Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public void toastWithMessage(final String msg, final int Length) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Length).show();
            }
        });
    }
    /**
     * The alert is non-cancelable, so only the Close button dismisses it; a positive button closes
     * the dialog by itself. Exceptions while building or showing it are printed and swallowed.
     */
    public void alertViewWithMessage(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Works on the shared pDialog. If it is already showing, the call does nothing: the message
     * stays and the cancel behaviour is unchanged. With a listener, back-press cancel calls
     * onCancelEvent; without one, the dialog cannot be cancelled. Touches outside never cancel it,
     * because of the setting made at creation.
     */
    public void showProgressDialogWithMessage(final String message, final ProgressDialogCancelListener eventListener) {
        if (!mActivity.isFinishing()) {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!pDialog.isShowing()) {
                            pDialog.setMessage(message);
                            pDialog.show();

                            if (eventListener != null) {
                                pDialog.setCancelable(true);
                                // Each show with a listener installs a new cancel listener,
                                // replacing the previous one.
                                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        eventListener.onCancelEvent();
                                    }
                                });
                            } else {
                                pDialog.setCancelable(false);
                            }
                        }
                    }
                });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Has no isFinishing guard, unlike showing. When both calls are made off the UI thread,
     * posting keeps show and hide in call order.
     */
    public void hideProgressDialogWithMessage() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    /**
     * The null check on mActivity's action bar makes this a no-op when there is none.
     */
    public void hideActionBar() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.actionBar != null) {
                    mActivity.actionBar.hide();
                }
            }
        });
    }
    public void showActionBar() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.actionBar != null) {
                    mActivity.actionBar.show();
                }
            }
        });
    }
    /**
     * With randomColor false it returns opaque (248,127,0). With true, nextInt(12)+1 picks 1 to 12
     * uniformly, and each value maps to an RGB triple stepping around the color wheel from red
     * through yellow, green, cyan, blue and magenta. The default branch is never reached, because
     * the range is exactly 1 to 12. For example, 3 gives (255,255,0).
     */
    public int getHeartColor(boolean randomColor) {
        Random generator = new Random();
        int colorValue = generator.nextInt(12) + 1;

        int rValue = 248;
        int gValue = 127;
        int bValue = 0;

        if (randomColor) {
            switch (colorValue) {
                case 1:
                    rValue = 255;
                    gValue = 0;
                    bValue = 0;
                    break;
                case 2:
                    rValue = 255;
                    gValue = 128;
                    bValue = 0;
                    break;
                case 3:
                    rValue = 255;
                    gValue = 255;
                    bValue = 0;
                    break;
                case 4:
                    rValue = 128;
                    gValue = 255;
                    bValue = 0;
                    break;
                case 5:
                    rValue = 0;
                    gValue = 255;
                    bValue = 0;
                    break;
                case 6:
                    rValue = 0;
                    gValue = 255;
                    bValue = 128;
                    break;
                case 7:
                    rValue = 0;
                    gValue = 255;
                    bValue = 255;
                    break;
                case 8:
                    rValue = 0;
                    gValue = 128;
                    bValue = 255;
                    break;
                case 9:
                    rValue = 0;
                    gValue = 0;
                    bValue = 255;
                    break;
                case 10:
                    rValue = 127;
                    gValue = 0;
                    bValue = 255;
                    break;
                case 11:
                    rValue = 255;
                    gValue = 0;
                    bValue = 255;
                    break;
                case 12:
                    rValue = 255;
                    gValue = 0;
                    bValue = 127;
                    break;
                default:
                    break;
            }
        }
        // Alpha 255 makes the color opaque. Color.argb packs it as 0xAARRGGBB, so (248,127,0)
        // becomes 0xFFF87F00.
        return Color.argb(255, rValue, gValue, bValue);
    }
}

package com.calmetec.katamba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.HttpUrlConnection;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;
import com.calmetec.katamba.base.Singleton;
import com.facebook.soloader.SoLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh install for each test: a new API server stand-in that the serverHost setting points at,
 * empty preferences and no Singleton left from an earlier launch. launch() starts MainActivity as
 * the host would and waits for its first screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ApiServer server;
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshInstall() throws Exception {
        server = ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        PrefUtils.saveToPrefs(app, "serverHost", server.url());
        Field instance = Singleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SoLoader.setInTestMode();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> top() != null);
        return activity;
    }

    /** Runs the main looper, letting the app's background calls answer, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets calls already sent answer, for a check that something did not happen. */
    protected void settle() {
        for (int i = 0; i < 60; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app run on for millis, as settle() does, for a check after timed work. */
    protected void settleFor(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            settle();
        }
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    protected String text(int id) {
        return text(top().getView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected void type(int id, String text) {
        this.<TextView>view(id).setText(text);
    }

    protected void click(int id) {
        assertTrue(view(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the options menu of the screen on top. */
    protected void menu(int id) {
        top().onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at position of the list listId on top, as laid out on screen. */
    protected View row(int listId, int position) {
        ListView list = view(listId);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected void tapRow(int listId, int position) {
        assertTrue(this.<ListView>view(listId).performItemClick(row(listId, position), position, position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert showing now (not the progress dialog), once one shows. */
    protected AlertDialog alert() {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    /**
     * Puts a camera app on the device, so the image pickers offer it beside the gallery, and the
     * media provider that Android asks to scan the file a camera is given.
     */
    protected void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The media provider's file scan; here the scanned file keeps its own Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Answers the picker as that camera does: saves a photo to the file it was given and returns no intent. */
    protected void takePhoto(IntentForResult picker) throws Exception {
        Intent camera = (Intent) picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File photo = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
    }

    /** A call to the server as another device would make it; returns the answer's data. */
    protected JSONObject call(String path, String... fields) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        APICallback callback = new HttpUrlConnection().send("POST", params, server.url() + path);
        assertTrue(path + ": " + callback.getMessage(), callback.getSuccess());
        return callback.getObject();
    }

    /** Signs a user up on the server; returns [userId, authToken]. */
    protected String[] user(String username) throws Exception {
        String token = call("/users/signup.php", "fullName", username.toUpperCase(), "email", username + "@example.com",
                "username", username, "password", "secret").getJSONArray("users").getJSONObject(0).getString("authToken");
        String userId = call("/users/auth.php", "authToken", token).getJSONArray("users").getJSONObject(0).getString("userId");
        return new String[]{userId, token};
    }

    /** Launches the app with the user's session saved, as after an earlier log-in. */
    protected MainActivity launchAs(String[] user) {
        PrefUtils.saveToPrefs(app, "authToken", user[1]);
        return launch();
    }
}

/*
 * Checks what Singleton.authorizeUser does to a stored session when the server rejects the token
 * and when the server cannot be reached. It also checks that a recreated MainActivity takes over
 * the progress dialog and a pending location-permission answer, and how MainActivity's fragment
 * stack grows, shrinks and finishes. Finally it checks which screen a notification intent opens,
 * at launch and on resume. Each test creates users with user(), whose [0] is the user id and [1]
 * the auth token. It then launches the activity, drives it, and polls with waitFor, because the
 * app answers on background threads.
 */
package com.calmetec.katamba;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.MainFragment;
import com.calmetec.katamba.base.PrefUtils;
import com.calmetec.katamba.base.Singleton;
import com.calmetec.katamba.home.WatchLiveFragment;
import com.calmetec.katamba.login.ForgotPasswordFragment;
import com.calmetec.katamba.login.LoginFragment;
import com.calmetec.katamba.messages.MessagesFragment;
import com.calmetec.katamba.profile.ProfileFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Singleton.authorizeUser on a lost session, and MainActivity's screen stack and notification intents. */
public class SessionAndStackTest extends AppTestCase {

    /**
     * The token is revoked on the server while the app still holds it, so the check gets a refusal
     * rather than a network failure. The session must then be cleared both in memory and in the
     * default SharedPreferences.
     */
    @Test
    public void failedAuthorizationClearsTheSession() throws Exception {
        String[] ann = user("ann");
        launchAs(ann);
        call("/users/logout.php", "authToken", ann[1]); // logged out from another device
        // A one-element array lets the lambda record the callback, because a captured local must
        // be effectively final. waitFor polls that flag until the asynchronous answer has run.
        boolean[] answered = {false};
        Singleton st = activity.st;
        st.authorizeUser(callback -> answered[0] = true);
        waitFor(() -> answered[0]);

        assertFalse(st.isLoggedIn);
        // The concatenation is empty only if all five fields are empty strings. A null field would
        // print as "null" and fail.
        assertEquals("", st.authToken + st.loggedUserId + st.loggedUsername + st.loggedFullName + st.loggedEmail);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (String key : new String[]{"authToken", "loggedUserId", "loggedUsername", "loggedFullName", "loggedEmail"}) {
            // The default is null, so a key that was removed instead of set to "" fails too. The
            // key is the assertion message, so a failure names the field.
            assertEquals(key, "", prefs.getString(key, null));
        }
    }

    /**
     * This is the opposite case to the test above. With no server there is no refusal, only a
     * failed request, and the stored session must stay as it was.
     */
    @Test
    public void anUnreachableServerKeepsTheSession() throws Exception {
        String[] ann = user("ann");
        launchAs(ann);
        server.stop(); // the network is gone
        boolean[] answered = {false};
        activity.st.authorizeUser(callback -> answered[0] = true);
        waitFor(() -> answered[0]);

        assertTrue(activity.st.isLoggedIn);
        // The saved token is still ann's own token, not merely some value that is not empty.
        assertEquals(ann[1], PrefUtils.getFromPrefs(app, "authToken", ""));
    }

    @Test
    public void anActivityMadeAgainTakesOverDialogsAndTheLocationRequest() throws Exception {
        launchAs(user("ann"));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turned while the location permission was being asked for; the answer reaches the new activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Holding the server's monitor blocks its request handling. So the new activity's session
        // check cannot answer until the permission result has been delivered below.
        synchronized (server) { // before the new activity's session check answers
            controller.recreate();
            // After recreate the controller holds a new instance. The activity field must point at
            // it, because the helpers and the assertions below all read that field.
            activity = controller.get();
            // The grant goes straight to the new instance, as the system would deliver it after
            // the activity was rebuilt during the request.
            activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Exactly one update listener must be registered: the grant must be neither lost nor acted
        // on twice across recreation.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        activity.st.showProgressDialogWithMessage("Please wait", null);
        // Idling the main looper runs the posted work that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's context is a wrapper. Its base must be the new activity, not the one
        // destroyed by recreate.
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());

        // Left before the first fix came.
        controller.pause().stop().destroy();
        // Destroying the activity before any location fix arrived must still remove its update
        // listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void screensPushAndPopAndBackOnTheRootFinishes() throws Exception {
        // A notification's intent opens nothing while logged out.
        launch(notification("message", "1"));
        // settle gives any pending work time to run, so a screen opened by the notification would
        // be on top by now.
        settle();
        assertTrue(top() instanceof MainFragment);
        // The up arrow is hidden while the root screen is on top.
        assertFalse(upShown());

        click(R.id.loginButton);
        waitFor(() -> top() instanceof LoginFragment);
        // Pushing any screen over the root turns the up arrow on.
        assertTrue(upShown());
        click(R.id.forgotYourPassword);
        waitFor(() -> top() instanceof ForgotPasswordFragment);

        activity.onBackPressed();
        waitFor(() -> top() instanceof LoginFragment);
        activity.onBackPressed();
        waitFor(() -> top() instanceof MainFragment);
        assertFalse(upShown());
        assertFalse(activity.isFinishing());
        // On the root, back finishes the activity instead of popping a screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationsOpenStreamProfileAndMessages() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        // Bob creates a live stream, and the response's first streams entry carries its id.
        String streamId = call("/streams/create.php", "title", "Hi", "private", "0", "authToken", bob[1])
                .getJSONArray("streams").getJSONObject(0).getString("streamId");
        // Saving ann's token before launch makes the app start signed in, so the notification can
        // open a screen.
        PrefUtils.saveToPrefs(app, "authToken", ann[1]);
        launch(notification("stream", streamId));
        waitFor(() -> top() instanceof WatchLiveFragment);
        // WatchLiveFragment receives the whole stream as JSON text under the "object" argument.
        assertEquals(streamId, new JSONObject(top().getArguments().getString("object")).getString("streamId"));

        // The activity resumes with a later notification's intent.
        activity.setIntent(notification("follow", bob[0]));
        controller.pause().resume();
        waitFor(() -> top() instanceof ProfileFragment);
        assertEquals(bob[0], top().getArguments().getString("userId"));

        activity.setIntent(notification("message", bob[0]));
        controller.pause().resume();
        waitFor(() -> top() instanceof MessagesFragment);
        // Resuming again with the same intent opens no second messages screen.
        controller.pause().resume();
        settle();
        // A single back press returns to the profile, which proves the repeated resume pushed only
        // one messages screen.
        activity.onBackPressed();
        waitFor(() -> top() instanceof ProfileFragment);
    }

    /**
     * Builds the intent a push notification opens, with the type, objectId and message extras. No
     * test here checks the message text.
     */
    private Intent notification(String type, String objectId) {
        return new Intent(app, MainActivity.class).putExtra("type", type).putExtra("objectId", objectId)
                .putExtra("message", "…");
    }

    /**
     * DISPLAY_HOME_AS_UP is a single bit among the action bar's display options, so it is masked
     * and tested for non-zero.
     */
    private boolean upShown() {
        return (activity.actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }
}

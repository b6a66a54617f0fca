/*
 * Covers the app's start with and without a saved session, and the welcome screen's look. It also
 * covers the four ways in: password reset, sign-up with a gallery or camera avatar, Twitter, and
 * Facebook. Further tests check that the device's push token reaches the server, that location is
 * read at start, and what the follow, unfollow, report and profile buttons in the user popup do.
 * Tests drive the UI through AppTestCase helpers such as click, type, view and alertMessage. They
 * read server state back through call, and poll with waitFor because the answers arrive on other
 * threads.
 */
package com.calmetec.katamba;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;

import com.calmetec.katamba.base.MainFragment;
import com.calmetec.katamba.help.HelpSectionFragment;
import com.calmetec.katamba.home.HomeFragment;
import com.calmetec.katamba.login.ForgotPasswordFragment;
import com.calmetec.katamba.login.LoginFragment;
import com.calmetec.katamba.profile.ProfileFragment;
import com.calmetec.katamba.signup.SignUpFragment;
import com.facebook.FacebookActivity;
import com.google.android.gms.iid.InstanceID;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the ways in, the device's token and place, the user popup. */
public class StartAndSignInTest extends AppTestCase {

    /**
     * A saved session skips the welcome screen and lands on home, with the username loaded into
     * Singleton.
     */
    @Test
    public void savedSessionOpensHome() throws Exception {
        launchAs(user("ann"));
        assertTrue(top() instanceof HomeFragment);
        assertEquals("ann", activity.st.loggedUsername);
    }

    @Test
    public void welcomeButtonsFadeButNotTheToolbar() throws Exception {
        // With no saved session the app opens the welcome screen.
        launch();
        assertTrue(top() instanceof MainFragment);
        // The login button's background is faded to alpha 200 of 255. The toolbar's colour is
        // fully opaque (alpha 0xFF), so the fade must not reach it.
        assertEquals(200, view(R.id.loginButton).getBackground().getAlpha());
        assertEquals(0xFF263238, ((ColorDrawable) activity.toolbar.getBackground()).getColor());
    }

    @Test
    public void forgotPasswordShowsServersMessage() throws Exception {
        // Creating ann gives the server a known account for the e-mail address typed below.
        user("ann");
        launch();
        click(R.id.loginButton);
        waitFor(() -> top() instanceof LoginFragment);
        click(R.id.forgotYourPassword);
        waitFor(() -> top() instanceof ForgotPasswordFragment);
        type(R.id.emailText, "ann@example.com");
        click(R.id.button);
        // The alert shows the server's reply text as it was sent.
        assertEquals("We sent you an email with a link to reset your password.", alertMessage());
    }

    @Test
    public void signUpWithHelpAndAvatarOpensHome() throws Exception {
        launch();
        click(R.id.signUpButton);
        waitFor(() -> top() instanceof SignUpFragment);

        // The info menu lists the help sections; one opens in HelpSectionFragment.
        assertTrue(activity.findViewById(R.id.action_info).performClick());
        waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu help = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 is checked by title so that the click below opens the section this assertion
        // names.
        assertEquals("Going live", help.getMenu().getItem(1).getTitle().toString());
        shadowOf(help).getOnMenuItemClickListener().onMenuItemClick(help.getMenu().getItem(1));
        waitFor(() -> top() instanceof HelpSectionFragment);
        // The help page URL is built from server.url(), so help pages follow the configured server
        // host.
        assertEquals(server.url() + "/help/going-live.html", shadowOf((WebView) view(R.id.webView1)).getLastLoadedUrl());
        activity.onBackPressed();
        waitFor(() -> top() instanceof SignUpFragment);

        // Tapping the avatar opens a picker; the gallery answers with a 40x30 picture.
        click(R.id.imageView);
        // The avatar tap starts a chooser for a result. That pending request is answered below.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // A real 40x30 PNG file is written so the app has something to decode through a file Uri.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result goes back to the activity as if the gallery had returned the file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        signUpAsCat();
        assertEquals("cat", activity.st.loggedUsername);
        // The server's avatarUrl serves the picture, squeezed to 200x200.
        try (InputStream in = new URL(activity.st.loggedAvatarUrl).openStream()) {
            Bitmap avatar = BitmapFactory.decodeStream(in);
            assertEquals(200, avatar.getWidth());
            assertEquals(200, avatar.getHeight());
        }
    }

    @Test
    public void signUpWithCameraPhotoSetsAvatar() throws Exception {
        installCamera();
        launch();
        click(R.id.signUpButton);
        waitFor(() -> top() instanceof SignUpFragment);
        click(R.id.imageView);
        // The camera branch of the picker is answered with a photo. Only a non-empty avatar URL is
        // checked here, not its size.
        takePhoto(shadowOf(activity).getNextStartedActivityForResult());
        signUpAsCat();
        assertFalse(activity.st.loggedAvatarUrl.isEmpty());
    }

    @Test
    public void twitterLogInOpensHome() throws Exception {
        launch();
        click(R.id.twitterButton);
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The request code is TwitterAuthClient's own, so the activity's result can be routed to
        // the Twitter client.
        assertEquals(TwitterAuthClient.REQUEST_CODE, signIn.requestCode);
        // These extras are what the Twitter client reads from a successful sign-in: token, secret,
        // numeric user id and display name.
        Intent result = new Intent()
                .putExtra(TwitterAuthClient.EXTRA_TOKEN, "tw-token")
                .putExtra(TwitterAuthClient.EXTRA_SECRET, "tw-secret")
                .putExtra(TwitterAuthClient.EXTRA_USER_ID, 4242L)
                .putExtra(TwitterAuthClient.EXTRA_USER_NAME, "Tess");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        waitFor(() -> top() instanceof HomeFragment);
        assertEquals("Tess", activity.st.loggedFullName);
        // The display name "Tess" is kept as the full name, and the username is its lower-case
        // form "tess".
        assertEquals("tess", activity.st.loggedUsername);
    }

    @Test
    public void facebookButtonStartsFacebookLogin() throws Exception {
        launch();
        click(R.id.facebookButton);
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // No result is delivered for the Facebook screen, so the app stays on the welcome screen.
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void serverGetsDeviceTokenAndAppReadsLocation() throws Exception {
        String[] ann = user("ann");
        // The permission and the last known GPS fix are set before launch, because the app reads
        // them while starting.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(-2.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        launchAs(ann);
        // Coordinates are held as strings, so 48.5 becomes "48.5" and -2.25 becomes "-2.25".
        assertEquals("48.5", activity.st.lat);
        assertEquals("-2.25", activity.st.lng);
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM");
        // The token is sent asynchronously after start. waitFor keeps asking auth.php until ann's
        // stored deviceToken equals the one InstanceID gives.
        waitFor(() -> token.equals(call("/users/auth.php", "authToken", ann[1]).getJSONArray("users").getJSONObject(0).getString("deviceToken")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void userPopUpFollowsReportsAndOpensProfile() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        call("/streams/create.php", "title", "Hi", "private", "0", "authToken", bob[1]);
        launchAs(ann);
        // Tap bob in the home screen's recent broadcasters row.
        RecyclerView recent = view(R.id.recentBroadcastersRecyclerView);
        waitFor(() -> recent.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no view holders until measured and laid out, so it is given an
        // exact 1000x300 box before position 0 is fetched.
        recent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        recent.layout(0, 0, 1000, 300);
        recent.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        Button follow = popup.findViewById(R.id.followButton);
        // The button first shows "+ Follow" once the popup has loaded whether ann follows bob.
        waitFor(() -> follow.getText().toString().equals("+ Follow"));

        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("Following"));
        assertTrue(following(ann, bob));
        // Unfollowing asks for confirmation first, and the latest dialog is that alert.
        follow.performClick(); // asks "Unfollow @bob?" first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> follow.getText().toString().equals("+ Follow"));
        assertFalse(following(ann, bob));

        popup.findViewById(R.id.blockReportButton).performClick();
        // A progress dialog shows while the report is sent. Waiting until the latest dialog is
        // something else catches the alert that follows it.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Thank you. We will review this user.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The server's private reports list is read by reflection. Each entry is a String[] whose
        // index 1 is the reported user's id.
        Field reports = ApiServer.class.getDeclaredField("reports");
        reports.setAccessible(true);
        assertEquals(bob[0], ((List<String[]>) reports.get(server)).get(0)[1]);

        popup.findViewById(R.id.profileButton).performClick();
        waitFor(() -> top() instanceof ProfileFragment);
        assertEquals(bob[0], top().getArguments().getString("userId"));
    }

    private boolean following(String[] who, String[] whom) throws Exception {
        // users.php with ann's token describes bob as ann sees him, and "following" is "1" exactly
        // when ann follows him.
        JSONObject u = call("/users/users.php", "type", "", "userId", whom[0], "authToken", who[1]).getJSONArray("users").getJSONObject(0);
        return u.getString("following").equals("1");
    }

    /** Fills in the sign-up form for cat and sends it; home opens. */
    private void signUpAsCat() {
        // The form is filled field by field and then sent. The wait for home proves the sign-up
        // was accepted and the user signed in.
        type(R.id.fullNameText, "Cat Doe");
        type(R.id.emailText, "cat@example.com");
        type(R.id.usernameText, "cat");
        type(R.id.passwordText, "secret");
        click(R.id.button);
        waitFor(() -> top() instanceof HomeFragment);
    }
}

/*
 * UI tests for search, profiles (own and others'), profile editing, avatars, the options list and
 * help, all run against the test server. Each test creates its users and any relations through
 * direct server calls, then drives the app with toolbar menu taps, clicks and popup picks. It
 * checks the screen and the server's view of the same data. Robolectric shadows give access to
 * popup menus, started activities, results and web views, and the main looper is idled after
 * actions that post work. Private helpers at the end wrap steps that repeat: opening one's own
 * profile or its edit screen, confirming alerts, opening another profile's popup, and reading
 * follow or block flags and avatars from the server.
 */
package com.calmetec.katamba;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.calmetec.katamba.base.HttpUrlConnection;
import com.calmetec.katamba.base.MainFragment;
import com.calmetec.katamba.help.HelpFragment;
import com.calmetec.katamba.help.HelpSectionFragment;
import com.calmetec.katamba.messages.ChatFragment;
import com.calmetec.katamba.profile.EditProfileFragment;
import com.calmetec.katamba.profile.ProfileFragment;
import com.calmetec.katamba.profile.ProfileOptionsFragment;
import com.calmetec.katamba.profile.StreamsFragment;
import com.calmetec.katamba.profile.UsersFragment;
import com.calmetec.katamba.search.SearchFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    @Test
    public void searchListsExploreThenTypedQueryAndOpensProfile() throws Exception {
        launchAs(user("ann"));
        user("bob");
        user("carl");
        menu(R.id.action_search);
        waitFor(() -> top() instanceof SearchFragment && count(R.id.usersListView) == 2);
        // Submit is false, so the filter must run on typing alone.
        searchView().setQuery("car", false);
        waitFor(() -> count(R.id.usersListView) == 1);
        assertEquals("CARL", text(row(R.id.usersListView, 0), R.id.fullNameTextView));
        tapRow(R.id.usersListView, 0);
        waitFor(() -> top() instanceof ProfileFragment && text(R.id.usernameTextView).equals("@carl"));
    }

    @Test
    public void backFromAResultShowsTheQueryOverTheFilteredList() throws Exception {
        launchAs(user("ann"));
        user("bob");
        user("okello");
        menu(R.id.action_search);
        waitFor(() -> top() instanceof SearchFragment && count(R.id.usersListView) == 2);
        searchView().setQuery("okello", false);
        waitFor(() -> count(R.id.usersListView) == 1);
        tapRow(R.id.usersListView, 0);
        waitFor(() -> top() instanceof ProfileFragment);
        activity.onBackPressed();
        // The search item can be missing from the toolbar menu until the search fragment's menu is
        // back, so this waits for it before reading the query.
        waitFor(() -> top() instanceof SearchFragment && searchView() != null);
        assertEquals("okello", searchView().getQuery().toString());
        assertEquals(1, count(R.id.usersListView));
    }

    @Test
    public void refreshThatFailsStopsTheSpinner() throws Exception {
        // Ann follows bob so that bob's profile shows one follower and the followers list has a
        // row to refresh.
        String[] ann = user("ann"), bob = user("bob");
        call("/users/follow.php", "userId", bob[0], "authToken", ann[1]);
        launchAs(ann);
        menu(R.id.action_search);
        waitFor(() -> top() instanceof SearchFragment && count(R.id.usersListView) == 1);
        tapRow(R.id.usersListView, 0);
        waitFor(() -> top() instanceof ProfileFragment && text(R.id.followersTextView).equals("1 Followers"));
        click(R.id.followersTextView);
        waitFor(() -> top() instanceof UsersFragment && count(R.id.usersListView) == 1);
        // From here every request fails. pullToRefresh then checks that the spinner still stops,
        // first on the followers list and, after two backs, on the search list.
        server.stop();
        pullToRefresh();
        activity.onBackPressed();
        waitFor(() -> top() instanceof ProfileFragment);
        activity.onBackPressed();
        waitFor(() -> top() instanceof SearchFragment);
        pullToRefresh();
    }

    @Test
    public void ownProfileShowsMessagesBadgeAndOpensEditOptionsAndStreams() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        // Two unread messages from bob should make the badge on the messages action read "2".
        call("/messages/send.php", "userId", ann[0], "message", "hi", "authToken", bob[1]);
        call("/messages/send.php", "userId", ann[0], "message", "there", "authToken", bob[1]);
        openOwnProfile(ann);
        TextView badge = activity.toolbar.getMenu().findItem(R.id.action_messages).getActionView()
                .findViewById(R.id.actionbar_messages_notifcation_textview);
        waitFor(() -> badge.getText().toString().equals("2"));
        assertEquals(View.VISIBLE, badge.getVisibility());
        editProfile();
        activity.onBackPressed();
        waitFor(() -> top() instanceof ProfileFragment);
        menu(R.id.action_options);
        waitFor(() -> top() instanceof ProfileOptionsFragment);
        activity.onBackPressed();
        // Waiting for the streams count makes sure the profile has reloaded before the tap.
        waitFor(() -> top() instanceof ProfileFragment && text(R.id.streamsTextView).equals("0 Streams"));
        click(R.id.streamsTextView);
        waitFor(() -> top() instanceof StreamsFragment);
    }

    @Test
    public void otherProfileFollowsUnfollowsMessagesReportsAndBlocks() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        // Bob following ann makes bob the single search row for ann. Ann does not follow bob yet,
        // so his button starts as "+ Follow".
        call("/users/follow.php", "userId", ann[0], "authToken", bob[1]);
        launchAs(ann);
        menu(R.id.action_search);
        waitFor(() -> top() instanceof SearchFragment && count(R.id.usersListView) == 1);
        tapRow(R.id.usersListView, 0);
        waitFor(() -> top() instanceof ProfileFragment && text(R.id.profileButton).equals("+ Follow"));
        click(R.id.profileButton);
        waitFor(() -> text(R.id.profileButton).equals("Following"));
        // The server reports "1" or "0" for the flag as ann sees bob.
        assertEquals("1", flag(ann, bob, "following"));
        click(R.id.profileButton);
        assertEquals("Unfollow @bob?", alertMessage());
        confirm();
        waitFor(() -> text(R.id.profileButton).equals("+ Follow"));
        assertEquals("0", flag(ann, bob, "following"));

        // Popup items by id, as used below: 1 opens a chat, 2 reports and shows a thank-you alert,
        // and 3 blocks or unblocks and changes its title to match.
        pick(popup(), 1);
        waitFor(() -> top() instanceof ChatFragment);
        activity.onBackPressed();
        waitFor(() -> top() instanceof ProfileFragment);
        pick(popup(), 2);
        assertEquals("Thank you. We will review this user.", alertMessage());
        // The report alert is dismissed before the popup opens again.
        alert().dismiss();
        assertEquals("Block User", popup().getMenu().findItem(3).getTitle());
        pick(popup(), 3);
        confirm();
        waitFor(() -> flag(ann, bob, "blocked").equals("1"));
        // Each popup() call opens a new popup, so its title reflects the blocked state after the
        // server's change.
        waitFor(() -> popup().getMenu().findItem(3).getTitle().equals("Unblock User"));
        pick(popup(), 3);
        confirm();
        waitFor(() -> flag(ann, bob, "blocked").equals("0"));
    }

    @Test
    public void editProfileSavesNameAndBio() throws Exception {
        openOwnProfile(user("ann"));
        editProfile();
        type(R.id.fullNameText, "Ann Lee");
        type(R.id.bioText, "Live from Kampala");
        click(R.id.doneButton);
        waitFor(() -> top() instanceof ProfileFragment && text(R.id.fullNameTextView).equals("Ann Lee"));
        assertEquals("Live from Kampala", text(R.id.bioTextView));
        // Reopening the edit form checks that the saved values are filled in again, not only shown
        // on the profile.
        editProfile();
        assertEquals("Ann Lee", text(R.id.fullNameText));
        assertEquals("Live from Kampala", text(R.id.bioText));
    }

    @Test
    public void editProfileChangesThenDeletesAvatar() throws Exception {
        String[] ann = user("ann");
        openOwnProfile(ann);
        editProfile();
        click(R.id.profileImageView);
        pick(ShadowPopupMenu.getLatestPopupMenu(), 2);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric's MediaStore stand-in answers getBitmap with a blank bitmap, not the file.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // avatar() returns null until the server has a URL, so that is checked before the width.
        // The uploaded picture is 200 wide on the server.
        waitFor(() -> avatar(ann) != null && avatar(ann).getWidth() == 200);

        // Another device uploads the 50x50 picture as it is; deleting here replaces it.
        new HttpUrlConnection().multipart(server.url() + "/users/avatar.php", new JSONObject().put("authToken", ann[1]),
                new JSONObject().put("avatar", picked.getPath()));
        // The server now holds the 50-wide file exactly as it was sent.
        assertEquals(50, avatar(ann).getWidth());
        click(R.id.profileImageView);
        // Item 1 of the avatar popup deletes the avatar, and the server then serves a 200-wide
        // picture again.
        pick(ShadowPopupMenu.getLatestPopupMenu(), 1);
        waitFor(() -> avatar(ann).getWidth() == 200);
    }

    @Test
    public void editProfileUploadsCameraPhotoAndShowsAFailedUpload() throws Exception {
        String[] ann = user("ann");
        // Avatar item 2 then leads to a camera capture, which takePhoto answers.
        installCamera();
        openOwnProfile(ann);
        editProfile();
        click(R.id.profileImageView);
        pick(ShadowPopupMenu.getLatestPopupMenu(), 2);
        takePhoto(shadowOf(activity).getNextStartedActivityForResult());
        waitFor(() -> avatar(ann) != null);

        // Logged out on another device, so the next upload is refused.
        call("/users/logout.php", "authToken", ann[1]);
        click(R.id.profileImageView);
        pick(ShadowPopupMenu.getLatestPopupMenu(), 2);
        takePhoto(shadowOf(activity).getNextStartedActivityForResult());
        // The refused upload shows the server's message about the ended session in an alert.
        assertEquals("Your session has ended. Please log in again.", alertMessage());
    }

    @Test
    public void optionsShareAppShowBlockedListAndLogOut() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        call("/users/block.php", "userId", bob[0], "authToken", ann[1]);
        openOwnProfile(ann);
        menu(R.id.action_options);
        waitFor(() -> top() instanceof ProfileOptionsFragment);
        // Options rows by index, as the tests use them: 0 share, 1 blocked users, 2 help, 3 log
        // out, 4 delete account.
        tapRow(R.id.optionsListView, 0);
        // Sharing goes through a chooser, so the ACTION_SEND intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Katamba - Go LIVE!"));

        tapRow(R.id.optionsListView, 1);
        waitFor(() -> top() instanceof UsersFragment && count(R.id.usersListView) == 1);
        assertEquals("@bob", text(row(R.id.usersListView, 0), R.id.usernameTextView));
        activity.onBackPressed();
        waitFor(() -> top() instanceof ProfileOptionsFragment);

        tapRow(R.id.optionsListView, 3);
        confirm();
        waitFor(() -> top() instanceof MainFragment);
        // After logging out, the server no longer accepts ann's old token.
        assertFalse(new HttpUrlConnection().send("POST", new JSONObject().put("authToken", ann[1]),
                server.url() + "/users/auth.php").getSuccess());
    }

    @Test
    public void optionsDeleteAccountRemovesUser() throws Exception {
        openOwnProfile(user("ann"));
        user("bob");
        menu(R.id.action_options);
        waitFor(() -> top() instanceof ProfileOptionsFragment);
        tapRow(R.id.optionsListView, 4);
        confirm();
        waitFor(() -> top() instanceof MainFragment);
        // An empty Search query sent without a token lists the users still on the server. Only bob
        // is left.
        JSONArray users = call("/users/users.php", "type", "Search", "qr", "").getJSONArray("users");
        assertEquals(1, users.length());
        assertEquals("bob", users.getJSONObject(0).getString("username"));
    }

    @Test
    public void optionsDeleteAccountThatFailsSaysWhy() throws Exception {
        String[] ann = user("ann");
        openOwnProfile(ann);
        menu(R.id.action_options);
        waitFor(() -> top() instanceof ProfileOptionsFragment);
        // Logged out on another device, so the server refuses to delete.
        call("/users/logout.php", "authToken", ann[1]);
        tapRow(R.id.optionsListView, 4);
        confirm();
        // The app returns to the main fragment even when the delete fails. It then shows the
        // server's message, and the account remains on the server.
        waitFor(() -> top() instanceof MainFragment);
        assertEquals("Your session has ended. Please log in again.", alertMessage());
        assertEquals(1, call("/users/users.php", "type", "Search", "qr", "").getJSONArray("users").length());
    }

    @Test
    public void followersAndFollowingListsFollowFromARow() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        // Bob follows ann, so ann's followers list holds bob. Ann does not follow him back, so his
        // row button reads "+ Follow".
        call("/users/follow.php", "userId", ann[0], "authToken", bob[1]);
        openOwnProfile(ann);
        waitFor(() -> text(R.id.followersTextView).equals("1 Followers"));
        click(R.id.followersTextView);
        waitFor(() -> top() instanceof UsersFragment && count(R.id.usersListView) == 1);
        TextView follow = row(R.id.usersListView, 0).findViewById(R.id.followButton);
        assertEquals("+ Follow", follow.getText().toString());
        assertTrue(follow.performClick());
        waitFor(() -> text(row(R.id.usersListView, 0), R.id.followButton).equals("Following"));
        assertEquals("1", flag(ann, bob, "following"));
        activity.onBackPressed();
        // Following from the row updates ann's profile to "1 Following" after going back.
        waitFor(() -> top() instanceof ProfileFragment && text(R.id.followingTextView).equals("1 Following"));
        click(R.id.followingTextView);
        waitFor(() -> top() instanceof UsersFragment && count(R.id.usersListView) == 1);
        assertEquals("@bob", text(row(R.id.usersListView, 0), R.id.usernameTextView));
    }

    @Test
    public void helpListsServerSectionsAndOpensOneInWebView() throws Exception {
        // Section 1 is read from the server first, to compare its title and URL with what the app
        // shows.
        JSONObject section = call("/help/help.php").getJSONArray("helpSections").getJSONObject(1);
        openOwnProfile(user("ann"));
        menu(R.id.action_options);
        waitFor(() -> top() instanceof ProfileOptionsFragment);
        tapRow(R.id.optionsListView, 2);
        // Waiting for more than one row ensures row 1 exists before it is tapped.
        waitFor(() -> top() instanceof HelpFragment && count(R.id.helpListView) > 1);
        assertEquals(section.getString("title"), text(row(R.id.helpListView, 1), R.id.textView));
        tapRow(R.id.helpListView, 1);
        waitFor(() -> top() instanceof HelpSectionFragment);
        assertEquals(section.getString("url"), shadowOf(this.<WebView>view(R.id.webView1)).getLastLoadedUrl());
    }

    private void openOwnProfile(String[] user) {
        launchAs(user);
        menu(R.id.action_profile);
        waitFor(() -> top() instanceof ProfileFragment);
    }

    /** The search box of the options menu on the toolbar now, once the menu holds one. */
    private SearchView searchView() {
        // findItem returns null while the toolbar menu has no search item, and so does this
        // helper.
        MenuItem item = activity.toolbar.getMenu().findItem(R.id.action_search);
        return item == null ? null : (SearchView) item.getActionView();
    }

    /** Pulls the list on top down to refresh it, then waits for the spinner to stop. */
    private void pullToRefresh() {
        // The fragment on top must implement OnRefreshListener, because its onRefresh is called
        // directly rather than by a swipe. The looper is idled so the posted refresh work runs
        // before the wait.
        SwipeRefreshLayout swipe = view(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) top()).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !swipe.isRefreshing());
    }

    private int count(int listId) {
        // Row count of the list with that id on screen, taken from its adapter.
        return this.<ListView>view(listId).getCount();
    }

    /** Taps Edit Profile on the own profile on top. */
    private void editProfile() {
        // The button reads "Edit Profile" only once the own profile has loaded, so clicking
        // earlier could hit a different label.
        waitFor(() -> text(R.id.profileButton).equals("Edit Profile"));
        click(R.id.profileButton);
        waitFor(() -> top() instanceof EditProfileFragment);
    }

    private void confirm() {
        // Taps OK on the latest alert and fails if the button did not handle the click.
        assertTrue(alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    /** The options popup of another user's profile. */
    private PopupMenu popup() {
        // Each call taps the options menu again and returns the newest popup, so the menu is built
        // fresh.
        menu(R.id.action_options);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Taps an item of the popup, which must be enabled. */
    private void pick(PopupMenu popup, int itemId) {
        assertTrue(popup.getMenu().findItem(itemId).isEnabled());
        // Calls the popup's listener directly instead of clicking. Then it idles the main looper
        // so work the item posts has run before the test goes on.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A flag of other's profile as the server shows it to user. */
    private String flag(String[] user, String[] other, String key) throws Exception {
        // With an empty type and a userId, the first row is other's profile as seen through user's
        // token. Its flags come back as strings such as "1" or "0".
        return call("/users/users.php", "type", "", "userId", other[0], "authToken", user[1])
                .getJSONArray("users").getJSONObject(0).getString(key);
    }

    /** The user's avatar as the server serves it, or null without one. */
    private Bitmap avatar(String[] user) throws Exception {
        // auth.php with the token returns the user's own row. An empty avatarUrl means no avatar.
        // Otherwise the image is downloaded and decoded.
        String url = call("/users/auth.php", "authToken", user[1]).getJSONArray("users").getJSONObject(0).getString("avatarUrl");
        if (url.isEmpty()) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}

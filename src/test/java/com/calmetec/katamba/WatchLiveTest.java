/*
 * Drives the live-watching screen end to end: each test makes users and a stream through
 * call(...), opens the stream as another user, then checks the screen's views against the server's
 * counts, waiting on conditions with waitFor. The hearts field is state shared between
 * openLiveStream and the tests: a hierarchy listener hooked onto the fragment's mainContainer adds
 * one for each plain ImageView drawn there, so hearts drawn can be compared with likes counted.
 * The last test builds WatchLiveFragment by hand and reads its private player fields by reflection
 * to check what happens once the activity stops.
 */
package com.calmetec.katamba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetec.katamba.home.HomeFragment;
import com.calmetec.katamba.home.WatchLiveFragment;
import com.google.android.exoplayer.demo.player.DemoPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Watching a live stream, and the likes, hearts and guest watchers it rests on. */
public class WatchLiveTest extends AppTestCase {

    /**
     * Hearts drawn since openLiveStream hooked its listener; JUnit makes a new instance for each
     * test, so each starts at 0.
     */
    private int hearts;

    @Test
    public void watchLiveCommentLikeAndSeeItEnd() throws Exception {
        // Ann watches and bob broadcasts; index 1 of each array is sent as the authToken.
        String[] ann = user("ann"), bob = user("bob");
        call("/streams/create.php", "title", "Sunset", "authToken", bob[1]);
        openLiveStream(ann);
        waitFor(() -> view(R.id.progressView).getVisibility() == View.GONE); // the player is ready
        // The one watcher counted is ann herself.
        waitFor(() -> "1".equals(text(R.id.watchersTextView)));
        assertEquals("ann", call("/streams/watchers.php", "streamId", "1")
                .getJSONArray("watchers").getJSONObject(0).getString("username"));

        type(R.id.newCommentText, "Lovely light");
        // Fires the editor's send action, as the keyboard's send key would.
        this.<EditText>view(R.id.newCommentText).onEditorAction(EditorInfo.IME_ACTION_SEND);
        ListView activities = view(R.id.activitiesListView);
        waitFor(() -> activities.getAdapter().getCount() == 1);
        // A row shows the username and the comment joined by one space.
        assertEquals("ann Lovely light", ((TextView) activities.getAdapter().getView(0, null, activities)).getText().toString());

        click(R.id.likeButton);
        // The like reaches the server only after the screen's send delay, so this polls the server
        // until it shows 1.
        waitFor(() -> "1".equals(likesOnServer()));

        // The stream is ended from bob's side; ann's screen only learns of it from its own
        // polling, which then raises the alert.
        call("/streams/end.php", "streamId", "1", "authToken", bob[1]);
        assertEquals("Stream Ended", alertMessage());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> top() instanceof HomeFragment);
    }

    @Test
    public void tapsBetweenSendsGoAsOneLikeAndHeartsFollowTheServersCount() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        call("/streams/create.php", "title", "Sunset", "authToken", bob[1]);
        // Five likes exist before ann opens the stream, so the screen must start at "5".
        call("/streams/like.php", "streamId", "1", "count", "5", "authToken", bob[1]);
        openLiveStream(ann);
        waitFor(() -> "5".equals(text(R.id.likesTextView)));
        // Settling first lets any late heart be drawn before the count is checked.
        settle();
        assertEquals(0, hearts); // the count found on opening shows without hearts

        for (int i = 0; i < 3; i++) {
            view(R.id.likeButton).performClick();
        }
        // For 500 ms, every loop pass asks the server again, and the count must stay 5 the whole
        // time.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            assertEquals("5", likesOnServer()); // the taps are held for one send 3 s after the first
        }
        // Three taps draw three hearts at once and the label shows 5 + 3 = 8 before the server
        // does.
        waitFor(() -> hearts == 3 && "8".equals(text(R.id.likesTextView)));
        waitFor(() -> "8".equals(likesOnServer()));

        // Likes from someone else arrive with a poll as that many hearts; ann's own three are
        // not drawn again.
        call("/streams/like.php", "streamId", "1", "count", "2", "authToken", bob[1]);
        // Bob's 2 likes add two hearts to ann's three, 3 + 2 = 5, and the label becomes 5 + 3 + 2
        // = 10.
        waitFor(() -> hearts == 5);
        settle();
        assertEquals("10", text(R.id.likesTextView));
        assertEquals(5, hearts);

        click(R.id.stopButton);
        assertEquals("You had enough?", alertMessage());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> top() instanceof HomeFragment);
        // Leaving the screen must also take ann off the server's watchers.
        waitFor(() -> "0".equals(call("/streams/watchers.php", "streamId", "1").getString("watchersCount")));
    }

    @Test
    public void guestsShowInTheWatchersFooterAndItsPopup() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        call("/streams/create.php", "title", "Sunset", "authToken", bob[1]);
        openLiveStream(ann);
        waitFor(() -> "1".equals(text(R.id.watchersTextView)));
        // With only signed-in watchers the guests' footer is hidden.
        assertEquals(View.GONE, footer().getVisibility());

        // No authToken is sent, so the server counts a guest: the watchers label goes from 1 (ann)
        // to 2.
        call("/streams/setWatcher.php", "active", "1", "streamId", "1"); // a guest, no session
        waitFor(() -> "2".equals(text(R.id.watchersTextView)));
        View footer = footer();
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The footer shows the guest count with a plus sign.
        assertEquals("+1", text(footer, R.id.textView));
        footer.performClick();
        // Robolectric's shadow hands back the dialog the footer click opened.
        Dialog popup = ShadowDialog.getLatestDialog();
        waitFor(popup::isShowing);
        assertEquals("+1 Watchers", ((TextView) popup.findViewById(R.id.guestWatchersCountTextView)).getText().toString());
    }

    @Test
    public void aPlayerThatWentIdleIsNotRebuiltOnceTheScreenStops() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        call("/streams/create.php", "title", "Sunset", "authToken", bob[1]);
        JSONObject stream = call("/streams/streams.php", "streamId", "1").getJSONArray("streams").getJSONObject(0);
        // Stream id 9 was never created, so its playlist is not found and the player fails.
        stream.put("streamUrl", server.url() + "/streams/9/index.m3u8"); // no playlist there: the player goes idle
        launchAs(ann);
        waitFor(() -> top() instanceof HomeFragment);
        // Registered before the fragment is pushed, so it applies from its first resume on.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                // Nothing loads, so the spinner would spin on and keep the looper busy.
                f.getView().findViewById(R.id.progressView).setVisibility(View.GONE);
            }
        }, false);
        Bundle bundle = new Bundle();
        bundle.putString("object", stream.toString());
        WatchLiveFragment watch = new WatchLiveFragment();
        watch.setArguments(bundle);
        // Pushed directly rather than from the home list so that the altered streamUrl is the one
        // played.
        activity.pushFragment(activity.mCurrentStack, watch, true);
        Field player = WatchLiveFragment.class.getDeclaredField("player");
        Field needsPrepare = WatchLiveFragment.class.getDeclaredField("playerNeedsPrepare");
        player.setAccessible(true);
        needsPrepare.setAccessible(true);
        // playerNeedsPrepare turns true once the player has hit its error and gone idle.
        waitFor(() -> top() == watch && (Boolean) needsPrepare.get(watch)); // its error, then idle

        // The Robolectric controller moves the activity to stopped before the delayed rebuild
        // runs.
        controller.pause().stop(); // the user leaves the app within the 3 s before the rebuild
        // 3500 ms covers the 3 s rebuild delay with room to spare.
        settleFor(3500);
        // A null player shows it was released and not built again after the stop.
        assertNull((DemoPlayer) player.get(watch));
    }

    /** Opens the stream from the home list, counting the hearts its screen draws from the start. */
    private void openLiveStream(String[] user) {
        launchAs(user);
        ViewGroup.OnHierarchyChangeListener heartCounter = new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                // The exact class is compared, so ImageView subclasses and other views added to
                // the container are not counted.
                hearts += child.getClass() == ImageView.class ? 1 : 0; // hearts are plain ImageViews
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        };
        // Registered before the fragment exists so the listener is on from the first heart; false
        // keeps it off child fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof WatchLiveFragment) {
                    ((ViewGroup) v.findViewById(R.id.mainContainer)).setOnHierarchyChangeListener(heartCounter);
                }
            }
        }, false);
        // Waits until the home list has its two rows before clicking one.
        waitFor(() -> top() instanceof HomeFragment && this.<ListView>view(R.id.streamsListView).getCount() == 2);
        ListView streams = view(R.id.streamsListView);
        // Opens the row at position 1, the second one, using a freshly built row view.
        streams.performItemClick(streams.getAdapter().getView(1, null, streams), 1, 1);
        waitFor(() -> top() instanceof WatchLiveFragment);
    }

    private String likesOnServer() throws Exception {
        // Reads the server's likesCount for stream 1 as a string, the same way the label text is
        // compared.
        return call("/streams/streams.php", "streamId", "1").getJSONArray("streams").getJSONObject(0).getString("likesCount");
    }

    /** The guests' footer after the watchers row. */
    private View footer() {
        RecyclerView watchers = view(R.id.recyclerView);
        // Under Robolectric the list gets no real layout, so it is measured and laid out at a
        // fixed 1000x200 to bind its view holders.
        watchers.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        watchers.layout(0, 0, 1000, 200);
        // The footer is the adapter's last position; findViewHolderForAdapterPosition returns null
        // for a position that was not laid out.
        return watchers.findViewHolderForAdapterPosition(watchers.getAdapter().getItemCount() - 1).itemView;
    }
}

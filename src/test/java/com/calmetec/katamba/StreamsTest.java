/*
 * Checks the home screen's live and replay list and its refresh, and that the list shows from
 * cache on a later launch. It also checks which screen home's rows, recent broadcasters and menu
 * open, and replay playback. Further tests cover going live publicly with a location or privately
 * to chosen followers, the map's markers and popups, and a user's own stream list. Each test first
 * builds server state with call on the streams and users endpoints, then launches as a user and
 * waits for screens and counts. Several tests hold the server's monitor, which blocks its request
 * handling, to check what the app shows while answers are delayed.
 */
package com.calmetec.katamba;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;
import com.calmetec.katamba.base.Singleton;
import com.calmetec.katamba.home.HomeFragment;
import com.calmetec.katamba.home.StartBroadcastFragment;
import com.calmetec.katamba.home.WatchLiveFragment;
import com.calmetec.katamba.home.WatchReplayFragment;
import com.calmetec.katamba.map.MapFragment;
import com.calmetec.katamba.profile.ProfileFragment;
import com.calmetec.katamba.profile.StreamsFragment;
import com.calmetec.katamba.search.SearchFragment;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home lists, replays, going live, the map and a user's streams. */
public class StreamsTest extends AppTestCase {

    @Test
    public void homeListsLiveThenReplaysRefreshesAndShowsTheCacheOnTheNextLaunch() throws Exception {
        String[] ann = user("ann"), bob = user("bob"), carl = user("carl");
        call("/streams/create.php", "title", "Old news", "authToken", carl[1]);
        call("/streams/end.php", "streamId", "1", "authToken", carl[1]);
        call("/streams/create.php", "title", "Sunset", "authToken", bob[1]);
        launchAs(ann);
        // Three list entries appear, with the live stream at position 1 ahead of the replay at
        // position 2.
        waitFor(() -> top() instanceof HomeFragment && rows().getCount() == 3);
        assertEquals("Sunset LIVE", row(1));
        assertEquals("Old news REPLAY", row(2));
        RecyclerView recent = view(R.id.recentBroadcastersRecyclerView);
        // Bob and carl have both broadcast, so the recent row holds two people.
        assertEquals(2, recent.getAdapter().getItemCount());

        call("/streams/create.php", "title", "Lunch", "authToken", carl[1]);
        ((HomeFragment) top()).onRefresh();
        waitFor(() -> rows().getCount() == 4);
        // The newest live stream, Lunch, now heads the live section at position 1.
        assertEquals("Lunch LIVE", row(1));

        // The next launch, with a slow server: its calls wait on its lock while the home screen
        // shows. Auth is let through first (it has answered once loggedUserId is saved again).
        controller.pause().stop().destroy();
        // Clearing Singleton's static mInstance makes the next activity build a new one, so
        // nothing in memory is carried over from this launch.
        Field instance = Singleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Blanking loggedUserId lets the loop below tell when the next auth call has answered and
        // saved it again.
        PrefUtils.saveToPrefs(app, "loggedUserId", "");
        // The activity is built while the server is blocked, so its first requests queue behind
        // this lock.
        synchronized (server) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
        }
        // Between the two locks the server answers, so auth gets through. The loop waits at most
        // 2000 × 5 ms, that is 10 s.
        for (int i = 0; i < 2000 && PrefUtils.getFromPrefs(app, "loggedUserId", "").isEmpty(); i++) {
            Thread.sleep(5);
        }
        // With the server blocked again, the stream requests cannot answer. The four rows and the
        // two broadcasters must therefore come from what the app stored on the earlier launch.
        synchronized (server) {
            waitFor(() -> top() instanceof HomeFragment);
            assertEquals(4, rows().getCount());
            assertEquals("Lunch LIVE", row(1));
            assertEquals(2, this.<RecyclerView>view(R.id.recentBroadcastersRecyclerView).getAdapter().getItemCount());
        }
    }

    @Test
    public void homeRowsBroadcasterAndMenuOpenTheirScreens() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        call("/streams/create.php", "title", "Morning", "authToken", bob[1]);
        // Creating a second stream ends bob's first, leaving one live stream and one replay.
        call("/streams/create.php", "title", "Sunset", "authToken", bob[1]); // ends "Morning"
        launchAs(ann);
        waitFor(() -> top() instanceof HomeFragment && rows().getCount() == 3);
        tapRow(R.id.streamsListView, 1);
        waitFor(() -> top() instanceof WatchLiveFragment);
        // popFragment removes the watch screen, and home reloads its three rows.
        activity.popFragment();
        waitFor(() -> top() instanceof HomeFragment && rows().getCount() == 3);
        tapRow(R.id.streamsListView, 2);
        waitFor(() -> top() instanceof WatchReplayFragment);
        activity.popFragment();
        waitFor(() -> top() instanceof HomeFragment);

        RecyclerView recent = view(R.id.recentBroadcastersRecyclerView);
        waitFor(() -> recent.getAdapter().getItemCount() == 1);
        // The recent row must be measured and laid out before position 0 has a view to click.
        recent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        recent.layout(0, 0, 1000, 300);
        recent.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        waitFor(popup::isShowing);
        // The popup shows bob's full name as the server stores it, "BOB".
        assertEquals("BOB", ((TextView) popup.findViewById(R.id.watcherFullNameTextView)).getText().toString());
        popup.dismiss();

        // menu selects a toolbar action by id.
        menu(R.id.action_search);
        waitFor(() -> top() instanceof SearchFragment);
        activity.onBackPressed();
        waitFor(() -> top() instanceof HomeFragment);
        menu(R.id.action_globe);
        waitFor(() -> top() instanceof MapFragment);
        activity.onBackPressed();
        waitFor(() -> top() instanceof HomeFragment);
        menu(R.id.action_profile);
        // The profile fills in asynchronously, so the wait is also for ann's "@ann" handle to
        // appear.
        waitFor(() -> top() instanceof ProfileFragment && "@ann".equals(text(R.id.usernameTextView)));
    }

    @Test
    public void replayFromHomePlaysAndCloseReturnsHome() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        call("/streams/create.php", "title", "Sunset", "authToken", bob[1]);
        // Ann likes stream 1 with a count of 4, which the replay screen must show.
        call("/streams/like.php", "streamId", "1", "count", "4", "authToken", ann[1]);
        call("/streams/end.php", "streamId", "1", "authToken", bob[1]);
        launchAs(ann);
        waitFor(() -> top() instanceof HomeFragment && rows().getCount() == 2);
        tapRow(R.id.streamsListView, 1);
        waitFor(() -> top() instanceof WatchReplayFragment);
        // WatchReplayFragment's private player is read by reflection so the test can wait on its
        // state.
        Field player = WatchReplayFragment.class.getDeclaredField("player");
        player.setAccessible(true);
        // The progress view is checked only once the player reports STATE_READY.
        waitFor(() -> ((DemoPlayer) player.get(top())).getPlaybackState() == ExoPlayer.STATE_READY);
        assertEquals(View.GONE, view(R.id.progressView).getVisibility());
        assertEquals("Sunset", text(R.id.titleTextView));
        assertEquals("BOB", text(R.id.fullNameTextView));
        assertEquals("4", text(R.id.likesTextView));
        click(R.id.closeButton);
        waitFor(() -> top() instanceof HomeFragment);
    }

    @Test
    public void goLivePubliclyWithLocationThenStopMakesItAReplay() throws Exception {
        String[] ann = user("ann");
        // A front camera is registered with the camera shadow so the broadcast screen has a camera
        // to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        openStartBroadcast(ann);
        SurfaceView preview = view(R.id.surfaceView);
        // The preview surface is never created by itself here, so each registered callback is told
        // surfaceCreated by hand. That is what starts the camera preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder()); // the host made the preview's surface
        }
        Field camera = StartBroadcastFragment.class.getDeclaredField("camera");
        camera.setAccessible(true);
        assertTrue(shadowOf((Camera) camera.get(top())).isPreviewing());

        // The location is set directly on Singleton, which the go-live request reads its
        // coordinates from.
        activity.st.lat = "48.85";
        activity.st.lng = "2.35";
        type(R.id.titleEditText, "Paris");
        click(R.id.goLiveButton);
        waitFor(() -> view(R.id.stopButton).getVisibility() == View.VISIBLE);
        // The query the map makes (live, with location "1") must return the new stream with its
        // title and coordinates.
        JSONArray onMap = call("/streams/streams.php", "type", "live", "location", "1").getJSONArray("streams");
        assertEquals("Paris 48.85 2.35", onMap.getJSONObject(0).getString("title") + " "
                + onMap.getJSONObject(0).getString("lat") + " " + onMap.getJSONObject(0).getString("lng"));

        click(R.id.stopButton);
        // Stopping asks for confirmation before ending the stream.
        assertEquals("End your broadcast?", alertMessage());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> top() instanceof HomeFragment);
        // Ending is sent asynchronously, so the server is polled until the stream shows as a
        // replay.
        waitFor(() -> call("/streams/streams.php", "type", "replay").getJSONArray("streams").length() == 1);
        assertEquals(0, call("/streams/streams.php", "type", "live").getJSONArray("streams").length());
    }

    @Test
    public void goLivePrivatelyIsSeenOnlyByTheTwoChosenFollowers() throws Exception {
        String[] ann = user("ann"), bob = user("bob"), carl = user("carl"), dave = user("dave");
        // Bob, carl and dave each follow ann, which makes them the followers offered for a private
        // broadcast.
        for (String[] follower : new String[][]{bob, carl, dave}) {
            call("/users/follow.php", "userId", ann[0], "authToken", follower[1]);
        }
        openStartBroadcast(ann);
        ListView followers = view(R.id.usersListView);
        waitFor(() -> followers.getAdapter().getCount() == 3);
        this.<Switch>view(R.id.privateSwitch).setChecked(true);
        // Positions 0 and 2 in the followers list are bob and dave.
        for (int position : new int[]{0, 2}) { // bob and dave
            followers.getAdapter().getView(position, null, followers).findViewById(R.id.checkBox).performClick();
        }
        type(R.id.titleEditText, "Friends only");
        click(R.id.goLiveButton);
        waitFor(() -> view(R.id.stopButton).getVisibility() == View.VISIBLE);
        // The counts are the live streams each user can see. Ann sees her own stream, bob and dave
        // see it, and carl, not chosen, sees none.
        assertEquals("1 1 0 1", liveSeenBy(ann) + " " + liveSeenBy(bob) + " " + liveSeenBy(carl) + " " + liveSeenBy(dave));
        // The stream bob sees is marked private "1".
        assertEquals("1", call("/streams/streams.php", "type", "live", "authToken", bob[1])
                .getJSONArray("streams").getJSONObject(0).getString("private"));
    }

    @Test
    public void mapShowsMarkersRefreshesOnGetStreamsAndOpensAStreamFromItsPopup() throws Exception {
        String[] ann = user("ann"), bob = user("bob"), carl = user("carl");
        // Harbour is ended and becomes a replay with a location. Sunset is live with one. Indoors
        // has no coordinates. That makes two markers.
        call("/streams/create.php", "title", "Harbour", "lat", "41.38", "lng", "2.17", "authToken", carl[1]);
        call("/streams/end.php", "streamId", "1", "authToken", carl[1]);
        call("/streams/create.php", "title", "Sunset", "lat", "48.85", "lng", "2.35", "authToken", bob[1]);
        call("/streams/create.php", "title", "Indoors", "authToken", carl[1]); // no location, no marker
        launchAs(ann);
        waitFor(() -> top() instanceof HomeFragment);
        menu(R.id.action_globe);
        waitFor(() -> top() instanceof MapFragment);
        GoogleMap map = this.<MapView>view(R.id.mapview).getMap();
        waitFor(() -> map.getMarkers().size() == 2);

        call("/streams/create.php", "title", "Lunch", "lat", "40.41", "lng", "-3.70", "authToken", ann[1]);
        // The "getStreams" local broadcast makes the map fetch again, and ann's new Lunch stream
        // adds a third marker.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("getStreams"));
        waitFor(() -> map.getMarkers().size() == 3);

        Marker harbour = null;
        for (Marker marker : map.getMarkers()) {
            // An exact double comparison is enough, because the marker keeps the coordinate parsed
            // from the same "41.38".
            if (marker.getPosition().latitude == 41.38) {
                harbour = marker;
            }
        }
        // clickMarker returns true when the app handles the click, here by showing a popup.
        assertTrue(map.clickMarker(harbour));
        Dialog popup = ShadowDialog.getLatestDialog();
        waitFor(popup::isShowing);
        assertEquals("Harbour", ((TextView) popup.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("REPLAY", ((TextView) popup.findViewById(R.id.typeTextView)).getText().toString());
        // Tapping the popup's preview opens the stream's player screen.
        popup.findViewById(R.id.previewImageView).performClick();
        waitFor(() -> top() instanceof WatchReplayFragment && "Harbour".equals(text(R.id.titleTextView)));
        click(R.id.closeButton);
        waitFor(() -> top() instanceof MapFragment);
    }

    @Test
    public void homeShowsEachRowOnceOnReturnWhileTheServerIsSlow() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        call("/streams/create.php", "title", "Morning", "authToken", bob[1]);
        call("/streams/create.php", "title", "Sunset", "authToken", bob[1]);
        call("/streams/end.php", "streamId", "2", "authToken", bob[1]);
        launchAs(ann);
        waitFor(() -> top() instanceof HomeFragment && rows().getCount() == 3);
        tapRow(R.id.streamsListView, 1);
        waitFor(() -> top() instanceof WatchReplayFragment);
        // While the server is blocked, home's reload cannot answer. The rows shown on return must
        // be the same three, not doubled.
        synchronized (server) {
            activity.onBackPressed();
            waitFor(() -> top() instanceof HomeFragment);
            assertEquals(3, rows().getCount());
        }
    }

    @Test
    public void mapShowsItsReplayMarkersAgainAfterAStream() throws Exception {
        String[] ann = user("ann"), bob = user("bob"), carl = user("carl");
        call("/streams/create.php", "title", "Harbour", "lat", "41.38", "lng", "2.17", "authToken", carl[1]);
        call("/streams/create.php", "title", "Beach", "lat", "36.72", "lng", "-4.42", "authToken", carl[1]);
        call("/streams/end.php", "streamId", "2", "authToken", carl[1]);
        call("/streams/create.php", "title", "Sunset", "lat", "48.85", "lng", "2.35", "authToken", bob[1]);
        call("/streams/create.php", "title", "Lunch", "lat", "40.41", "lng", "-3.70", "authToken", ann[1]);
        launchAs(ann);
        waitFor(() -> top() instanceof HomeFragment);
        menu(R.id.action_globe);
        GoogleMap map = this.<MapView>view(R.id.mapview).getMap();
        // There are four markers: Harbour and Beach are replays with locations, and Sunset and
        // Lunch are live.
        waitFor(() -> map.getMarkers().size() == 4);
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().latitude == 41.38) {
                map.clickMarker(marker); // Harbour, a replay
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.previewImageView).performClick();
        waitFor(() -> top() instanceof WatchReplayFragment);
        activity.onBackPressed();
        // The marker count is checked after returning from the replay, and again after settle.
        // Markers must not be added twice or lost.
        waitFor(() -> top() instanceof MapFragment && this.<MapView>view(R.id.mapview).getMap().getMarkers().size() == 4);
        settle();
        assertEquals(4, this.<MapView>view(R.id.mapview).getMap().getMarkers().size());
    }

    @Test
    public void mapPutsEachReplayOfTwoPagesOnce() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        // The loop runs i = 0 to PAGE_SIZE + 1. Each stream ends the one before, so PAGE_SIZE + 1
        // replays span two pages, plus one live stream.
        for (int i = 0; i <= ApiServer.PAGE_SIZE + 1; i++) { // each ends the one before: 21 replays, 1 live
            call("/streams/create.php", "title", "Walk " + i, "lat", "41." + i, "lng", "2.17", "authToken", bob[1]);
        }
        launchAs(ann);
        waitFor(() -> top() instanceof HomeFragment);
        menu(R.id.action_globe);
        GoogleMap map = this.<MapView>view(R.id.mapview).getMap();
        waitFor(() -> map.getMarkers().size() >= ApiServer.PAGE_SIZE + 2);
        // Markers are added 50 ms apart, so waiting 1500 ms lets any extra markers appear before
        // the exact count is checked.
        settleFor(1500); // the markers go on 50 ms apart
        // Exactly PAGE_SIZE + 2 markers are expected: every replay from both pages once, plus the
        // live one.
        assertEquals(ApiServer.PAGE_SIZE + 2, map.getMarkers().size());
    }

    @Test
    public void usersStreamsListTheirReplaysAndBackReturnsToThem() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        // Each new stream ends ann's previous one, so First and Second are replays and Now is
        // live. Bob's stream 4 is ended.
        call("/streams/create.php", "title", "First", "authToken", ann[1]);
        call("/streams/create.php", "title", "Second", "authToken", ann[1]);
        call("/streams/create.php", "title", "Now", "authToken", ann[1]); // live, the others replays
        call("/streams/create.php", "title", "Bob's", "authToken", bob[1]);
        call("/streams/end.php", "streamId", "4", "authToken", bob[1]);
        launchAs(ann);
        waitFor(() -> top() instanceof HomeFragment);
        menu(R.id.action_profile);
        // The profile's count of 3 includes ann's live stream.
        waitFor(() -> top() instanceof ProfileFragment && "3 Streams".equals(text(R.id.streamsTextView)));
        click(R.id.streamsTextView);
        waitFor(() -> top() instanceof StreamsFragment && rows().getCount() == 2);
        // Only ann's replays are listed, newest first. Bob's replay is not among them.
        assertEquals("Second REPLAY", row(0));
        assertEquals("First REPLAY", row(1));
        tapRow(R.id.streamsListView, 0);
        waitFor(() -> top() instanceof WatchReplayFragment && "Second".equals(text(R.id.titleTextView)));
        activity.onBackPressed();
        waitFor(() -> top() instanceof StreamsFragment);
    }

    /** The screen's stream list (home and a user's streams both call it streamsListView). */
    private ListView rows() {
        // Both home and a user's stream screen use streamsListView, so this helper works on
        // either.
        return view(R.id.streamsListView);
    }

    /** A row as the user reads it: title and type badge. */
    private String row(int position) {
        // A fresh row is built for the position, and its title and type badge are joined, for
        // example "Sunset LIVE".
        View row = rows().getAdapter().getView(position, null, rows());
        return text(row, R.id.titleTextView) + " " + text(row, R.id.typeTextView);
    }

    private void openStartBroadcast(String[] user) {
        // Camera and microphone permissions are granted before launch so the broadcast screen can
        // open without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launchAs(user);
        waitFor(() -> top() instanceof HomeFragment);
        click(R.id.startBroadcastButton);
        waitFor(() -> top() instanceof StartBroadcastFragment);
    }

    private int liveSeenBy(String[] user) throws Exception {
        // Counts the live streams the server lists for this user's token.
        return call("/streams/streams.php", "type", "live", "authToken", user[1]).getJSONArray("streams").length();
    }
}

/*
 * Hosts the app's screens as a stack of fragments and shows the stack's top fragment in
 * content_frame. On every resume it asks the shared Singleton to authorize the user. The first
 * callback builds the stack with a root screen (HomeFragment when logged in, MainFragment
 * otherwise) and may start a one-time location lookup. Each callback also updates the up arrow and
 * opens any screen named by notification extras. mStacks and mCurrentStack are shared by the push,
 * pop and back methods and stay null until that first callback, so the back, result and up-arrow
 * paths check for null first. Location fixes are written as strings into st.lat and st.lng, and
 * listening stops after the first fix.
 */
package com.calmetec.katamba.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.calmetec.katamba.R;
import com.calmetec.katamba.home.HomeFragment;
import com.calmetec.katamba.home.WatchLiveFragment;
import com.calmetec.katamba.messages.MessagesFragment;
import com.calmetec.katamba.profile.ProfileFragment;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    /**
     * Maps a stack name to its fragments; the top element is the one on screen. The only key put
     * here is "stack_main_identifier". A size of 1 means only the root is shown, which hides the
     * up arrow and makes back finish the activity.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    /**
     * Key into mStacks used by every push, pop and back call; it is set once, together with the
     * map, in the first authorize callback.
     */
    public String mCurrentStack;

    public Toolbar toolbar;
    public ActionBar actionBar;

    public Singleton st;

    /**
     * Last stream and user ids taken from a notification. Each authorize callback rereads the same
     * intent, so comparing against these keeps the same stream or profile from being opened again
     * on every resume.
     */
    public String notification_streamId = "";
    public String notification_userId = "";

    /**
     * True until the first authorize callback of this activity instance; it makes the stack be
     * built and location be asked for only once.
     */
    public boolean firstTimeInit = true;

    // get system location
    LocationManager locationManager;

    // permission for location
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;

    /**
     * When true, a disabled location provider brings up a dialog that offers the system location
     * settings.
     */
    public boolean locationProviderAlert = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);

        Fresco.initialize(this);

        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        // Crashlytics and Twitter kits are registered together in one Fabric instance built with
        // debug logging on.
        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics(), new Twitter(authConfig))
                .debuggable(true)
                .build();
        Fabric.with(fabric);

        // Shared object holding login state, location strings and the app version; its isLoggedIn
        // flag decides the root screen and whether location or notifications are handled.
        st = Singleton.getInstance(this);

        // Initialize Views
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setShowHideAnimationEnabled(false);
        }
        // The toolbar's navigation icon goes through onBackPressed, so the up arrow and the
        // hardware back key pop fragments in the same way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Get App version;
        PackageInfo pInfo = null;
        try {
            // On NameNotFoundException st.version keeps whatever value it had before.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            st.version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first. The stack is built once inside the callback,
        // but the up-arrow state and notification extras are checked again each time.
        authorizeUser();

        // Paired with onPause, which writes "0", so other code can read from preferences whether
        // this activity is in front.
        PrefUtils.saveToPrefs(this, "inForeground", "1");

    }

    public void authorizeUser() {

        st.authorizeUser(new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {

                // Only first time
                if(firstTimeInit) {
                    firstTimeInit = false;

                    mStacks = new HashMap<>();
                    mStacks.put("stack_main_identifier", new Stack<Fragment>());

                    mCurrentStack = "stack_main_identifier";

                    // The stack was created just above, so its size is 0 and the root fragment is
                    // pushed with shouldAdd true; this makes it the bottom entry that back never
                    // pops.
                    int stackSize = mStacks.get(mCurrentStack).size();

                    // if has previous fragment
                    if(stackSize > 0) {
                        Fragment theFragment = mStacks.get(mCurrentStack).lastElement();
                        pushFragment(mCurrentStack, theFragment, false);
                    } else {
                        Fragment theFragment = getRootFragment();
                        pushFragment(mCurrentStack, theFragment, true);
                    }

                    // Location is only requested for a logged-in user; a later login in the same
                    // instance does not reach this branch, because firstTimeInit is already false.
                    if(st.isLoggedIn) {
                        askForLocationPermission();
                    }

                }

                setBackButton();

                checkForNotificationRequest();

            }
        });

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void askForLocationPermission() {

        // No GPS location - we ask for one only in the first time the app goes into foreground
        if(st.lat.equals("") || st.lng.equals("")) {

            // Created here before any permission request. onRequestPermissionsResult creates it
            // too, for an activity made again while the request was open.
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }

            // Without the permission, a request is made only on Android M and later; below M this
            // branch does nothing. With the permission, updates start at once.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // When the system says a rationale should be shown, the user first sees a
                    // dialog. Only its positive button makes the permission request, and the
                    // negative button just closes it.
                    if (this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                        alertBuilder.setMessage("Katamba needs permission to your location so we can show your live streams on the map.")
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.Nah), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                    }
                                }).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                MainActivity.this.requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }
                        });
                        final AlertDialog alertDialog = alertBuilder.create();
                        // The dialog is shown on the UI thread and skipped while the activity is
                        // finishing; the isShowing check stops a second show of the same dialog.
                        if (!isFinishing()) {
                            try {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (!alertDialog.isShowing()) {
                                            alertDialog.show();
                                        }
                                    }
                                });
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {

                        this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

                    }

                }

            } else {

                Criteria crit = new Criteria();
                crit.setAccuracy(Criteria.ACCURACY_FINE);
                // minTime 0 and minDistance 1 metre ask for a fix as soon as one is available.
                // enabledOnly false lets getBestProvider return a provider even when it is
                // switched off.
                locationManager.requestLocationUpdates(locationManager.getBestProvider(crit, false), 0, 1, locationListener);

                // Fills st at once from any cached fix; the listener may overwrite it when a fresh
                // fix arrives.
                getLastKnownLocation();

            }
        }
    }

    public void getLastKnownLocation() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Criteria crit = new Criteria();
            crit.setAccuracy(Criteria.ACCURACY_FINE);
            // Returns null when the provider has no cached fix; st.lat and st.lng are then left
            // unchanged.
            Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(crit, false));

            System.out.println("location: " + location);

            if (location != null) {

                System.out.println("getLastKnownLocation");

                // Coordinates are kept as strings, for example a latitude of 51.5 becomes "51.5".
                // An empty string is what askForLocationPermission treats as no location yet.
                st.lat = Double.toString(location.getLatitude());
                st.lng = Double.toString(location.getLongitude());

            }

        }

    }

    /**
     * Writes the first fix it receives into st and then unregisters itself, so at most one update
     * is used per request.
     */
    public LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            System.out.println("onLocationChanged");

            st.lat = Double.toString(location.getLatitude());
            st.lng = Double.toString(location.getLongitude());

            // Stopping here makes the request one-shot; without it, every movement of one metre or
            // more would keep rewriting st.lat and st.lng.
            removeLocationUpdates();

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            System.out.println("onStatusChanged");

        }

        @Override
        public void onProviderEnabled(String provider) {

            System.out.println("onProviderEnabled");

        }

        @Override
        public void onProviderDisabled(String provider) {

            System.out.println("onProviderDisabled");

            // Only onProviderDisabled reacts to the user; the other callbacks just print.
            if(locationProviderAlert) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Your Location Services seems to be disabled, do you want to enable it?")
                        .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alertDialog = builder.create();
                if (!isFinishing()) {
                    try {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!alertDialog.isShowing()) {
                                    alertDialog.show();
                                }
                            }
                        });
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    };

    /**
     * The permission and null checks let onDestroy and the listener call this even when no updates
     * were ever requested.
     */
    public void removeLocationUpdates() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && locationManager != null) {

            //noinspection MissingPermission
            locationManager.removeUpdates(locationListener);

        }

    }

    /**
     * Chooses the bottom screen of the stack from login state at the time of the call.
     */
    public Fragment getRootFragment() {

        Fragment fragment;
        if(st.isLoggedIn) {
            fragment = new HomeFragment();
        } else {
            fragment = new MainFragment();
        }

        return fragment;
    }

    /**
     * Pops until one fragment is left; for example size 4 gives three pops, leaving the root.
     * Every caller shown passes mCurrentStack, so the loop counts the same stack it pops. Nothing
     * on screen changes here; callers push a fragment next, and that replaces the view.
     */
    public void popToRootFragment(String tab) {

        if(mStacks != null) {
            for (int i = mStacks.get(tab).size(); i > 1; i--) {
                mStacks.get(mCurrentStack).pop();
            }
        }

    }

    /**
     * Posts to the UI thread, so the push happens after this method returns. With shouldAdd false
     * the fragment is shown without being recorded. The optional first animation name picks enter
     * and exit animations, and any other name uses none.
     */
    public void pushFragment(final String tag, final Fragment fragment, final boolean shouldAdd, final String... animation) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    if(shouldAdd) {
                        // The stack is updated before the transaction; if the transaction throws,
                        // the exception is only printed and the fragment stays on the stack
                        // without being shown.
                        mStacks.get(tag).push(fragment);
                    }

                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();

                    if(animation.length > 0) {

                        switch(animation[0]) {
                            case "LEFT":
                                ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                                break;
                            case "RIGHT":
                                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                                break;
                            case "TOP":
                                ft.setCustomAnimations(R.anim.enter_from_top, R.anim.exit_to_bottom);
                                break;
                            case "BOTTOM":
                                ft.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top);
                                break;
                            default:
                                break;
                        }

                    }

                    ft.replace(R.id.content_frame, fragment);
                    // commitAllowingStateLoss lets the replace go through even after the activity
                    // state has been saved, for example when a network callback arrives in the
                    // background. In that case the change can be lost on restore.
                    ft.commitAllowingStateLoss();

                    setBackButton();

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Removes the top fragment and shows the new top with the given animation. With one fragment
     * or fewer the stack and the screen stay as they are.
     */
    public void popFragment(final String... animation) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    if (mStacks.get(mCurrentStack).size() > 1) {

                        mStacks.get(mCurrentStack).pop();

                        int index = mStacks.get(mCurrentStack).size() - 1;
                        Fragment fragment = mStacks.get(mCurrentStack).elementAt(index);

                        FragmentManager manager = getSupportFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();

                        if(animation.length > 0) {

                            switch(animation[0]) {
                                case "LEFT":
                                    ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                                    break;
                                case "RIGHT":
                                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                                    break;
                                case "TOP":
                                    ft.setCustomAnimations(R.anim.enter_from_top, R.anim.exit_to_bottom);
                                    break;
                                case "BOTTOM":
                                    ft.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top);
                                    break;
                                default:
                                    break;
                            }

                        }

                        ft.replace(R.id.content_frame, fragment);
                        ft.commitAllowingStateLoss();

                        setBackButton();

                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * The top fragment gets the first chance: if its BaseFragment.onBackPressed returns true, the
     * key is consumed. Otherwise a stack above the root pops with a LEFT animation, and the root
     * finishes the activity. Before the stack exists, back does nothing. The cast needs every top
     * fragment to be a BaseFragment.
     */
    @Override
    public void onBackPressed() {

        if(mStacks != null) {

            if (mStacks.get(mCurrentStack) != null &&
                    !((BaseFragment) mStacks.get(mCurrentStack).lastElement()).onBackPressed()) {
                if (mStacks.get(mCurrentStack).size() > 1) {
                    popFragment("LEFT");
                } else {
                    finish();
                }
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results go only to the top fragment of the current stack and are not passed to super.
        if(mStacks != null) {
            if(mStacks.get(mCurrentStack).size() != 0) {
                mStacks.get(mCurrentStack).lastElement().onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home item goes through the fragment back logic. Returning false for info and
        // options leaves those items for the fragments to handle.
        switch (item.getItemId()) {
            case android.R.id.home:
                // header back button pressed
                onBackPressed();
                return true;
            case R.id.action_info:
                return false;
            case R.id.action_options:
                return false;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The up arrow is shown only when a fragment sits above the root. After either branch the
     * title display is turned on.
     */
    private void setBackButton() {

        if(mStacks != null) {
            if (mStacks.get(mCurrentStack).size() > 1) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            }
            actionBar.setDisplayShowTitleEnabled(true);
        }



    }

    /**
     * Reads the notification extras "type" and "objectId" from the launch intent, only for
     * logged-in users. A stream type fetches the stream and opens it, follow opens that user's
     * profile, and message opens the messages screen; stream and follow first pop to the root. Any
     * other type is ignored.
     */
    public void checkForNotificationRequest() {

        if(st.isLoggedIn) {

            Intent intent = getIntent();

            if(intent != null && intent.getExtras() != null) {

                String type = intent.getExtras().getString("type");
                String objectId = intent.getExtras().getString("objectId");

                if(objectId != null && type != null) {

                    switch(type) {

                        case "stream":

                            if (!notification_streamId.equals(objectId)) {

                                notification_streamId = objectId;
                                // The stream fragment is pushed later, from the network callback
                                // in getStreams.
                                getStreams(notification_streamId);

                            }

                            break;

                        case "follow":

                            if (!notification_userId.equals(objectId)) {

                                notification_userId = objectId;

                                Fragment profileFragment = new ProfileFragment();

                                Bundle bundle = new Bundle();
                                bundle.putString("userId", notification_userId);
                                profileFragment.setArguments(bundle);

                                popToRootFragment(mCurrentStack);
                                pushFragment(mCurrentStack, profileFragment, true);

                            }

                            break;

                        case "message":

                            Fragment messagesFragment = new MessagesFragment();

                            pushFragment(mCurrentStack, messagesFragment, true, "RIGHT");
                            // The type is removed once handled, so resuming with the same intent
                            // does not push another messages screen.
                            intent.removeExtra("type");

                            break;

                        default:

                            break;

                    }

                }

            }

        }

    }

    public void getStreams(String streamId) {

        // Asks for live streams filtered by this id and opens the first entry of the "streams"
        // array. An empty array or a missing key throws JSONException, which is printed, and no
        // screen is opened.
        st.getStreams("live", "", streamId, "", "", new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {

                try {

                    JSONObject streamObject = callback.getObject().getJSONArray("streams").getJSONObject(0);

                    Bundle bundle = new Bundle();
                    bundle.putString("object", streamObject.toString());

                    Fragment watchStreamFragment = new WatchLiveFragment();
                    watchStreamFragment.setArguments(bundle);

                    // Called on the activity explicitly, because this runs inside the listener's
                    // anonymous class.
                    MainActivity.this.popToRootFragment(mCurrentStack);
                    MainActivity.this.pushFragment(mCurrentStack, watchStreamFragment, true);

                } catch(JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Checked again before requestLocationUpdates, because that call needs the
                    // permission to be held at the moment it runs.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        if (locationManager == null) {
                            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        }
                        Criteria crit = new Criteria();
                        crit.setAccuracy(Criteria.ACCURACY_FINE);
                        locationManager.requestLocationUpdates(locationManager.getBestProvider(crit, false), 0, 1, locationListener);

                        getLastKnownLocation();

                    }

                }

            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared on pause so the "inForeground" preference reads "0" whenever the activity is not
        // in front.
        PrefUtils.saveToPrefs(this, "inForeground", "0");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A request still waiting for its first fix would keep updating this activity.
        removeLocationUpdates();
    }

}

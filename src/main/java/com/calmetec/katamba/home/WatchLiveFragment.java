/*
 * Plays a live HLS stream on a full-screen surface and overlays the streamer's details, a comment
 * box, a like button with floating hearts, a horizontal watcher strip and an activity list.
 * onCreateView parses the stream's fields from the JSON string argument "object" and wires the
 * views. onResume registers the viewer, starts the duration clock, starts the activity and watcher
 * polls, and prepares the player. onStop clears runTimer so the polls and the idle rebuild stop
 * scheduling, unregisters the viewer, releases the player and stops the clock. The poll flags and
 * timers, the like counters and streamPlaying/streamEnded are shared by the UI listeners, the poll
 * callbacks and the player listener.
 */
package com.calmetec.katamba.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmetec.katamba.R;
import com.calmetec.katamba.adapters.ActivitiesAdapter;
import com.calmetec.katamba.adapters.WatchersAdapter;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.CallbackListener;
import com.calmetec.katamba.base.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.demo.EventLogger;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.demo.player.HlsRendererBuilder;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.util.Util;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Streaming page
 */
public class WatchLiveFragment extends BaseFragment implements SurfaceHolder.Callback, DemoPlayer.Listener {

    /**
     * Host activity, cast in onCreate and used by every request, popup and dialog here; the cast
     * fails with ClassCastException if another activity hosts the fragment.
     */
    MainActivity mActivity;
    View rootView;
    RelativeLayout mainContainer;
    ViewGroup userInfoContainer;
    RecyclerView watchersRecyclerView;
    CircularProgressView progressView;
    RecyclerView.LayoutManager watchersLayoutManager;
    WatchersAdapter watchersAdapter;
    CallbackListener watchersCallback;
    ActivitiesAdapter activitiesAdapter;
    ListView activitiesListView;
    EditText newCommentText;
    TextView fullNameTextView, durationTextView, privateTextView;
    TextView watchersTextView, likesTextView;
    ImageButton shareButton, likeButton, stopButton;
    AspectRatioFrameLayout videoFrame;
    SurfaceView surfaceView;
    /**
     * preparePlayer creates the player lazily and releasePlayer sets it back to null, so a null
     * player means none is attached.
     */
    DemoPlayer player;
    /**
     * Set when a new player is built and again by onError, so the next preparePlayer call runs
     * prepare() on the current player; preparePlayer clears it.
     */
    boolean playerNeedsPrepare;
    //item's data from arguments
    String streamId, streamUserId, username, fullName, isPrivate;
    /**
     * streamUrl feeds HlsRendererBuilder; aspectRatio "keep" selects the letterbox branch of
     * onVideoSizeChanged, and any other value selects the crop done by fixAspectRatio.
     */
    String streamUrl;
    String avatarUrl;
    String aspectRatio;
    /**
     * These counts are stored as the strings the watcher and activity polls return. commentsCount
     * is compared with each new value to decide whether to scroll the list.
     */
    String totalWatchersCount = "0";
    String watchersCount = "0";
    String guestWatchersCount = "0";
    String commentsCount = "0";
    /**
     * Last known like total. A batched send of the viewer's own taps raises it, and a poll that
     * reports more replaces it. Example: likesCount 10 and a burst of 3 taps gives 13; a poll then
     * reporting 15 shows 2 hearts and stores 15.
     */
    int likesCount = 0;
    /**
     * The activity poll updates this; the value "ended" raises the end dialog once.
     */
    String streamState = "live";
    boolean scrollActivity = false;
    /**
     * Each poll response replaces these arrays and hands them to the adapters. The activity item
     * click indexes activitiesArray, so positions match the list as it was last set.
     */
    JSONArray activitiesArray = new JSONArray();
    JSONArray watchersArray = new JSONArray();
    /**
     * streamPlaying is true from STATE_READY until buffering, ended or release. The idle rebuild
     * task reads it to skip the rebuild when playback has resumed.
     */
    boolean streamPlaying = false;
    /**
     * Set once, by the activity poll, when the server reports the stream ended. After that
     * buffering no longer shows the spinner and an idle player is not rebuilt.
     */
    boolean streamEnded = false;
    /**
     * onResume sets this and onStop clears it. Every poll callback and the idle rebuild check it
     * before scheduling more work.
     */
    boolean runTimer = true;
    /**
     * While a request of the same kind is outstanding, further calls are dropped. For example, the
     * reload after sending a comment does nothing during a running poll, whose response will
     * refresh the list anyway.
     */
    boolean asyncStreamActivitiesInProcess = false;
    boolean asyncStreamWatchersInProcess = false;
    /**
     * One-shot timers, each cancelled and nulled before a new one is made, so at most one pending
     * poll of each kind exists.
     */
    Timer asyncStreamActivitiesTimer, asyncStreamWatchersTimer;
    EventLogger eventLogger;

    //duration timer
    long startStreamTime = System.currentTimeMillis() / 1000L;
    //likes counter vars
    int likesCounter = 0;

    //timer code
    Handler timerHandler = new Handler();
    /**
     * Redraws the elapsed time since startStreamTime (in seconds) and posts itself again every 500
     * ms until stopDuration removes it. Example: 3725 s elapsed gives 1 h, 125 s % 3600 / 60 = 2
     * min and 5 s, shown as "01:02:05".
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            long elapsedSeconds = System.currentTimeMillis() / 1000L - startStreamTime;
            long hours = elapsedSeconds / 3600;
            long minutes = (elapsedSeconds % 3600) / 60;
            long seconds = elapsedSeconds % 60;
            durationTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            // A half-second period keeps the shown seconds at most about half a second behind the
            // clock.
            timerHandler.postDelayed(this, 500);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Fetched here so that onCreateView, which runs later, can use it.
        mActivity = (MainActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.watch_live_fragment_layout, container, false);

        mainContainer = (RelativeLayout) rootView.findViewById(R.id.mainContainer);

        // Stream details arrive as one JSON string under "object"; a JSONException only prints and
        // leaves the remaining fields unset.
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                String objectString = bundle.getString("object");
                JSONObject object = new JSONObject(objectString);
                streamId = mActivity.st.jsonStringObjectNullToEmpty(object, "streamId");
                // startDate is parsed as a long and compared with the current time in seconds by
                // timerRunnable, so it is read as epoch seconds.
                startStreamTime = Long.parseLong(mActivity.st.jsonStringObjectNullToEmpty(object, "startDate"));
                streamUserId = mActivity.st.jsonStringObjectNullToEmpty(object, "userId");
                username = mActivity.st.jsonStringObjectNullToEmpty(object, "username");
                fullName = mActivity.st.jsonStringObjectNullToEmpty(object, "fullName");
                isPrivate = mActivity.st.jsonStringObjectNullToEmpty(object, "private");
                avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "avatarUrl");
                streamUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "streamUrl");
                aspectRatio = mActivity.st.jsonStringObjectNullToEmpty(object, "aspectRatio");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        newCommentText = (EditText) rootView.findViewById(R.id.newCommentText);
        // Drawable alpha runs 0–255, so 155 leaves the box partly see-through over the video.
        newCommentText.getBackground().setAlpha(155);

        newCommentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Send action is handled; other actions return false so the default
                // editor handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // The text is read before the field is cleared so the comment is not lost.
                    String comment = newCommentText.getText().toString();
                    newCommentText.setText("");
                    //comment stream, then reload the activities

                    mActivity.st.commentStream(comment, streamId, new APICallbackListener() {
                        @Override
                        public void onEvent(APICallback callback) {
                            // The reload runs whatever the comment request returned; if an
                            // activity poll is already running, the asyncStreamActivitiesInProcess
                            // flag drops it.
                            asyncGetStreamActivities();
                        }
                    });

                    handled = true;
                }
                return handled;
            }
        });

        userInfoContainer = (ViewGroup) rootView.findViewById(R.id.userInfoContainer);
        // An alpha of 200 of 255 keeps the streamer panel mostly opaque over the video.
        userInfoContainer.getBackground().setAlpha(200);

        userInfoContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                // The popup is filled from the streamer fields parsed from the arguments, not from
                // a request.
                mActivity.st.showUserPopUp(streamUserId, fullName, username, avatarUrl, true);
            }
        });

        SimpleDraweeView profileImageView = (SimpleDraweeView) userInfoContainer.findViewById(R.id.profileImageView);
        profileImageView.setImageURI(Uri.parse(avatarUrl));

        fullNameTextView = (TextView) userInfoContainer.findViewById(R.id.fullNameTextView);
        fullNameTextView.setText(fullName);
        durationTextView = (TextView) userInfoContainer.findViewById(R.id.durationTextView);
        durationTextView.setText("00:00:00");
        privateTextView = (TextView) rootView.findViewById(R.id.privateTextView);
        // Privacy is the string "1" here while shareStream tests "0", so any other value hides
        // this label and also blocks sharing.
        privateTextView.setVisibility(isPrivate.equals("1") ? View.VISIBLE : View.GONE);
        watchersTextView = (TextView) rootView.findViewById(R.id.watchersTextView);
        watchersTextView.setText("0");
        likesTextView = (TextView) rootView.findViewById(R.id.likesTextView);
        likesTextView.setText("0");

        likeButton = (ImageButton) rootView.findViewById(R.id.likeButton);
        likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The viewer's own tap shows one heart at once, with no delay; the heart's start
                // action adds 1 to likesTextView, so the label counts the tap before the server
                // does.
                showHearts(1, false);
                // Taps are batched. The first tap of a burst, when the counter is 0, schedules one
                // send 3 s later, and later taps only increment. Example: 5 taps within 3 s give
                // one likeStream call with count 5. The send runs on the UI thread, as the taps and
                // the polls do, so no tap is lost or sent twice.
                if (likesCounter == 0) {
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The counter is read when the send fires, so taps made after it was
                            // posted are included in this batch.
                            final int count = likesCounter;

                            //start over counter
                            likesCounter = 0;
                            // Adding the batch locally stops the next poll from replaying these
                            // likes as new hearts.
                            likesCount += count;

                            //server async (no callback)
                            mActivity.st.likeStream(streamId, count, new APICallbackListener() {
                                @Override
                                public void onEvent(APICallback callback) {
                                }
                            });
                        }
                    }, 3000);
                }

                // Incremented after the check so the tap that schedules the send is counted as
                // well.
                likesCounter++;

            }
        });

        shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareStream();
            }
        });

        stopButton = (ImageButton) rootView.findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                endStream();
            }
        });

        // Starts with the empty array; each activity poll replaces it through setData.
        activitiesAdapter = new ActivitiesAdapter(mActivity, R.layout.user_activity_listview_item, activitiesArray);
        activitiesListView = (ListView) rootView.findViewById(R.id.activitiesListView);
        activitiesListView.setAdapter(activitiesAdapter);

        activitiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                hideKeyboard();
                try {
                    // The clicked position indexes the array last given to the adapter.
                    JSONObject object = activitiesArray.getJSONObject(position);
                    String userId = mActivity.st.jsonStringObjectNullToEmpty(object, "userId");
                    String fullName = mActivity.st.jsonStringObjectNullToEmpty(object, "fullName");
                    String username = mActivity.st.jsonStringObjectNullToEmpty(object, "username");
                    String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "avatarUrl");
                    mActivity.st.showUserPopUp(userId, fullName, username, avatarUrl, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        //init recyclerView watchers, I know it's so basic, but still :)
        watchersRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Tells the RecyclerView that adapter changes do not change its own size, so it skips
        // relayout of the parent.
        watchersRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        watchersLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        watchersRecyclerView.setLayoutManager(watchersLayoutManager);

        //initiate and set adapter, the adapter will take the watchers array and return usable items out of it
        watchersAdapter = new WatchersAdapter(mActivity);
        watchersRecyclerView.setAdapter(watchersAdapter);

        //this is a callback that will be called to open watchers user profiles
        //the callback will take a click on a watcher and call the callback with the object that has been clicked or null if it was the 3 vertical dots
        watchersCallback = new CallbackListener() {
            @Override
            public void onEvent(JSONObject callback) {
                hideKeyboard();
                //vertical dots show number of guests
                if (callback != null) {
                    String userId = mActivity.st.jsonStringObjectNullToEmpty(callback, "userId");
                    String fullName = mActivity.st.jsonStringObjectNullToEmpty(callback, "fullName");
                    String username = mActivity.st.jsonStringObjectNullToEmpty(callback, "username");
                    String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(callback, "avatarUrl");
                    mActivity.st.showUserPopUp(userId, fullName, username, avatarUrl, true);
                } else {
                    // Uses the guest count stored by the latest watcher poll, "0" before the first
                    // one returns.
                    mActivity.st.showGuestsPopUp(guestWatchersCount);
                }

            }
        };

        //set callback to adapter
        watchersAdapter.setCallback(watchersCallback);

        videoFrame = (AspectRatioFrameLayout) rootView.findViewById(R.id.video_frame);

        surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
        // Registering the fragment lets surfaceCreated and surfaceDestroyed attach and detach the
        // player's surface.
        surfaceView.getHolder().addCallback(WatchLiveFragment.this);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        progressView = (CircularProgressView) rootView.findViewById(R.id.progressView);

        return rootView;
    }

    public void onResume() {
        super.onResume();

        // Panning while watching keeps the keyboard from resizing the video layout; onPause
        // restores ADJUST_RESIZE and clears the keep-screen-on flag.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mActivity.st.hideActionBar();

        //restart runTimer
        runTimer = true;
        //say im here
        mActivity.st.setStreamWatcher("1", streamId, new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {

            }
        });

        startDuration();
        // Each poll schedules its successor from its own response, so one call per kind starts a
        // loop that runs while runTimer stays set.
        runAsyncRequests();

        //prepare the player
        preparePlayer();

    }

    /**
     * Spawns a thread that posts count heart views to the UI thread, 100 ms apart when withDelay
     * is set (likes from the poll) and back to back otherwise. Each heart starts 85 px left of the
     * container's right edge and 300 px above its bottom, fades in while drifting to a random x up
     * to 100 px left and rising to y -300 over 3 s, then removes itself.
     */
    public void showHearts(final int count, final boolean withDelay) {

        new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                // The start point is measured once, when the thread starts, so every heart of one
                // call starts at the same spot.
                final int heartX = mainContainer.getWidth() - 85;
                final int heartY = mainContainer.getHeight() - 300;
                for (int i = 0; i < count; i++) {
                    if (!Thread.interrupted()) {
                        if (withDelay) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                final ImageView imageView = new ImageView(mActivity);
                                imageView.setImageResource(R.drawable.likes);
                                imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                imageView.setX(heartX);
                                imageView.setY(heartY);
                                imageView.setAlpha(0f);
                                imageView.setColorFilter(mActivity.st.getHeartColor(withDelay));
                                mainContainer.addView(imageView);
                                int maxX = Math.round(imageView.getX());
                                int minX = Math.round(maxX - 100);
                                Random r = new Random();
                                // Picks x in [minX, maxX]. Example: heartX 995 gives minX 895 and
                                // nextInt(101) + 895, so x falls between 895 and 995.
                                int animateX = r.nextInt(maxX - minX + 1) + minX;
                                imageView.animate().setDuration(3000).alpha(1f).x(animateX).y(-300).setStartDelay(0)
                                        .withStartAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageView.setAlpha(0.5f);
                                                if (likesTextView != null) {
                                                    // The label holds only digits written by setText in
                                                    // this class, so it parses back to the current shown
                                                    // total.
                                                    int likesInt = Integer.parseInt(likesTextView.getText().toString());
                                                    likesInt++;
                                                    likesTextView.setText(Integer.toString(likesInt));
                                                }
                                            }
                                        })
                                        .withEndAction(new Runnable() {

                                            @Override
                                            public void run() {
                                                mainContainer.removeView(imageView);
                                            }
                                        }).start();
                            }
                        });
                    }
                }
            }
        }).start();

    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Any view's token in this window works here; the comment field exists from onCreateView
        // on.
        imm.hideSoftInputFromWindow(newCommentText.getWindowToken(), 0);
    }

    //builds the HLS renderer for the stream url
    public DemoPlayer.RendererBuilder getRendererBuilder() {
        // The user agent string goes to the HLS data source built for streamUrl.
        String userAgent = Util.getUserAgent(mActivity, "ExoPlayerDemo");
        return new HlsRendererBuilder(mActivity, userAgent, streamUrl);
    }

    /**
     * Builds a player only when none exists, attaching this fragment and an EventLogger as
     * listeners, then prepares it if flagged. Whether reused or new, the player is given the
     * current surface and set to play.
     */
    public void preparePlayer() {
        if (player == null) {
            player = new DemoPlayer(getRendererBuilder());
            player.addListener(this);
            player.seekTo(0);
            playerNeedsPrepare = true;
            eventLogger = new EventLogger();
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
            player.setBackgrounded(false);

        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        // At onResume the surface may not exist yet; surfaceCreated sets it again once it does.
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
    }

    public void releasePlayer() {
        if (player != null) {
            // Clearing streamPlaying first means a pending idle rebuild sees a stopped player.
            streamPlaying = false;
            player.release();
            player = null;
            eventLogger.endSession();
            eventLogger = null;
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {

        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                System.out.println("STATE_IDLE");
                // An idle player is rebuilt after 3 s unless it started playing meanwhile. The
                // rebuild is skipped once the stream ended or once onStop cleared runTimer, before
                // or during the wait; onResume prepares a new player.
                if (!streamEnded && runTimer) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!streamPlaying && runTimer) {
                                        releasePlayer();
                                        preparePlayer();
                                    }
                                }
                            });
                        }
                    }, 3000);
                }

                break;
            case ExoPlayer.STATE_PREPARING:
                System.out.println("STATE_PREPARING");
                break;
            case ExoPlayer.STATE_BUFFERING:
                System.out.println("STATE_BUFFERING");
                // After the stream ended, buffering is ignored so the spinner stays hidden behind
                // the end dialog.
                if (!streamEnded) {
                    streamPlaying = false;
                    progressView.setVisibility(View.VISIBLE);
                }

                break;
            case ExoPlayer.STATE_READY:
                System.out.println("STATE_READY");
                // The first ready state hides the spinner shown during buffering and marks the
                // stream as playing.
                streamPlaying = true;
                progressView.setVisibility(View.GONE);
                break;
            case ExoPlayer.STATE_ENDED:
                System.out.println("STATE_ENDED");
                streamPlaying = false;
                break;
            default:
                System.out.println("UNKNOWN");
                break;
        }

    }

    @Override
    public void onError(Exception e) {
        if (e instanceof UnsupportedDrmException) {
            // Special case DRM failures.
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            // Picks the DRM message: below API 18 "not supported"; otherwise an unsupported scheme
            // gets its own message and any other reason the unknown one.
            int stringId = Util.SDK_INT < 18 ? R.string.drm_error_not_supported
                    : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                    ? R.string.drm_error_unsupported_scheme
                    : R.string.drm_error_unknown;
            mActivity.st.toastWithMessage(mActivity.getString(stringId), Toast.LENGTH_SHORT);
        }
        // Every error, DRM or not, flags the current player to be prepared again on the next
        // preparePlayer call.
        playerNeedsPrepare = true;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthAspectRatio) {

        // "keep" letterboxes: ratio is width times pixel ratio over height, or 1 when height is 0.
        // Example: 1280x720 with pixel ratio 1 gives about 1.78.
        if (aspectRatio.equals("keep")){
            float aspectRatio = height == 0 ? 1 : (width * pixelWidthAspectRatio) / height;
            videoFrame.setAspectRatio(aspectRatio);
        }else{
            // Any other setting passes the same ratio to fixAspectRatio, which crops the video to
            // fill the screen.
            float ratio = (width * pixelWidthAspectRatio) / height;
            fixAspectRatio(ratio);
        }

    }

    /**
     * Sizes the root view to the screen height at the video ratio, widening it to the screen width
     * when narrower, then shifts it left by half the overflow to centre it. mainContainer is
     * shifted back by the same amount and sized to the screen, so the overlays stay on screen.
     * Example: 1080x1920 screen, ratio 16/9: width 3413, height 1920, shift 1166.
     */
    public void fixAspectRatio(float ratio) {

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        int tmpHeight = mActivity.st.screenHeight;
        int tmpWidth = (int) (mActivity.st.screenHeight * ratio);
        // A narrow video widens to the screen width and adds the missing width to the height.
        // Example: ratio 0.5 gives 960 < 1080, so height 1920 + 120 = 2040 and width 1080, with no
        // shift.
        if (tmpWidth < mActivity.st.screenWidth) {
            tmpHeight = tmpHeight + (mActivity.st.screenWidth - tmpWidth);
            tmpWidth = mActivity.st.screenWidth;
        }
        params.height = tmpHeight;
        params.width = tmpWidth;
        rootView.setLayoutParams(params);
        int deslocationX = (int) (params.width / 2.0 - mActivity.st.screenWidth / 2.0);
        rootView.animate().translationX(-deslocationX);

        //now the main container needs to get the right size height and width.

        Rect rectangle = new Rect();
        Window window = mActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The top of the visible frame is the status bar height, which is taken off the container
        // height.
        int statusBarHeight = rectangle.top;
        RelativeLayout.LayoutParams mainContainerparams = (RelativeLayout.LayoutParams) mainContainer.getLayoutParams();
        mainContainerparams.height = mActivity.st.screenHeight - statusBarHeight;
        mainContainerparams.width = mActivity.st.screenWidth;
        mainContainer.setLayoutParams(mainContainerparams);
        mainContainer.animate().translationX(deslocationX);
        mainContainer.animate().translationY(0);

    }

    private void startDuration() {
        // A delay of 0 shows the first tick on the next message loop pass instead of after 500 ms.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    private void stopDuration() {
        // Removing the pending self-post ends the loop, since each tick only reposts itself.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            // Reattaches the new surface when the player was built before the surface existed or
            // after it was destroyed.
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Runs while the surface still exists, detaching the player before the holder finishes
            // destroying it.
            player.blockingClearSurface();
        }
    }

    public void runAsyncRequests() {
        asyncGetStreamActivities();
        asyncGetStreamWatchers();
    }

    //polls the stream activities every 3 seconds while runTimer is set
    public void asyncGetStreamActivities() {

        // Skips the call while a request is outstanding; the flag is cleared only at the end of
        // the callback.
        if (!asyncStreamActivitiesInProcess) {
            asyncStreamActivitiesInProcess = true;
            mActivity.st.getStreamActivities(streamId, new APICallbackListener() {
                @Override
                public void onEvent(APICallback callback) {
                    // A response after the fragment has left its activity skips all view updates,
                    // but the block below still reschedules while runTimer is set.
                    if (isAdded()) {
                        try {
                            JSONObject object = callback.getObject();
                            activitiesArray = object.getJSONArray("activities");
                            activitiesAdapter.setData(activitiesArray);
                            activitiesAdapter.notifyDataSetChanged();
                            // Scrolls only when the comment count grew: 4 to 6 scrolls, an
                            // unchanged count does not.
                            scrollActivity = Integer.parseInt(mActivity.st.jsonStringObjectNullToEmpty(object, "commentsCount")) > Integer.parseInt(commentsCount);
                            commentsCount = mActivity.st.jsonStringObjectNullToEmpty(object, "commentsCount");
                            streamState = mActivity.st.jsonStringObjectNullToEmpty(object, "streamState");
                            if (Integer.parseInt(mActivity.st.jsonStringObjectNullToEmpty(object, "likesCount")) > likesCount) {
                                // At join, likesCount is 0, so the total is shown without hearts.
                                // Example: joining at 120 shows "120"; a later 125 plays 5 hearts
                                // 100 ms apart, each adding 1 to the label.
                                if (likesCount == 0) {
                                    likesTextView.setText(Integer.toString(Integer.parseInt(mActivity.st.jsonStringObjectNullToEmpty(object, "likesCount"))));
                                } else {
                                    showHearts(Integer.parseInt(mActivity.st.jsonStringObjectNullToEmpty(object, "likesCount")) - likesCount, true);
                                }
                                likesCount = Integer.parseInt(mActivity.st.jsonStringObjectNullToEmpty(object, "likesCount"));
                            }
                            // streamEnded makes the dialog appear once even though polling
                            // continues.
                            if (streamState.equals("ended") && !streamEnded) {
                                streamEnded = true;
                                progressView.setVisibility(View.GONE);
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
                                alertBuilder.setMessage("Stream Ended")
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Closing the dialog pops this fragment, which runs
                                                // onStop and stops the polls.
                                                mActivity.popFragment("TOP");
                                            }
                                        });

                                AlertDialog alertDialog = alertBuilder.create();
                                alertDialog.show();
                            }
                            if (scrollActivity) {
                                scrollMyListViewToBottom();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The previous one-shot timer has already fired; cancel and purge free its
                    // thread before a new timer replaces it.
                    if (asyncStreamActivitiesTimer != null) {
                        asyncStreamActivitiesTimer.cancel();
                        asyncStreamActivitiesTimer.purge();
                        asyncStreamActivitiesTimer = null;
                    }
                    // The next poll runs 3 s after this response, so the real period is 3 s plus
                    // the request time.
                    if (runTimer) {
                        asyncStreamActivitiesTimer = new Timer();
                        asyncStreamActivitiesTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                asyncGetStreamActivities();
                            }
                        }, 3000);
                    }
                    // Cleared last so no new activity request can start while this response is
                    // being applied.
                    asyncStreamActivitiesInProcess = false;
                }
            });
        }
    }

    //polls the stream watchers every 3 seconds while runTimer is set
    public void asyncGetStreamWatchers() {

        if (!asyncStreamWatchersInProcess) {
            asyncStreamWatchersInProcess = true;
            mActivity.st.getStreamWatchers(streamId, new APICallbackListener() {
                @Override
                public void onEvent(APICallback callback) {
                    try {
                        JSONObject object = callback.getObject();
                        watchersArray = object.getJSONArray("watchers");
                        // The whole watcher list is replaced each time, as with the activities.
                        watchersAdapter.setData(watchersArray);
                        totalWatchersCount = mActivity.st.jsonStringObjectNullToEmpty(object, "totalWatchersCount");
                        watchersCount = mActivity.st.jsonStringObjectNullToEmpty(object, "watchersCount");
                        guestWatchersCount = mActivity.st.jsonStringObjectNullToEmpty(object, "guestWatchersCount");
                        // The guest count reaches the adapter for its guest item and also serves
                        // the guest popup.
                        watchersAdapter.setGuestWatchers(guestWatchersCount);
                        watchersAdapter.notifyDataSetChanged();
                        // The label shows watchersCount, not totalWatchersCount.
                        watchersTextView.setText(watchersCount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (asyncStreamWatchersTimer != null) {
                        asyncStreamWatchersTimer.cancel();
                        asyncStreamWatchersTimer.purge();
                        asyncStreamWatchersTimer = null;
                    }
                    if (runTimer) {
                        asyncStreamWatchersTimer = new Timer();
                        asyncStreamWatchersTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                asyncGetStreamWatchers();
                            }
                        }, 3000);
                    }
                    // Cleared last, mirroring the activity poll, so requests never overlap.
                    asyncStreamWatchersInProcess = false;
                }
            });
        }
    }

    public void shareStream() {
        // Sharing is allowed only for the exact string "0"; every other value shows the refusal
        // alert.
        if (isPrivate.equals("0")) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "I'm watching " + fullName + " using #katamba");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.streamshare.example/live/" + streamId);
            startActivity(Intent.createChooser(shareIntent, mActivity.getResources().getText(R.string.ShareStreamLink)));
        } else {
            mActivity.st.alertViewWithMessage("Big no no for sharing a private stream :)");
        }
    }

    /**
     * Asks for confirmation; Yes pops this fragment and Nah only closes the dialog.
     */
    public void endStream() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
        alertBuilder.setMessage("You had enough?")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mActivity.popFragment("TOP");
                    }
                });

        alertBuilder.setNegativeButton(getString(R.string.Nah), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    public void scrollMyListViewToBottom() {
        activitiesListView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the selection runs after the list has taken in the new data;
                // getCount() - 1 is the newest row.
                activitiesListView.setSelection(activitiesAdapter.getCount() - 1);
            }
        });
    }

    public void onPause() {
        super.onPause();
        // Undoes the pan mode and keep-screen-on flag set in onResume.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onStop() {
        super.onStop();
        //remove user watching this stream
        runTimer = false;
        mActivity.st.setStreamWatcher("0", streamId, new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {
            }
        });

        //just to be safe
        releasePlayer();
        // Stops the clock; onResume restarts it through startDuration.
        stopDuration();
        mActivity.st.showActionBar();
    }

    @Override
    public boolean onBackPressed() {
        // Back opens the same confirmation as the stop button and returns true.
        endStream();
        return true;
    }

}

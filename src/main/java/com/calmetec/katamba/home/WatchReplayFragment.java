/*
 * Reads one stream's details from the JSON string under the argument key "object", fills the
 * header views with them and plays streamUrl through a DemoPlayer built on an HlsRendererBuilder,
 * drawn on the surface view inside an aspect-ratio frame. The player lives from onResume to
 * onStop: preparePlayer builds it when none exists and prepares it when flagged, and releasePlayer
 * drops it so the next resume builds a new one. The surface callbacks and the player's listener
 * callbacks only act on the shared player field and the spinner, so they may fire in any order
 * around those two lifecycle steps.
 */
package com.calmetec.katamba.home;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.demo.player.HlsRendererBuilder;
import com.google.android.exoplayer.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replay page
 */
public class WatchReplayFragment extends BaseFragment implements SurfaceHolder.Callback, DemoPlayer.Listener {

    /**
     * This fragment plays a recorded stream with the broadcaster, the title and the final likes
     * and watchers counts on top. Unlike the live page it makes no server calls of its own.
     */
    MainActivity mActivity;
    View rootView;
    CircularProgressView progressView;
    AspectRatioFrameLayout videoFrame;
    SurfaceView surfaceView;
    /**
     * Null before the first resume and again after each stop; every method that uses it checks for
     * null first.
     */
    DemoPlayer player;
    /**
     * Set when a new player is built and after an error, cleared once prepare is called, so a
     * resume that reuses the same healthy player does not prepare it twice.
     */
    boolean playerNeedsPrepare;
    //item's data from arguments
    String streamUserId = "", username = "", fullName = "", avatarUrl = "";
    String title = "", likesCount = "0", watchersCount = "0";
    String streamUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        mActivity = (MainActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.watch_replay_fragment_layout, container, false);

        // The same stream object the live page reads. Fields missing from it stay at their
        // defaults above.
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // A string that does not parse throws here, before any field is assigned, so the
                // page then shows every field at its initial value.
                JSONObject object = new JSONObject(bundle.getString("object"));
                streamUserId = mActivity.st.jsonStringObjectNullToEmpty(object, "userId");
                username = mActivity.st.jsonStringObjectNullToEmpty(object, "username");
                fullName = mActivity.st.jsonStringObjectNullToEmpty(object, "fullName");
                avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "avatarUrl");
                title = mActivity.st.jsonStringObjectNullToEmpty(object, "title");
                likesCount = mActivity.st.jsonStringObjectNullToEmpty(object, "likesCount");
                watchersCount = mActivity.st.jsonStringObjectNullToEmpty(object, "watchersCount");
                streamUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "streamUrl");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        View userInfoContainer = rootView.findViewById(R.id.userInfoContainer);
        userInfoContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener reads the fields when clicked, so it sees the values read from the
                // arguments above.
                mActivity.st.showUserPopUp(streamUserId, fullName, username, avatarUrl, true);
            }
        });

        SimpleDraweeView profileImageView = (SimpleDraweeView) userInfoContainer.findViewById(R.id.profileImageView);
        profileImageView.setImageURI(Uri.parse(avatarUrl));

        ((TextView) userInfoContainer.findViewById(R.id.fullNameTextView)).setText(fullName);
        ((TextView) rootView.findViewById(R.id.titleTextView)).setText(title);
        ((TextView) rootView.findViewById(R.id.likesTextView)).setText(likesCount);
        ((TextView) rootView.findViewById(R.id.watchersTextView)).setText(watchersCount);

        ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves the same way as onBackPressed does.
                mActivity.popFragment("TOP");
            }
        });

        videoFrame = (AspectRatioFrameLayout) rootView.findViewById(R.id.video_frame);

        surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
        // Lets surfaceCreated and surfaceDestroyed hand the surface to the player or take it back.
        surfaceView.getHolder().addCallback(WatchReplayFragment.this);

        progressView = (CircularProgressView) rootView.findViewById(R.id.progressView);

        return rootView;
    }

    public void onResume() {
        super.onResume();
        // Hidden for as long as the replay shows; onStop shows it again.
        mActivity.st.hideActionBar();
        // Runs on every resume; when no stop came in between, the existing player is kept and only
        // its surface and play flag are set again.
        preparePlayer();
    }

    public void onStop() {
        super.onStop();
        // Nothing happens on pause, so playback runs until stop; releasing here and nulling the
        // field makes the next resume build a fresh player.
        releasePlayer();
        mActivity.st.showActionBar();
    }

    public void preparePlayer() {
        // Built as the live page builds it, but without the event logger. A resume after stop
        // starts again from the beginning.
        if (player == null) {
            // The user agent combines the given app name with the app and platform versions and
            // goes with the player's HTTP requests.
            String userAgent = Util.getUserAgent(mActivity, "ExoPlayerDemo");
            player = new DemoPlayer(new HlsRendererBuilder(mActivity, userAgent, streamUrl));
            player.addListener(this);
            // Set before prepare, so playback of the new player starts at the beginning.
            player.seekTo(0);
            playerNeedsPrepare = true;
            player.setBackgrounded(false);
        }
        if (playerNeedsPrepare) {
            progressView.setVisibility(View.VISIBLE);
            // Preparing is asynchronous; onStateChanged hides the spinner once the player reports
            // ready or ended.
            player.prepare();
            playerNeedsPrepare = false;
        }
        // Handed over on each call as well as in surfaceCreated, because the surface may be
        // created before a player exists, when surfaceCreated finds the field null.
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
    }

    public void releasePlayer() {
        if (player != null) {
            // Frees the player's resources; the null tells preparePlayer and the surface callbacks
            // that no player is left.
            player.release();
            player = null;
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // The spinner shows while the player prepares or buffers and hides once it can play.
        switch (playbackState) {
            case ExoPlayer.STATE_PREPARING:
            case ExoPlayer.STATE_BUFFERING:
                progressView.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_READY:
            case ExoPlayer.STATE_ENDED:
                progressView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // The next resume prepares again. The spinner would otherwise spin forever.
        e.printStackTrace();
        progressView.setVisibility(View.GONE);
        // Only the flag is set: the player object stays, and preparePlayer calls prepare on it
        // again.
        playerNeedsPrepare = true;
    }

    /**
     * For a 1280x720 video with square pixels the frame ratio becomes 1280 * 1.0 / 720, about
     * 1.78; the unapplied rotation is not used.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthAspectRatio) {
        // A replay is always letterboxed to its own ratio, and a zero height falls back to 1.
        videoFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthAspectRatio) / height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            // A surface recreated while the player exists, for example when the view comes back,
            // is attached right away.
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
            // Waits until the player has stopped drawing to the surface, so it is not used after
            // it is destroyed.
            player.blockingClearSurface();
        }
    }

    @Override
    public boolean onBackPressed() {
        mActivity.popFragment("TOP");
        // Consumed, so back leaves the same way as the close button.
        return true;
    }

}

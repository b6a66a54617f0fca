/*
 * Writes the player callbacks it receives to the Android log; state, error and load entries carry
 * the seconds since startSession to two decimals, and errors are logged at error level with their
 * exception.
 */
package com.google.android.exoplayer.demo;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.demo.player.DemoPlayer;

/**
 * Stand-in for the ExoPlayer demo app's EventLogger: part of a video renderer, and the demo classes
 * were never a package any registry serves. It writes the player's events to the log, timed from
 * startSession.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    private long sessionStartMs;

    public void startSession() {
        sessionStartMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + sessionTime() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + sessionTime() + ", " + playWhenReady + ", " + stateName(playbackState) + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + sessionTime() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees
                + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onLoadCompleted(String url, long bytesLoaded, long elapsedMs) {
        Log.d(TAG, "loadCompleted [" + sessionTime() + ", " + url + ", " + bytesLoaded + " bytes, "
                + elapsedMs + " ms]");
    }

    @Override
    public void onLoadError(Exception e) {
        Log.e(TAG, "loadError [" + sessionTime() + "]", e);
    }

    private String sessionTime() {
        long ms = SystemClock.elapsedRealtime() - sessionStartMs;
        return String.format(java.util.Locale.US, "%.2f", ms / 1000f);
    }

    private static String stateName(int state) {
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_PREPARING:
                return "P";
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_READY:
                return "R";
            case ExoPlayer.STATE_ENDED:
                return "E";
            default:
                return "?";
        }
    }
}

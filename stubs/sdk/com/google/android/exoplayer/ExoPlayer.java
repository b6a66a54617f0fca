package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's player states: a video renderer, not served by any registry here.
 * Only the playback-state constants that listeners switch on.
 */
public final class ExoPlayer {

    /** Not prepared, or stopped after an error. */
    public static final int STATE_IDLE = 1;
    /** Preparing: the stream is being looked up. */
    public static final int STATE_PREPARING = 2;
    /** Prepared, waiting for data. */
    public static final int STATE_BUFFERING = 3;
    /** Ready to play (plays when playWhenReady is set). */
    public static final int STATE_READY = 4;
    /** Played to the end. */
    public static final int STATE_ENDED = 5;

    private ExoPlayer() {
    }
}

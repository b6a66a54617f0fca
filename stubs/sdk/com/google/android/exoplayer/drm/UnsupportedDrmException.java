package com.google.android.exoplayer.drm;

/**
 * Stand-in for ExoPlayer's DRM error: part of a video renderer, not served by any registry here.
 * The stand-in player plays no protected content, so nothing raises it; it carries a reason code.
 */
public final class UnsupportedDrmException extends Exception {

    /** The content's DRM scheme is not supported on this device. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    /** The DRM system failed to start. */
    public static final int REASON_INSTANTIATION_ERROR = 2;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        super("Unsupported DRM, reason " + reason);
        this.reason = reason;
    }
}

package com.google.android.exoplayer.demo.player;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ExoPlayer demo app's DemoPlayer: a video renderer, and the demo classes were
 * never a package any registry serves. It decodes nothing. prepare() reports STATE_PREPARING and
 * asks the RendererBuilder to look the stream up; the builder answers on the main thread with
 * onRenderers (the player reports the video size when known, then STATE_READY) or with
 * onRenderersError (the player calls onError, then reports STATE_IDLE). release() cancels the
 * lookup and ends all callbacks. Every state report carries the current playWhenReady.
 * Calls are made on the main thread.
 */
public class DemoPlayer {

    /**
     * Looks up what the player needs for a stream and answers the player on the main thread.
     */
    public interface RendererBuilder {

        void buildRenderers(DemoPlayer player);

        void cancel();
    }

    public interface Listener {

        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    /**
     * Reports what the player loaded.
     */
    public interface InfoListener {

        void onLoadCompleted(String url, long bytesLoaded, long elapsedMs);
    }

    /**
     * Reports load failures as they happen, before listeners get onError.
     */
    public interface InternalErrorListener {

        void onLoadError(Exception e);
    }

    private final RendererBuilder rendererBuilder;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;

    private int playbackState = ExoPlayer.STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    /**
     * Nothing is decoded, so there is no background mode to switch.
     */
    public void setBackgrounded(boolean backgrounded) {
    }

    /**
     * Nothing is decoded, so there is no position to move.
     */
    public void seekTo(long positionMs) {
    }

    /**
     * Nothing is drawn, so the surface is not kept.
     */
    public void setSurface(Surface surface) {
    }

    public void blockingClearSurface() {
    }

    public void prepare() {
        if (released) {
            throw new IllegalStateException("The player was released.");
        }
        rendererBuilder.cancel();
        setPlaybackState(ExoPlayer.STATE_PREPARING);
        rendererBuilder.buildRenderers(this);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            reportState();
        }
    }

    /** Test hook: one of the ExoPlayer.STATE_* values. */
    public int getPlaybackState() {
        return playbackState;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        rendererBuilder.cancel();
        listeners.clear();
        infoListener = null;
        internalErrorListener = null;
        playbackState = ExoPlayer.STATE_IDLE;
    }

    /**
     * The builder found the stream; width and height are 0 when the stream does not say.
     */
    void onRenderers(String url, long bytesLoaded, long elapsedMs, int videoWidth, int videoHeight) {
        if (released) {
            return;
        }
        if (infoListener != null) {
            infoListener.onLoadCompleted(url, bytesLoaded, elapsedMs);
        }
        if (videoWidth > 0 && videoHeight > 0) {
            for (Listener listener : listeners) {
                listener.onVideoSizeChanged(videoWidth, videoHeight, 0, 1f);
            }
        }
        setPlaybackState(ExoPlayer.STATE_READY);
    }

    /**
     * The builder could not load the stream.
     */
    void onRenderersError(Exception e) {
        if (released) {
            return;
        }
        if (internalErrorListener != null) {
            internalErrorListener.onLoadError(e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        setPlaybackState(ExoPlayer.STATE_IDLE);
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        reportState();
    }

    private void reportState() {
        if (released) {
            return;
        }
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }
}

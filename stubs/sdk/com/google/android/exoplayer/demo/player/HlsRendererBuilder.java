package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ExoPlayer demo app's HLS renderer builder: part of a video renderer, and the
 * demo classes were never a package any registry serves. It fetches the HLS playlist at the URL
 * (with the given User-Agent) on a background thread and answers the player on the main thread:
 * found, with the first RESOLUTION=WxH the playlist gives (0x0 when none), when the body starts
 * with #EXTM3U; an error when the fetch fails or the body is not a playlist. cancel() drops a
 * fetch in flight so its answer never arrives.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PLAYLIST_BYTES = 1024 * 1024;
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private final String userAgent;
    private final String url;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Fetch currentFetch;

    /**
     * The context is not needed by the stand-in; the signature is the caller's.
     */
    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        cancel();
        currentFetch = new Fetch(player);
        Thread thread = new Thread(currentFetch, "HlsRendererBuilder");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void cancel() {
        if (currentFetch != null) {
            currentFetch.cancel();
            currentFetch = null;
        }
    }

    private final class Fetch implements Runnable {

        private final DemoPlayer player;
        private volatile boolean canceled;

        Fetch(DemoPlayer player) {
            this.player = player;
        }

        void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            final long start = SystemClock.elapsedRealtime();
            try {
                final byte[] body = load();
                String text = new String(body, "UTF-8");
                if (text.startsWith("\uFEFF")) {
                    text = text.substring(1);
                }
                if (!text.trim().startsWith("#EXTM3U")) {
                    throw new IOException("Not an HLS playlist: " + url);
                }
                int width = 0;
                int height = 0;
                Matcher m = RESOLUTION.matcher(text);
                if (m.find()) {
                    width = Integer.parseInt(m.group(1));
                    height = Integer.parseInt(m.group(2));
                }
                final int videoWidth = width;
                final int videoHeight = height;
                final long elapsedMs = SystemClock.elapsedRealtime() - start;
                post(new Runnable() {
                    @Override
                    public void run() {
                        player.onRenderers(url, body.length, elapsedMs, videoWidth, videoHeight);
                    }
                });
            } catch (final Exception e) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        player.onRenderersError(e);
                    }
                });
            }
        }

        private byte[] load() throws IOException {
            if (url == null || url.length() == 0) {
                throw new IOException("No stream URL.");
            }
            URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            if (userAgent != null) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            try {
                if (c instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) c).getResponseCode();
                    if (code < 200 || code > 299) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                }
                InputStream in = c.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        if (out.size() > MAX_PLAYLIST_BYTES) {
                            throw new IOException("Playlist too large: " + url);
                        }
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } finally {
                if (c instanceof HttpURLConnection) {
                    ((HttpURLConnection) c).disconnect();
                }
            }
        }

        /**
         * Runs the answer on the main thread unless cancel() ran first (cancel runs there too).
         */
        private void post(final Runnable answer) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        answer.run();
                    }
                }
            });
        }
    }
}

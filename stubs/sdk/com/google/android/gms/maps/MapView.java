package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' MapView: the map client draws only through the Google Play services
 * app, which these machines lack. It draws a plain background and owns one GoogleMap that keeps
 * the markers added to it. getMap() is a test hook: the same map getMapAsync hands out.
 */
public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = Color.rgb(229, 227, 223);

    private final GoogleMap map = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /**
     * Posts the callback to the main thread, where it receives this view's map.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Test hook: the map this view hands to getMapAsync callbacks. */
    public GoogleMap getMap() {
        return map;
    }
}

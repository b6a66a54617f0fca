package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' map object: the map client draws only through the Google Play services
 * app, which these machines lack. It draws nothing but keeps the markers added to it (until
 * Marker.remove) and the marker-click listener. getMarkers() and clickMarker(marker) are test
 * hooks: the markers now on the map, and a click on one as a tap on the map would give.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Test hook: a copy of the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /**
     * Test hook: clicks a marker that is on this map, handing it to the marker-click listener.
     * Returns true when a listener received the click, false when the marker is not on the map or
     * no listener is set.
     */
    public boolean clickMarker(Marker marker) {
        if (marker == null || !markers.contains(marker) || onMarkerClickListener == null) {
            return false;
        }
        onMarkerClickListener.onMarkerClick(marker);
        return true;
    }
}

package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker description: the map client draws only through the Google Play
 * services app, which these machines lack. Chained setters; only the position is kept, since
 * nothing is drawn.
 */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}

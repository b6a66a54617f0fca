package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker image handle: the map client draws only through the Google Play
 * services app, which these machines lack. Nothing is drawn, so it
 * keeps nothing of the drawable it was made from.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}

package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker image factory: the map client draws only through the Google
 * Play services app, which these machines lack.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}

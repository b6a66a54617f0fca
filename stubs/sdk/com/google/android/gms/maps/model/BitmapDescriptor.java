package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' marker image handle: the map client draws only through the Google Play
 * services app, which these machines lack. It remembers the drawable resource it was made from;
 * getResourceId() is a test hook (e.g. to tell a live pin from a replay pin).
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Test hook: the drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}

package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for Google Maps' marker: the map client draws only through the Google Play services
 * app, which these machines lack. Made by GoogleMap.addMarker; remove() takes it off that map.
 * Equality is identity, so markers serve as map keys.
 */
public final class Marker {

    private final LatLng position;
    private Collection<Marker> owner;

    /**
     * Used by GoogleMap.addMarker; owner is the map's own marker collection.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.position = options.getPosition();
        this.owner = owner;
    }

    public void remove() {
        if (owner != null) {
            owner.remove(this);
            owner = null;
        }
    }

    public LatLng getPosition() {
        return position;
    }
}

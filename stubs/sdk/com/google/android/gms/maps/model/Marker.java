package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for Google Maps' marker: the map client draws only through the Google Play services
 * app, which these machines lack. Made by GoogleMap.addMarker; remove() takes it off that map.
 * Equality is identity, so markers serve as map keys. The getters let a test read a marker.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private Collection<Marker> owner;

    /**
     * Used by GoogleMap.addMarker; owner is the map's own marker collection.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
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

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Test hook: the image the marker was added with. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}

package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' ready callback: the map client draws only through the Google Play
 * services app, which these machines lack. MapView.getMapAsync calls it on the main thread.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

/*
 * Stand-in of Google Maps (com.google.android.gms.maps) for this build: the served SDK is built on
 * AndroidX and renders through Google Play services, which these machines lack. It renders nothing;
 * told when the map of a SupportMapFragment is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

// Stand-in for the Google Maps ready callback (the real renderer is served by the Google Play
// services app, which no machine here has): SupportMapFragment calls it with its GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for the Google Maps client (it draws only through the Google Play services app): the map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

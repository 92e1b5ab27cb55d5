// Stand-in for the Google Maps client (it draws only through the Google Play services app): the settings of a new marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private boolean flat;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}

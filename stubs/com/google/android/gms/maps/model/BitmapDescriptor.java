// Stand-in for the Google Maps client (it draws only through the Google Play services app): a marker image, here the hue of a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}

// Stand-in for the Google Maps client (it draws only through the Google Play services app): a camera change, a new target or a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** Null where the update keeps the current target. */
    final LatLng target;
    /** Null where the update keeps the current zoom. */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

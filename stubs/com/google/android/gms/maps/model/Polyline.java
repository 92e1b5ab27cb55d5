// Stand-in for the Google Maps client (it draws only through the Google Play services app): a polyline that keeps its points, colour and visibility.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private boolean visible = true;

    /** Copies the points, so later changes to the options leave this line as it was. */
    public Polyline(List<LatLng> points, int color) {
        this.points = new ArrayList<>(points);
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public int getColor() {
        return color;
    }
}

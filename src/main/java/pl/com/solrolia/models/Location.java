/*
 * Maps one recorded position to and from XML with the Simple framework; the element names follow
 * the recorded file, with time holding the recorder's second counter and x_loc and y_loc holding
 * latitude and longitude.
 */
package pl.com.solrolia.models;

import com.google.android.gms.maps.model.LatLng;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "position")
public class Location {
    @Element(name = "time")
    private int locationId;
    @Element(name = "x_loc")
    private double latitude;
    @Element(name = "y_loc")
    private double longitude;
    @Element(name = "date")
    private String date;
    @Element(name = "speed")
    private String speed;

    public Location() {
        // For simple framework library
    }

    /**
     * Parses textual values, so a non-numeric id or coordinate throws NumberFormatException.
     */
    public Location(String locationId, String latitude, String longitude, String date, String speed) {
        this.locationId = Integer.valueOf(locationId);
        this.latitude = Double.valueOf(latitude);
        this.longitude = Double.valueOf(longitude);
        this.date = date;
        this.speed = speed;
    }

    public Location(int locationId, double latitude, double longitude, String date, String speed) {
        this.locationId = locationId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        this.speed = speed;
    }

    public int getLocationId() {
        return locationId;
    }

    /**
     * A new LatLng is built on every call for map use.
     */
    public LatLng getPoint() {
        return new LatLng(latitude, longitude);
    }

    public String getDate() {
        return date;
    }

    public String getSpeed() {
        return speed;
    }
}

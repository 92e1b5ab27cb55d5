/*
 * Forwards each location provider event to the supplied callback and, for pro users, adds the
 * distance since the previous fix to the stored kilometre total before saving the new fix as the
 * app's last known location.
 */
package pl.com.solrolia.helpers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.interfaces.LocationInterface;

/**
 * Listener lokalizacji
 */
public class RoadLocationListener implements LocationListener{

    private LocationInterface callback = null;

    public RoadLocationListener(LocationInterface callback){
        this.callback = callback;
    }

    @Override
    public void onLocationChanged(Location location) {
        callback.onLocationChanged(location);

        if(location != null && MyApplication.getLastKnownLocation() != null && StaticFunctions.isPro()){
            // Obliczanie ile w czasodzienie przejechano kilometrów
            PreferencesLoader pref = MyApplication.getPreferencesLoader();
            // distanceTo gives metres, so dividing by 1000 stores kilometres: a 250 m step adds
            // 0.25. The last known location is replaced only below, so this distance is measured
            // from the previous fix.
            float distance = location.distanceTo(MyApplication.getLastKnownLocation())/1000;
            pref.addProDistance(distance);
        }

        // Ustawienie lokalizacji
        MyApplication.setLastKnownLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        callback.onStatusChanged();
    }

    @Override
    public void onProviderEnabled(String provider) {
        callback.onProviderEnabled();
    }

    @Override
    public void onProviderDisabled(String provider) {
        callback.onProviderDisabled();
    }
}

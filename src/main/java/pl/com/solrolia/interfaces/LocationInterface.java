/*
 * Callbacks for position updates and location provider state changes.
 */
package pl.com.solrolia.interfaces;

import android.location.Location;

public interface LocationInterface {
	public void onLocationChanged(Location location);
	public void onProviderDisabled();
	public void onProviderEnabled();
	public void onStatusChanged();
}

/*
 * Turns a latitude and longitude into a one-line street address on a background thread, then
 * writes it into a TextView on the UI thread. doInBackground expects params[0] to be the latitude
 * and params[1] the longitude.
 */
package pl.com.solrolia.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import pl.com.solrolia.StaticFunctions;

public class LocationAsyncTask extends AsyncTask<Double, Void, String> {

    private TextView location = null;
    private Context context = null;

    public LocationAsyncTask(Context context, TextView location) {
        this.context = context;
        this.location = location;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if (s != null) {
            location.setText(s);
        }
    }

    @Override
    protected String doInBackground(Double... params) {
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;

        // This is the fallback when geocoding fails or finds nothing; for example, 52.2 and 21.0
        // give "52.2, 21.0".
        String returnedString = params[0] + ", " + params[1];

        try {
            // Up to 10 results are requested, but only the first is used.
            addresses = gcd.getFromLocation(params[0], params[1], 10);

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                // sometimes, on some devices, some of address elements is NULL so use checkString function

                returnedString = StaticFunctions.checkString(address.getThoroughfare()) + " "
                        + StaticFunctions.checkString(address.getSubThoroughfare())
                        + ", " + StaticFunctions.checkString(address.getPostalCode())
                        + " " + StaticFunctions.checkString(addresses.get(0).getLocality());
            }

        } catch (IOException e) {
            // After an IOException, such as when no geocoding backend is reachable, the raw
            // coordinate string is returned.
            e.printStackTrace();
        }

        return returnedString;
    }
}

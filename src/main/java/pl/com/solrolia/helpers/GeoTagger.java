/*
 * Converts latitude and longitude to EXIF rational strings and writes them, with their hemisphere
 * refs, into the image file in place; any failure is only logged.
 */
package pl.com.solrolia.helpers;

import android.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;

/**
 * Writes a position into a photo's EXIF GPS tags.
 */
public class GeoTagger {

    public static void set(String path, LatLng position) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(position.latitude));
            // The sign goes into the ref tag because toRational drops it; zero counts as north or
            // east.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, position.latitude < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(position.longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, position.longitude < 0 ? "W" : "E");
            exif.saveAttributes();
        } catch (Exception e) {
            Logger.error("Cannot geotag " + path, e);
        }
    }

    /**
     * Degrees as EXIF wants them: "degrees/1,minutes/1,seconds*1000/1000".
     */
    private static String toRational(double value) {
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        // Seconds are truncated to thousandths, not rounded. For 10.515625: degrees 10, 0.515625 ×
        // 60 = 30.9375 gives minutes 30, 0.9375 × 60000 = 56250, so the result is
        // "10/1,30/1,56250/1000"; -10.515625 gives the same string.
        int seconds = (int) ((value - minutes) * 60000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}

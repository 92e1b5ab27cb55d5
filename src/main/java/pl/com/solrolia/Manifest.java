/*
 * Holds permission name strings as constants, so code can refer to each permission by a field
 * rather than repeating its literal text.
 */
package pl.com.solrolia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pl.com.solrolia.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
        public static final String MAPS_RECEIVE = "com.ecs.google.maps.v2.actionbarsherlock.permission.MAPS_RECEIVE";
    }
}

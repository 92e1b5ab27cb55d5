/*
 * Reads an XML file of recorded locations with the Simple XML Persister and returns its entries as
 * a list. Parse errors propagate to the caller, and a root element without locations yields an
 * empty list.
 */
package pl.com.solrolia.helpers;

import java.io.File;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import pl.com.solrolia.models.Location;
import pl.com.solrolia.models.Locations;

public class DataParser {
    public static ArrayList<Location> parse(File file) throws Exception {
        ArrayList<Location> coordinatesList = new ArrayList<>();

        Serializer serializer = new Persister();

        Locations locationsRoot = serializer.read(Locations.class, file);
        if (locationsRoot.getLocations() != null) {
            coordinatesList.clear();
            coordinatesList.addAll(locationsRoot.getLocations());
        }

        return coordinatesList;
    }
}

/*
 * Root wrapper for the coordinates XML, collecting every position entry directly under root into
 * one list for parsing.
 */
package pl.com.solrolia.models;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "root")
public class Locations {
    /**
     * Marked optional, so a root with no position entries still parses.
     */
    @ElementList(inline = true, entry = "position", required = false)
    private ArrayList<Location> points;

    //Need empty constructor for simple framework
    public Locations () {
        super();
    }

    public ArrayList<Location> getLocations() {
        return points;
    }
}

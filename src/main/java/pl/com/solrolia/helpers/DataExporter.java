package pl.com.solrolia.helpers;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.exceptions.ExportDataException;
import pl.com.solrolia.exceptions.IncorrectExportTypeException;
import pl.com.solrolia.models.Location;

/**
 * Writes recorded locations next to the video as .srt, .gpx or .kml. The output path is the video
 * path with its "mp4" extension replaced, e.g. /rec/a.mp4 becomes /rec/a.srt.
 */
public class DataExporter {
    public static final String SUBTITLES = "subtitles";
    public static final String GPX = "gpx";
    public static final String KML = "kml";

    public static File export(String format, String path, ArrayList<Location> locations) throws ExportDataException, IncorrectExportTypeException {
        // An unknown format falls through to IncorrectExportTypeException. A null format throws
        // NullPointerException in the switch.
        switch (format) {
            case SUBTITLES:
                return asSubtitles(path, locations);
            case GPX:
                return toGpx(path, locations);
            case KML:
                return toKml(path, locations);
        }

        throw new IncorrectExportTypeException();
    }

    /**
     * generates and saves a subtitles .srt file
     *
     * @param locations - an array of locations saved on video
     * @return - created file
     */
    public static File asSubtitles(String path, ArrayList<Location> locations) throws ExportDataException {
        File recordedFile = new File(path.replaceAll("mp4$", "srt"));

        // if file exist, delete before save
        if (recordedFile.exists()) {
            // Removes an earlier export of the same name before writing.
            recordedFile.delete();
        }

        try (FileWriter fileWriter = new FileWriter(recordedFile);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {

            int subtitleHours = 0;
            int subtitleMins = 0;
            int subtitleSecs = 0;

            // Writes one subtitle per location, each lasting one second. Entry i + 1, numbered from
            // 1, covers second i to i+1.
            for (int i = 0; i < locations.size(); i++) {

                String timeFrom = StaticFunctions.makeTimeString(subtitleHours, subtitleMins, subtitleSecs);

                ++subtitleSecs;

                // Seconds carry into minutes, and minutes into hours, before timeTo is built.
                // After 3600 locations the next entry starts at 1:00:00.
                if (subtitleSecs == 60) {
                    subtitleSecs = 0;
                    subtitleMins++;
                }

                if (subtitleMins == 60) {
                    subtitleMins = 0;
                    subtitleHours++;
                }

                String timeTo = StaticFunctions.makeTimeString(subtitleHours, subtitleMins, subtitleSecs);

                bufferedWriter.write((i + 1) + "\n" + timeFrom +
                        ",000 --> " + timeTo + ",000" +
                        "\nDate: " + locations.get(i).getDate() + ", speed: " + locations.get(i).getSpeed() +
                        "\nLat: " + locations.get(i).getPoint().latitude + ", long: " + locations.get(i).getPoint().longitude + "\n\n");
            }

            // The try closes the writer on failure too. On IOException the cause is not attached to
            // the ExportDataException.
            bufferedWriter.close();

            return recordedFile;
        } catch (IOException e) {
            throw new ExportDataException();
        }

    }

    /**
     * generates and saves a gpx file
     *
     * @param locations - an array of locations saved on video
     * @return - created file
     */
    public static File toGpx(String path, ArrayList<Location> locations) throws ExportDataException {
        File recordedFile = new File(path.replaceAll("mp4$", "gpx"));

        // if file exist, delete before save
        if (recordedFile.exists()) {
            recordedFile.delete();
        }

        try (FileWriter fileWriter = new FileWriter(recordedFile);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n\n" +
                    "<gpx version=\"1.0\" creator=\"Traceify\">\n<trk>\n");

            bufferedWriter.write("<name>Road Recorder</name>\n");
            bufferedWriter.write("<trkseg>\n");

            for (int i = 0; i < locations.size(); i++) {
                Location l = locations.get(i);
                // Points whose latitude and longitude are both 0 are left out of the GPX and KML
                // tracks.
                if (l.getPoint().latitude != 0 || l.getPoint().longitude != 0) {
                    bufferedWriter.write(
                            "<trkpt lat=\"" + l.getPoint().latitude + "\" lon=\"" + l.getPoint().longitude + "\">" +
                                    "\n<speed>" + l.getSpeed() + "</speed>" +
                                    "\n<time>" + l.getDate() + "</time>" +
                                    "\n" +
                                    "</trkpt>" +
                                    "\n\n");
                }
            }

            bufferedWriter.write("</trkseg>\n</trk>\n</gpx>");

            bufferedWriter.close();

            return recordedFile;
        } catch (IOException e) {
            throw new ExportDataException();
        }

    }

    /**
     * Generates a data as KML
     *
     * @param locations as list of locations
     * @return final file
     */
    public static File toKml(String path, ArrayList<Location> locations) throws ExportDataException {
        File recordedFile = new File(path.replaceAll("mp4$", "kml"));

        // if file exist, delete before save
        if (recordedFile.exists()) {
            recordedFile.delete();
        }

        try (FileWriter fileWriter = new FileWriter(recordedFile);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {

            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<kml xmlns=\"http://www.opengis.net/kml/2.2\"\n" +
                    "xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");

            bufferedWriter.write("<Placemark>\n");
            bufferedWriter.write("<name>Road Recorder</name>\n");
            // The description is the output file name, e.g. a.kml.
            bufferedWriter.write("<description>" + recordedFile.getName() + "</description>\n");
            bufferedWriter.write("<LineString>\n<coordinates>\n");

            for (int i = 0; i < locations.size(); i++) {
                LatLng l = locations.get(i).getPoint();
                if (l.latitude != 0 || l.longitude != 0) {
                    // KML coordinates list longitude first, then latitude.
                    bufferedWriter.write(l.longitude + "," + l.latitude + "\n");
                }
            }

            bufferedWriter.write("</coordinates>\n</LineString>\n");
            bufferedWriter.write("</Placemark>\n</kml>");

            bufferedWriter.close();

            return recordedFile;
        } catch (IOException e) {
            throw new ExportDataException();
        }

    }

}

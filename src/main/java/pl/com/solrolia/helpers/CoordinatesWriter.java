package pl.com.solrolia.helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import pl.com.solrolia.models.Location;

/**
 * Writes Location records as XML into one file inside a root element. Call openFile, then
 * writeToFile for each location, then closeFile.
 */
public class CoordinatesWriter {

    private FileOutputStream fos = null;
    private Serializer serializer = null;

    public CoordinatesWriter() {
        serializer = new Persister();
    }

    /**
     * creates or open a file to write
     * please, remember to close the file after writing
     *
     * @param fileName the path to file
     */
    public void openFile(String fileName) {
        File file = new File(fileName);

        try {
            // createNewFile returns false without throwing when the file already exists.
            file.createNewFile();
        } catch (IOException e) {
            Logger.debug("File exists");
        }

        // FileOutputStream truncates an existing file, so each open starts a new document.
        if (file.exists() && file.canWrite()) {

            try {
                // open stream to write
                fos = new FileOutputStream(file);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        writeToFile("<root>");
    }

    public void closeFile() {
        writeToFile("\n</root>");

        try {
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * writes coordinate to file using FileOutputStream
     *
     * @param location to add in file
     * @return true if all went OK or false if error occurred
     */
    public boolean writeToFile(Location location) {
        boolean written = true;

        // Simple XML serializes each location straight into the stream, between the opening and
        // closing root tags.
        try {
            // write data to file
            serializer.write(location, fos);
        } catch (Exception e) {
            // if any error occurred
            e.printStackTrace();
            written = false;
        }

        return written;
    }

    /**
     * writes a data to file in byte stream
     *
     * @param data text to write
     */
    private boolean writeToFile(String data) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return writeToFile(data.getBytes());
    }

    /**
     * writes a data to file in byte stream
     *
     * @param buffer byte data
     */
    private boolean writeToFile(byte[] buffer) {
        boolean written = true;

        // A file that could not be opened is reported like an IO error.
        if (fos == null) {
            return false;
        }

        try {
            // IO errors are logged and reported through the return value, never thrown.
            fos.write(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            written = false;
        } catch (IOException e) {
            e.printStackTrace();
            written = false;
        }

        return written;
    }

}

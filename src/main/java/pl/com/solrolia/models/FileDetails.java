/*
 * Gathers metadata for one media file at construction: size, path, name and modification time from
 * the File, then a type chosen by path suffix, with video files read through
 * MediaMetadataRetriever and jpg photos through BitmapFactory bounds and EXIF. Getters return
 * these cached values, so later changes to the file are not seen. Orientation is "landscape",
 * "portrait", or empty when it could not be determined.
 */
package pl.com.solrolia.models;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.io.IOException;

import pl.com.solrolia.StaticFunctions;

public class FileDetails {
    /**
     * Type tags compared by isVideo and isPhoto.
     */
    private static String TYPE_OTHER = "other";
    private static String TYPE_VIDEO = "video";
    private static String TYPE_PHOTO = "photo";

    private long size;
    private long duration;
    private int width;
    private int height;
    private String path;
    private String name;
    private String type;
    private String orientation;
    private File file;
    private long lastModified;
    private Context context = null;
    private boolean hasXmlFile = false;

    public FileDetails(Context context, File file) {
        this.orientation = "";
        this.context = context;
        this.file = file;
        this.size = file.length();
        this.path = file.getAbsolutePath();
        this.lastModified = file.lastModified();
        this.name = file.getName();

        // The suffix match is case-sensitive and has no dot, so "clip.MP4" is typed as other.
        if(path.endsWith("mp4")) {
            type = TYPE_VIDEO;
            loadVideoDetails();
        } else if(path.endsWith("jpg")) {
            type = TYPE_PHOTO;
            loadPhotoDetails();
        } else {
            type = TYPE_OTHER;
        }
    }

    /**
     * Any metadata failure is only printed; fields set before it keep their values and the rest
     * stay zero.
     */
    private void loadVideoDetails() {
        this.orientation = "";
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(this.path);
            String tmp = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            this.height = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            this.width = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            // Duration in milliseconds, as the retriever reports it.
            duration = Long.parseLong(tmp);

            // Rotation metadata is read only from API 17 up; below that orientation stays empty.
            if(StaticFunctions.isGreaterEqualApi(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // Example: a rotation of 90 or 270 gives portrait.
                this.orientation = rotation.equals("0") || rotation.equals("180") ? "landscape" : "portrait";
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever is freed even after a failure.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A video has a route file when an xml file with the same base name sits beside it.
        String xmlPath = this.path.replaceAll("mp4$", "xml");
        this.hasXmlFile = (new File(xmlPath)).exists();
    }

    private void loadPhotoDetails() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions without decoding the pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(this.path, options);
        this.height = options.outHeight;
        this.width = options.outWidth;

        try {
            ExifInterface exif = new ExifInterface(this.path);
            int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // EXIF rotation of 90 or 270 means portrait; a missing tag defaults to normal, giving
            // landscape.
            this.orientation = orient == ExifInterface.ORIENTATION_ROTATE_90 || orient == ExifInterface.ORIENTATION_ROTATE_270 ? "portrait" : "landscape";
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.hasXmlFile = false;
    }
    
    public long getSize() {
        return size;
    }
    
    public File getFile() {
        return file;
    }
    
    public String getPath() {
        return path;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public String getName() {
        return name;
    }
    
    public long getLastModified() {
        return lastModified;
    }
    
    public long getDuration() {
        return duration;
    }
    
    public String getType() {
        return type;
    }

    public boolean hasXmlFile() {
        return hasXmlFile;
    }

    public boolean isVideo() {
        return getType().equals(TYPE_VIDEO);
    }

    public boolean isPhoto() {
        return getType().equals(TYPE_PHOTO);
    }

    public String getOrientation() {
        return orientation;
    }

    /**
     * Emergency files are recognised only by their name prefix.
     */
    public boolean isEmergency() {
        return getName().startsWith("emergency");
    }
}

/*
 * Binds ListFile entries to row_video rows for videos, photos and directories, reading media
 * details through FileDetails. A video row is titled with its start time, last-modified minus
 * duration, and shows the duration and an emergency marker; photos show their modified time and
 * directories their jpg and mp4 counts. Thumbnails are made off the UI thread by ThumbnailTask,
 * which checks the ImageView tag so a recycled row only gets the image of the file it now shows.
 * Video thumbnails go into a static map that each new adapter replaces.
 */
package pl.com.solrolia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pl.com.solrolia.Constants;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.models.FileDetails;
import pl.com.solrolia.models.ListFile;

public class VideoAdapter extends ArrayAdapter<ListFile> {

    /**
     * Shared by all instances and replaced in the constructor; keys are list positions as strings,
     * so a cached thumbnail belongs to a position, not to a file path.
     */
    private static HashMap<String, Bitmap> cacheBitmap;
    private final Context context;
    private final ArrayList<ListFile> files;
    private final SimpleDateFormat date_time;

    public VideoAdapter(Context context, int resourceId, ArrayList<ListFile> files, SimpleDateFormat date_time) {
        super(context, resourceId, files);
        this.context = context;
        this.files = files;
        this.date_time = date_time;
        // The size only sets the starting capacity; the map still grows past it.
        VideoAdapter.cacheBitmap = new HashMap<String, Bitmap>(this.files.size());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.row_video, parent, false);
            holder = new ViewHolder();
            holder.fileName = view.findViewById(R.id.fileName);
            holder.fileDuration = view.findViewById(R.id.fileDuration);
            holder.fileDetails = view.findViewById(R.id.fileDetails);
            holder.videoThumbnail = view.findViewById(R.id.videoThumbnail);
            holder.emergencyIcon = view.findViewById(R.id.emergencyIcon);
            holder.selectionMask = view.findViewById(R.id.selectionMask);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ListFile file = files.get(position);
        File videoFile = file.getFile();
        // FileDetails is created on every bind, so details are read each time a row is shown.
        FileDetails details = new FileDetails(context,videoFile);

        final LinearLayout selectionMask = holder.selectionMask;

        holder.videoThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                file.setSelected(!file.isSelected());
                refreshSelectionMask(selectionMask, file.isSelected());
            }
        });

        // A recycled row may have shown an emergency video, and a late thumbnail is set only on
        // the row still tagged with its file.
        holder.emergencyIcon.setVisibility(View.GONE);
        // The tag is set before a task starts so ThumbnailTask captures this path as the file its
        // result belongs to.
        holder.videoThumbnail.setTag(videoFile.getAbsolutePath());
        if(details.isVideo()) {
            // E.g. a video last modified at 12:05:00 with a 300000 ms duration is titled 12:00:00.
            holder.fileName.setText(date_time.format(new Date(videoFile.lastModified() - details.getDuration())));
            holder.fileDuration.setText(Constants.shortTimeFormatter.format(new Date(details.getDuration())));
            if(details.isEmergency())
                holder.emergencyIcon.setVisibility(View.VISIBLE);
        } else if(details.isPhoto()) {
            holder.fileName.setText(date_time.format(new Date(videoFile.lastModified())));
            holder.fileDuration.setText(R.string.photo);
        } else if(videoFile.isDirectory()) {
            holder.fileName.setText(videoFile.getName());
            holder.fileDuration.setText("");
            holder.videoThumbnail.setImageResource(R.drawable.directory);
        }

        refreshSelectionMask(selectionMask, file.isSelected());

        if(!videoFile.isDirectory()) {
            // When this check fails no task runs and the thumbnail view keeps the image it already
            // had.
            if(StaticFunctions.isAsyncAvailable()) {
                ThumbnailTask task = new ThumbnailTask(holder.videoThumbnail);
                // The path picks the decoder and the position is the cache key for mp4 thumbnails.
                task.execute(videoFile.getAbsolutePath(),String.valueOf(position));
            }
            String fileSize = Formatter.formatShortFileSize(context, videoFile.length());
            // Formatter turns the byte length into short text such as "1.2 MB" before the
            // dimensions and orientation are appended.
            holder.fileDetails.setText(fileSize + " | " + details.getWidth() + "x" + details.getHeight() + " | " + details.getOrientation());
        } else {
            holder.fileDetails.setText(
                    context.getString(R.string.x_photos, StaticFunctions.getSpecificFilesCount(videoFile.listFiles(), "jpg")) + " | "
                    + context.getString(R.string.x_recordings, StaticFunctions.getSpecificFilesCount(videoFile.listFiles(), "mp4"))
            );
        }

        return view;
    }

    private void refreshSelectionMask(View selectionMask, boolean isSelected) {
        selectionMask.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    private class ViewHolder {

        TextView fileName;
        TextView fileDuration;
        TextView fileDetails;
        ImageView videoThumbnail;
        ImageView emergencyIcon;
        LinearLayout selectionMask;
    }

    /**
     * Makes one thumbnail in the background and sets it on the ImageView given at construction,
     * unless the view was bound to another file meanwhile.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView thumbnailView;
        private Object file;

        private ThumbnailTask(ImageView thumbnail) {
            this.thumbnailView = thumbnail;
            // Read at construction, right after getView set the tag, so a later tag change on a
            // recycled row marks this result as stale.
            this.file = thumbnail.getTag();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A different tag means the row now shows another file, so the result is dropped
            // instead of overwriting its image.
            if(!file.equals(thumbnailView.getTag())) {
                return;
            }

            thumbnailView.setImageBitmap(result);
            thumbnailView.setVisibility(View.VISIBLE);
        }

        // strings[0]: file path, strings[1]: list position used as cache key
        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap result = null;

            // Only mp4 thumbnails go through the cache; jpg files are decoded on every call and
            // any other ending gives null.
            if(strings[0].endsWith("mp4")) {
                if(VideoAdapter.cacheBitmap.get(strings[1]) != null) {
                    result = VideoAdapter.cacheBitmap.get(strings[1]);
                } else {
                    result = ThumbnailUtils.createVideoThumbnail(strings[0], MediaStore.Images.Thumbnails.MICRO_KIND);
                    // A null thumbnail is stored as well, but the get-null check above treats it
                    // as missing, so creation is tried again next time.
                    VideoAdapter.cacheBitmap.put(strings[1], result);
                }
            } else if(strings[0].endsWith("jpg")) {
                result = StaticFunctions.decodeBitmap(strings[0]);
            }

            return result;
        }
    }
}

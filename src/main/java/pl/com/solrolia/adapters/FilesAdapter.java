/*
 * Binds each ListFile to a row_file row, one row per list entry, with list indexes used directly
 * as ids. Rows are recycled through a ViewHolder stored in the view tag. Each bind sets the name,
 * the photo and recording counts for a directory, and a selection mask whose state is kept on the
 * ListFile and flipped by a tap on the row image.
 */
package pl.com.solrolia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.models.ListFile;

public class FilesAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<ListFile> files;

    public FilesAdapter(Activity activity, ArrayList<ListFile> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public ListFile getItem(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.row_file, viewGroup, false);
            holder = new ViewHolder(view);
            // The holder rides in the view tag so a recycled row skips the findViewById lookups
            // for its three text views.
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        final ListFile listFile = getItem(i);
        final File file = listFile.getFile();

        final LinearLayout selectionMask = view.findViewById(R.id.selectionMask);
        final ImageView directoryImage = view.findViewById(R.id.directoryImage);
        final TextView directoryName = holder.text1;

        // A new listener is set on every bind, replacing the one left by the recycled row's
        // previous entry, so a tap toggles the entry now shown.
        directoryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listFile.setSelected(!listFile.isSelected());
                refreshSelectionMask(selectionMask, listFile.isSelected());
            }
        });

        directoryName.setText(file.getName());
        // Applied on every bind because a recycled row may still show the mask state of its
        // previous entry.
        refreshSelectionMask(selectionMask, listFile.isSelected());

        // When listFiles() is null, the count texts are cleared, not left from another entry.
        if(file.listFiles() != null) {
            holder.textFilesCount.setText(activity.getString(R.string.x_photos, StaticFunctions.getSpecificFilesCount(file.listFiles(), "jpg")));
            holder.textRecordingCount.setText(activity.getString(R.string.x_recordings, StaticFunctions.getSpecificFilesCount(file.listFiles(), "mp4")));
        } else {
            holder.textFilesCount.setText("");
            holder.textRecordingCount.setText("");
        }

        return view;
    }

    private void refreshSelectionMask(View selectionMask, boolean isSelected) {
        selectionMask.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    /**
     * Static, so it holds no reference to the adapter; its fields are looked up once per inflated
     * row and reused on every later bind.
     */
    private static class ViewHolder {
        public TextView text1;
        public TextView textFilesCount;
        public TextView textRecordingCount;

        public ViewHolder(View v) {
            text1 = v.findViewById(R.id.text1);
            textFilesCount = v.findViewById(R.id.filesCount);
            textRecordingCount = v.findViewById(R.id.recordingsCount);
        }
    }
}

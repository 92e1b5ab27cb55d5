/*
 * Feeds a list view with one banner ad row followed by one row per ListFile, shifting file indexes
 * by one past the slot that getAdPosition returns. getView builds the banner at 1px height and
 * grows it to banner height once an ad loads. File rows show the name, counts of jpg and mp4
 * entries inside a directory, and a selection mask toggled by tapping the row image. Selection
 * state lives on the shared ListFile objects, so it survives redraws and is visible to whoever
 * passed the list in.
 */
package pl.com.solrolia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.models.ListFile;

public class AdvertisingAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<ListFile> files;

    public AdvertisingAdapter(Activity activity, ArrayList<ListFile> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public int getCount() {
        // The extra slot is the ad row, so an empty files list still gives a count of 1, the ad
        // alone.
        return files.size() + 1;
    }

    @Override
    public ListFile getItem(int i) {
        // Positions after the ad slot map back one place: with the ad at 0, position 3 returns
        // files.get(2), while positions at or before the slot use the index unchanged.
        return i > getAdPosition() ? files.get(i-1) : files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (i > getAdPosition() ? i-1 : i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(i == getAdPosition()) {
            // A recycled AdView is returned as is, so a new ad request is made only when a new
            // banner view is created.
            if(view instanceof AdView)
                return view;

            final AdView adView = new AdView(activity);

            // Focus is switched off on the banner and its children so the ad row does not take
            // focus away from the list.
            for (int j = 0; j < adView.getChildCount(); j++) {
                adView.getChildAt(j).setFocusable(false);
            }
            adView.setFocusable(false);

            // Collapsed to 1px until an ad has been loaded
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,1);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("TEST_DEVICE_ID")
                    .build();

            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    // The banner height is in dp and is converted to pixels by screen density,
                    // e.g. 50 dp at density 2.0 gives 100 px.
                    float scale = activity.getResources().getDisplayMetrics().density;
                    int height = Math.round(AdSize.BANNER.getHeight() * scale);

                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,height);
                    adView.setLayoutParams(params);
                }
            });
            adView.setAdUnitId("AD_UNIT_ID");
            adView.setAdSize(AdSize.BANNER);
            adView.setLayoutParams(params);
            adView.loadAd(adRequest);

            view = adView;
        } else {
            // File rows are inflated fresh on every call, not built from the passed-in view.
            view = LayoutInflater.from(activity).inflate(R.layout.row_file, viewGroup, false);

            final ListFile listFile = getItem(i);
            File file = listFile.getFile();

            final LinearLayout selectionMask = view.findViewById(R.id.selectionMask);
            final ImageView directoryImage = view.findViewById(R.id.directoryImage);
            final TextView directoryName = view.findViewById(R.id.text1);

            directoryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listFile.setSelected(!listFile.isSelected());
                    refreshSelectionMask(selectionMask, listFile.isSelected());
                }
            });

            directoryName.setText(file.getName());
            refreshSelectionMask(selectionMask, listFile.isSelected());

            // listFiles() is null for a plain file or an unreadable directory, and then the count
            // texts keep their layout defaults.
            if(file.listFiles() != null) {
                ((TextView) view.findViewById(R.id.filesCount)).setText(activity.getString(R.string.x_photos, StaticFunctions.getSpecificFilesCount(file.listFiles(), "jpg")));
                ((TextView) view.findViewById(R.id.recordingsCount)).setText(activity.getString(R.string.x_recordings, StaticFunctions.getSpecificFilesCount(file.listFiles(), "mp4")));
            }
        }
        return view;
    }

    private void refreshSelectionMask(View selectionMask, boolean isSelected) {
        selectionMask.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 0, the ad row, is not clickable; every file row is.
        return position != 0;
    }

    public int getAdPosition() {
        return 0;
    }
}

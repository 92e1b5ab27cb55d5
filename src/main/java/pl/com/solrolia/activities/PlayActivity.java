/*
 * One ListView shows the recordings path at two levels, with its adapter swapped between them:
 * openedFolder null means the top level of day folders, otherwise the files of that folder.
 * listFiles reads openedFolder to decide which entries to keep, so showFolders and showFolder set
 * it before listing. The files list backs the current adapter and carries each row's selection,
 * which the share and delete menu actions read. Back from inside a folder returns to the top level
 * instead of leaving the screen.
 */
package pl.com.solrolia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.adapters.AdvertisingAdapter;
import pl.com.solrolia.adapters.FilesAdapter;
import pl.com.solrolia.adapters.VideoAdapter;
import pl.com.solrolia.helpers.Theme;
import pl.com.solrolia.models.ListFile;

/**
 * Browser of the recordings: the day folders, then the videos and photos of one folder.
 * Selected rows can be deleted or shared.
 */
public class PlayActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView listView = null;
    /**
     * Delete and share read the selection flags from this list, so it must be the same list the
     * current adapter shows.
     */
    private ArrayList<ListFile> files = new ArrayList<>();
    /**
     * Null at the top level, otherwise the day folder on screen; it decides both what listFiles
     * keeps and where back goes.
     */
    private File openedFolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Theme.INSTANCE.get());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        showFolders();
    }

    private void showFolders() {
        // Cleared before listing, because listFiles keeps only directories while it is null.
        openedFolder = null;
        files = listFiles(new File(MyApplication.getPreferencesLoader().getPath()));
        // Only the top level chooses between the plain and the advertising adapter; an opened
        // folder always uses VideoAdapter.
        if (StaticFunctions.areAdsDisabled()) {
            listView.setAdapter(new FilesAdapter(this, files));
        } else {
            listView.setAdapter(new AdvertisingAdapter(this, files));
        }
    }

    private void showFolder(File folder) {
        openedFolder = folder;
        files = listFiles(folder);
        // Row times use the user's stored date pattern followed by hours, minutes and seconds in
        // 24-hour form.
        SimpleDateFormat dateFormat = new SimpleDateFormat(MyApplication.getPreferencesLoader().getDateFormat() + " HH:mm:ss", Locale.US);
        listView.setAdapter(new VideoAdapter(this, R.layout.row_video, files, dateFormat));
    }

    /**
     * The day folders under the recordings path (newest first), or the videos and photos of a day, in
     * reverse name order.
     */
    private ArrayList<ListFile> listFiles(File parent) {
        ArrayList<ListFile> result = new ArrayList<>();
        File[] children = parent.listFiles();
        // File.listFiles returns null when the path is missing, not a directory or unreadable; the
        // screen then shows an empty list.
        if (children == null) {
            return result;
        }
        // File compares by path, so reverse order puts later names first; with names that sort by
        // date the newest comes first.
        Arrays.sort(children, Collections.reverseOrder());
        for (File child : children) {
            // At the top level only directories count; inside a folder only .mp4 and .jpg files,
            // so route .xml files and subfolders stay hidden.
            boolean isDay = openedFolder == null && child.isDirectory();
            boolean isRecording = child.getName().endsWith(".mp4") || child.getName().endsWith(".jpg");
            if (isDay || (openedFolder != null && isRecording)) {
                result.add(new ListFile(child));
            }
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = ((ListFile) parent.getItemAtPosition(position)).getFile();
        if (file.isDirectory()) {
            showFolder(file);
        } else if (file.getName().endsWith(".jpg")) {
            // Photos open in an outside viewer through a FileProvider content URI; the read-grant
            // flag lets that app open the file without storage permission of its own.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getUri(file), "image/jpeg");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            // Videos play in the app's own VideoActivity, which gets the absolute path rather than
            // a content URI.
            Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
            intent.putExtra("url", file.getAbsolutePath());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items 1 and 2 are the ids matched in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.share).setIcon(android.R.drawable.ic_menu_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 0, R.string.delete).setIcon(android.R.drawable.ic_menu_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case 1:
                shareSelected();
                break;

            case 2:
                deleteSelected();
                break;
        }
        // Every item is reported as handled, including ones the switch does not name.
        return true;
    }

    /**
     * Deletes the selected folders and files, a video with its route file.
     */
    private void deleteSelected() {
        for (ListFile listFile : files) {
            if (listFile.isSelected()) {
                File file = listFile.getFile();
                // The route file has the video's path with the final mp4 swapped for xml; the $
                // anchor keeps a folder named mp4 intact, so /r/mp4/a.mp4 becomes /r/mp4/a.xml. It
                // is passed to deleteRecursive before the video itself.
                if (file.getName().endsWith(".mp4")) {
                    StaticFunctions.deleteRecursive(new File(file.getAbsolutePath().replaceAll("mp4$", "xml")));
                }
                StaticFunctions.deleteRecursive(file);
            }
        }
        // The list is rebuilt from disk afterwards, which also clears every selection because new
        // ListFile objects start unselected.
        if (openedFolder == null) {
            showFolders();
        } else {
            showFolder(openedFolder);
        }
    }

    /**
     * Shares the selected files, or the files of the selected folders.
     */
    private void shareSelected() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (ListFile listFile : files) {
            if (listFile.isSelected()) {
                // listFiles gives null for a plain file, so a selected file shares itself while a
                // selected folder shares its direct children, route files included; an empty
                // folder adds nothing.
                File[] inside = listFile.getFile().listFiles();
                for (File file : inside != null ? inside : new File[] {listFile.getFile()}) {
                    uris.add(getUri(file));
                }
            }
        }
        // Nothing selected, or only empty folders: no chooser opens.
        if (uris.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type, since one batch may mix videos, photos and route files.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    private Uri getUri(File file) {
        // The authority is the package name plus .provider; getUriForFile throws unless a
        // FileProvider is declared under that authority and covers the file's path.
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
    }

    @Override
    public void onBackPressed() {
        // Inside a folder, back returns to the day folders without the exit animation.
        if (openedFolder != null) {
            showFolders();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}

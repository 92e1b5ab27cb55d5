/*
 * Checks the recordings browser against a fixed storage tree. Day folders show as list rows, and a
 * day opens into its videos and photos. Videos open in the player, photos go out through a content
 * URI, and a selection can be shared or deleted. Each test builds the activity over the seven
 * files made in the set-up, so every count asserted below follows from them. Free and pro mode
 * differ only by an ad row at the top of the folder list.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.solrolia.activities.PlayActivity;
import pl.com.solrolia.activities.VideoActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    private File day1, day2;

    /** Two day folders: the older with two videos, their routes and a photo, the newer with one video and its route. */
    @Before
    public void recordings() throws Exception {
        File root = new File(MyApplication.getPreferencesLoader().getPath());
        day1 = new File(root, "2020-01-01");
        day2 = new File(root, "2020-01-02");
        for (String name : new String[] {"video_10-00.mp4", "video_10-00.xml", "video_11-00.mp4",
                "video_11-00.xml", "12-00-00.jpg"}) {
            touch(new File(day1, name));
        }
        touch(new File(day2, "video_09-00.mp4"));
        touch(new File(day2, "video_09-00.xml"));
        // FileProvider keeps its roots in a static cache, which outlives each test's storage folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Parent folders come first; an existing file is left as it is, since createNewFile then just
     * returns false.
     */
    private static void touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void browsesFoldersAndOpensVideosAndPhotos() {
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();

        // free mode: the ad row first, then the days, newest first, with their counts
        assertEquals(3, adapter.getCount());
        // With the ad at position 0 and the newer day at 1, position 2 is the older day: two
        // videos and one photo.
        assertTrue(adapter.getView(0, null, list) instanceof AdView);
        View row = adapter.getView(2, null, list);
        assertEquals("2020-01-01", text(row, R.id.text1));
        assertEquals("1 photos", text(row, R.id.filesCount));
        assertEquals("2 recordings", text(row, R.id.recordingsCount));
        assertEquals("1 recordings", text(adapter.getView(1, null, list), R.id.recordingsCount));

        // Opening a day replaces the adapter, so it is fetched again; its three rows are the two
        // videos and the photo, with no ad row.
        list.performItemClick(row, 2, 2);
        adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("Photo", text(adapter.getView(2, null, list), R.id.fileDuration));

        // Row 0 is the 11-00 video, so videos come latest first; the player gets the absolute path
        // in the "url" extra.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(day1, "video_11-00.mp4").getAbsolutePath(), started.getStringExtra("url"));

        // The photo goes to an outside viewer as a FileProvider content URI, not as a file path.
        list.performItemClick(null, 2, 2);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://pl.com.solrolia.provider/external/SolroLia/2020-01-01/12-00-00.jpg",
                started.getData().toString());

        // Back from a day returns to the folder list, three rows again, instead of closing the
        // screen.
        activity.onBackPressed();
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recycledRowShowsOnlyItsOwnFile() throws Exception {
        // Adds an emergency video, and writes a real 8×8 JPEG over the empty photo so its
        // thumbnail can be read.
        touch(new File(day1, "emergency_10-30.mp4"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(day1, "12-00-00.jpg"));
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Opens the older day; the test relies on position 2 being the emergency video and
        // position 3 the photo.
        list.performItemClick(null, 2, 2);
        List<Runnable> thumbnails = new ArrayList<>();
        // Thumbnail tasks are stored instead of run, so the test decides the order in which they
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(thumbnails::add);

        // the emergency video's row, reused for the photo before the video's thumbnail is made
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.emergencyIcon).getVisibility());
        // Rebinding the same row to the photo queues a second task, index 1, and must hide the
        // video's emergency icon.
        list.getAdapter().getView(3, row, list);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(View.GONE, row.findViewById(R.id.emergencyIcon).getVisibility());
        // The photo's task runs first and the stale video task last; idling delivers both, and the
        // late result must not replace the photo's bitmap.
        thumbnails.get(1).run();
        thumbnails.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // the photo's thumbnail stays
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.videoThumbnail)).getDrawable()).getBitmap());
    }

    @Test
    public void sharesAndDeletesTheSelection() throws Exception {
        FakeStore.ownPro();
        assertTrue(StaticFunctions.isPro());
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // pro mode: no ad row; select the older day
        assertEquals(2, list.getAdapter().getCount());
        // Pro mode has only the two day rows, so row 1 is the older day; its folder image toggles
        // selection.
        list.getAdapter().getView(1, null, list).findViewById(R.id.directoryImage).performClick();

        // Menu item 1 shares: the started intent is a chooser whose wrapped send intent carries
        // all five files of the day.
        toolbar.getMenu().performIdentifierAction(1, 0);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(5, uris.size());

        // Menu item 2 deletes the selection: the whole folder goes and one day row is left.
        toolbar.getMenu().performIdentifierAction(2, 0);
        assertFalse(day1.exists());
        assertEquals(1, list.getAdapter().getCount());

        // inside a day: a selected video goes with its route
        list.performItemClick(null, 0, 0);
        // Selecting the only video by its thumbnail and deleting also removes its .xml route,
        // leaving the folder and the list empty.
        list.getAdapter().getView(0, null, list).findViewById(R.id.videoThumbnail).performClick();
        toolbar.getMenu().performIdentifierAction(2, 0);
        assertEquals(0, day2.list().length);
        assertEquals(0, list.getAdapter().getCount());
    }
}

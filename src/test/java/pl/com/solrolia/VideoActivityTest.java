/*
 * Plays a recorded video beside its route file. The marker, camera and toolbar must follow
 * playback, and the road can be hidden. The route exports to KML, GPX and SRT files next to the
 * video, and a missing or broken route leaves only the video. Each test starts from the set-up's
 * route; play builds the activity on it, and the teardown closes the last activity play built.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.com.solrolia.activities.VideoActivity;
import pl.com.solrolia.helpers.CoordinatesWriter;
import pl.com.solrolia.models.Location;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private File video;
    private ActivityController<VideoActivity> controller;

    /** A video with a route of three seconds, the second one without a fix. */
    @Before
    public void route() throws Exception {
        // The route takes the video's path with "mp4" replaced, the same rule the export checks
        // use for the other extensions.
        video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "video_10-00.mp4");
        video.createNewFile();
        CoordinatesWriter writer = new CoordinatesWriter();
        writer.openFile(video.getPath().replace("mp4", "xml"));
        // Each location holds an index, latitude, longitude, time text and speed text; the index
        // is the second of playback it stands for.
        writer.writeToFile(new Location(0, 52.25, 21.5, "2020-01-01 10:00:00", "10 km/h"));
        writer.writeToFile(new Location(1, 0, 0, "2020-01-01 10:00:01", "0 km/h"));
        writer.writeToFile(new Location(2, 52.5, 21.75, "2020-01-01 10:00:02", "30 km/h"));
        writer.closeFile();
    }

    @After
    public void stop() {
        // the activity's destruction cancels its marker timer
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private VideoActivity play() {
        controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("url", video.getPath())).setup();
        // Runs what the activity posted during set-up, such as loading the map.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static GoogleMap map(VideoActivity activity) {
        // A one-slot array lets the anonymous callback hand the map out; getMapAsync answers
        // through the main looper, so the map exists only after the idle and stays null if it
        // never answers.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static void assertAt(double latitude, double longitude, LatLng point) {
        // A delta of zero: coordinates must come back exactly as written.
        assertEquals(latitude, point.latitude, 0);
        assertEquals(longitude, point.longitude, 0);
    }

    @Test
    public void markerAndToolbarFollowPlayback() throws Exception {
        VideoActivity activity = play();
        GoogleMap map = map(activity);
        // The marker starts at the first point; the line has two points because the one at 0,0 is
        // left out.
        Marker marker = map.getMarkers().get(0);
        assertAt(52.25, 21.5, marker.getPosition());
        assertEquals(2, map.getPolylines().get(0).getPoints().size());

        ((VideoView) activity.findViewById(R.id.videoView)).seekTo(2000);
        // the timer ticks each second on its own thread and posts to the main looper
        long end = System.currentTimeMillis() + 10000;
        // Seeking to 2000 ms is second 2, the third location; the loop polls every 20 ms for at
        // most 10 s of real time, idling so posted ticks run.
        while (marker.getPosition().latitude != 52.5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertAt(52.5, 21.75, marker.getPosition());
        // The camera follows the marker, and the toolbar shows that point's time as title and its
        // speed as subtitle.
        assertAt(52.5, 21.75, map.getCameraTarget());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("2020-01-01 10:00:02", toolbar.getTitle());
        assertEquals("30 km/h", toolbar.getSubtitle());
    }

    @Test
    public void hidesTheRoadAndExports() throws Exception {
        VideoActivity activity = play();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Menu item 1 toggles the road: the line is hidden and the item now offers to show it.
        toolbar.getMenu().performIdentifierAction(1, 0);
        assertFalse(map(activity).getPolylines().get(0).isVisible());
        assertEquals(activity.getString(R.string.show_road), toolbar.getMenu().findItem(1).getTitle());

        // the point without a fix is left out of the tracks; KML gives longitude first
        String[][] exports = {{"2", "kml", "<coordinates>\n21.5,52.25\n21.75,52.5\n</coordinates>"},
                {"3", "gpx", "<trkpt lat=\"52.25\" lon=\"21.5\">\n<speed>10 km/h</speed>\n"
                        + "<time>2020-01-01 10:00:00</time>\n</trkpt>\n\n<trkpt lat=\"52.5\" lon=\"21.75\">"},
                {"4", "srt", "3\n00:00:02,000 --> 00:00:03,000\nDate: 2020-01-01 10:00:02, speed: 30 km/h"}};
        // Items 2, 3 and 4 export KML, GPX and SRT; the SRT entry numbered 3 spans 00:00:02 to
        // 00:00:03, the second of the point with index 2.
        for (String[] export : exports) {
            toolbar.getMenu().performIdentifierAction(Integer.parseInt(export[0]), 0);
            File file = new File(video.getPath().replace("mp4", export[1]));
            assertTrue(new String(Files.readAllBytes(file.toPath())).contains(export[2]));
            // Each export is written beside the video with its extension swapped, and a toast
            // gives the file's absolute path on a second line.
            assertEquals(activity.getString(R.string.success_export) + "\n" + file.getAbsolutePath(),
                    ShadowToast.getTextOfLatestToast());
        }

        // following the marker, switched off and on again, with the menu opened in between
        toolbar.getMenu().performIdentifierAction(0, 0);
        // Menu item 0 is the follow toggle: rebuilding the menu must keep it unchecked, and a
        // second toggle checks it again.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toolbar.getMenu().findItem(0).isChecked());
        toolbar.getMenu().performIdentifierAction(0, 0);
        assertTrue(toolbar.getMenu().findItem(0).isChecked());
    }

    @Test
    public void subtitlesCarryIntoTheNextMinute() throws Exception {
        CoordinatesWriter writer = new CoordinatesWriter();
        writer.openFile(video.getPath().replace("mp4", "xml"));
        // Rewrites the route with 61 points at one place, indexes 0 to 60.
        for (int i = 0; i < 61; i++) {
            writer.writeToFile(new Location(i, 52.25, 21.5, "2020-01-01 10:00:00", "10 km/h"));
        }
        writer.closeFile();
        ((Toolbar) play().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(4, 0);
        String srt = new String(Files.readAllBytes(new File(video.getPath().replace("mp4", "srt")).toPath()));
        // Index 59 becomes entry 60, from 59 s to 60 s; index 60 becomes entry 61, and its seconds
        // carry into the minute field as 00:01:00,000.
        assertTrue(srt.contains("60\n00:00:59,000 --> 00:01:00,000\n"));
        assertTrue(srt.contains("61\n00:01:00,000 --> 00:01:01,000\n"));
    }

    @Test
    public void missingOrDamagedRoute() throws Exception {
        // Without a route file the screen shows the no_xml_file toast and no map, but keeps the
        // video view.
        new File(video.getPath().replace("mp4", "xml")).delete();
        VideoActivity activity = play();
        assertEquals(activity.getString(R.string.no_xml_file), ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.mapView));
        assertNotNull(activity.findViewById(R.id.videoView));
        // Closes this activity now, since the next play replaces the controller and the teardown
        // closes only the last one.
        controller.pause().stop().destroy();

        FileWriter writer = new FileWriter(video.getPath().replace("mp4", "xml"));
        // Truncated XML: parsing fails, xml_damaged is toasted, and the video still gets its path.
        writer.write("<root><position><time>x</time>");
        writer.close();
        activity = play();
        assertEquals(activity.getString(R.string.xml_damaged), ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.mapView));
        assertEquals(video.getPath(), shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoPath());
    }
}

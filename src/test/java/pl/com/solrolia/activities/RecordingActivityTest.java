/*
 * Drives the recording screen with Robolectric's camera, location, storage, battery and audio
 * shadows. It checks what reaches today's recording folder and the screen: one route point per
 * second, subtitles, photos and their EXIF position, and old recordings removed by the file limit.
 * It also checks warnings for battery, disk space and failed writes. The set-up points the
 * recording path at a temporary folder, registers its space and enables GPS. open loads the saved
 * preferences before building the activity, so each test commits its settings first. Photos are
 * answered by hand through the JPEG callbacks HostCamera keeps, and timer ticks are either waited
 * for or run straight from the activity's roadTimer field.
 */
package pl.com.solrolia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.com.solrolia.FakeStore;
import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.helpers.DataParser;
import pl.com.solrolia.helpers.RoadMediaRecorder;
import pl.com.solrolia.models.Location;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingActivityTest.HostCamera.class)
public class RecordingActivityTest {

    /** The host's camera: it never answers the four-argument takePicture, but keeps its JPEG callback. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * Static, so it outlives a test and is cleared in the set-up; copy-on-write because asks
         * arrive off the test thread while the test polls the list.
         */
        static final List<Camera.PictureCallback> asked = new CopyOnWriteArrayList<>();

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback post, Camera.PictureCallback jpeg) {
            // Only the callback is stored, so no picture arrives until answerPhoto calls it.
            asked.add(jpeg);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RecordingActivity> controller;
    private RecordingActivity activity;
    /**
     * Today's folder under the recording path, where the test expects files to land.
     */
    private File day;

    @Before
    public void setUp() {
        HostCamera.asked.clear();
        // Shared application state, reset so no location from an earlier test is seen.
        MyApplication.setLastKnownLocation(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Total, free and available blocks: 100000 each.
        ShadowStatFs.registerStats(tmp.getRoot(), 100000, 100000, 100000);
        // The commit is immediate, but the activity sees it only after open reloads the
        // preferences.
        settings().putString("path_preference", tmp.getRoot() + "/rec").commit();
        day = new File(tmp.getRoot(), "rec/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    @After
    public void tearDown() {
        // close takes the activity through pause, stop and destroy, ending its timers.
        if (controller != null) controller.close();
    }

    private SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private LocationManager gps() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent) {
        // Loads committed settings into the loader first; a null intent builds the activity with a
        // default one.
        MyApplication.getPreferencesLoader().load();
        controller = Robolectric.buildActivity(RecordingActivity.class, intent).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void fix(double lat, double lon, float speed) {
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        // Idling runs the listener callbacks the simulated location posted.
        shadowOf(gps()).simulateLocation(l);
        idle();
    }

    private File[] files(String suffix) {
        List<File> found = new ArrayList<>();
        // Sorted by name, so for time-stamped names the latest file comes last.
        for (File f : day.listFiles()) if (f.getName().endsWith(suffix)) found.add(f);
        File[] sorted = found.toArray(new File[0]);
        Arrays.sort(sorted);
        return sorted;
    }

    private void assertToast(int id, Object... args) {
        // The expected text is the string resource formatted with args.
        assertEquals(app.getString(id, args), ShadowToast.getTextOfLatestToast());
    }

    /** Lets the activity's Timer post its ticks to the UI thread and runs them until the timer shows at least {@code time}. */
    private void idleUntilTimer(String time) throws InterruptedException {
        // Text comparison works because "mm:ss" is zero-padded, so text order is time order; at
        // most 400 rounds of 20 ms before the final check.
        for (int i = 0; i < 400 && text(R.id.timeText).compareTo(time) < 0; i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(text(R.id.timeText).compareTo(time) >= 0);
    }

    private void awaitPhotoAsks(int count) throws InterruptedException {
        // Up to 250 sleeps of 20 ms with no idling; the count must then match exactly, so an extra
        // ask fails too.
        for (int i = 0; i < 250 && HostCamera.asked.size() < count; i++) Thread.sleep(20);
        assertEquals(count, HostCamera.asked.size());
    }

    /** Answers the latest takePicture as the camera would, with a real JPEG. */
    private void answerPhoto() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 8×8 JPEG, so the activity can save it and write EXIF tags into it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The camera argument is null.
        HostCamera.asked.get(HostCamera.asked.size() - 1).onPictureTaken(jpeg.toByteArray(), null);
    }

    @Test
    public void recordsRouteEachSecondFromMainScreen() throws Exception {
        // Subtitles on, so stopping should leave an .srt beside the route.
        settings().putBoolean("auto_generate_subtitles_preference", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.recording_panel).performClick();
        open(shadowOf(main).getNextStartedActivity());
        // 100000 blocks of 4096 bytes, formatted, shown as free/total.
        String size = Formatter.formatShortFileSize(app, 100000L * 4096);
        assertEquals(size + "/" + size, text(R.id.space));
        assertEquals(app.getString(R.string.gps_search), text(R.id.location));

        fix(52.1, 21.0, 10);
        // 10 m/s is 36 km/h; each tap on the panel moves km/h to m/s to mph (10 m/s ≈ 22.37, shown
        // as 22) and back.
        assertEquals("36 km/h", text(R.id.speed));
        click(R.id.speedPanel);
        assertEquals("10 m/s", text(R.id.speed));
        click(R.id.speedPanel);
        assertEquals("22 mph", text(R.id.speed));
        click(R.id.speedPanel);
        assertEquals("36 km/h", text(R.id.speed));

        // Records with the first location, moves to the second after about a second, and stops
        // after three.
        click(R.id.recordImage);
        idleUntilTimer("00:01");
        fix(52.2, 21.1, 10);
        idleUntilTimer("00:03");
        click(R.id.recordImage);

        File xml = files(".xml")[0];
        assertTrue(xml.getName().startsWith("video_"));
        ArrayList<Location> route = DataParser.parse(xml);
        // The timer reading equals the last point's index in seconds, so points are written once a
        // second from index 0.
        assertEquals(String.format("00:%02d", route.size() - 1), text(R.id.timeText));
        for (int i = 0; i < route.size(); i++) {
            assertEquals(i, route.get(i).getLocationId());
            assertEquals("36 km/h", route.get(i).getSpeed());
        }
        // The first point holds the start location, the last one the later location.
        assertEquals(52.1, route.get(0).getPoint().latitude, 1e-9);
        assertEquals(21.1, route.get(route.size() - 1).getPoint().longitude, 1e-9);
        assertTrue(new File(xml.getPath().replace(".xml", ".srt")).exists());
    }

    @Test
    public void photoIsLimitedInFreeAndGeotaggedAndCountedInPro() throws Exception {
        open(null);
        fix(52.25, 21.5, 0);
        // Free mode: the photo is saved and reported, but its EXIF holds no position.
        click(R.id.photoImage);
        awaitPhotoAsks(1);
        answerPhoto();
        assertToast(R.string.picture_taken);
        assertFalse(new ExifInterface(files(".jpg")[0].getPath()).getLatLong(new float[2]));
        // The next tap is refused with the limit toast, formatted with 20, and the camera is not
        // asked again.
        click(R.id.photoImage);
        assertToast(R.string.photo_limit_reached, 20);
        assertEquals(1, HostCamera.asked.size());

        // In pro the photo is asked for and tagged with the current location to within 1e-4
        // degrees, and counted as one pro photo.
        FakeStore.ownPro();
        click(R.id.photoImage);
        awaitPhotoAsks(2);
        answerPhoto();
        float[] position = new float[2];
        File[] jpg = files(".jpg");
        assertTrue(new ExifInterface(jpg[jpg.length - 1].getPath()).getLatLong(position));
        assertEquals(52.25, position[0], 1e-4);
        assertEquals(21.5, position[1], 1e-4);
        assertEquals(1, MyApplication.getPreferencesLoader().getProPhotos());
    }

    @Test
    public void photoThatCannotBeWrittenIsNotReportedAsTaken() throws Exception {
        open(null);
        // folders in the way of the names the photo can take in the next seconds
        for (int s = 0; s < 5; s++) {
            // Folders named like the photo for this second and the next four, so the JPEG cannot
            // be written whichever second it gets.
            assertTrue(new File(day, new SimpleDateFormat("HH-mm-ss", Locale.US).format(new Date(System.currentTimeMillis() + s * 1000L)) + ".jpg").mkdirs());
        }
        click(R.id.photoImage);
        awaitPhotoAsks(1);
        answerPhoto();
        // The failed write is toasted as not saved instead of taken.
        assertToast(R.string.picture_not_saved);
    }

    @Test
    public void automaticPhotosAreAskedForOnTheInterval() throws Exception {
        // With "1" as the interval, the test expects the first automatic ask no sooner than 0.9 s
        // after open, then a second ask after answering it.
        settings().putString("auto_taking_photos_preference", "1").commit();
        long start = System.nanoTime();
        open(null);
        awaitPhotoAsks(1);
        assertTrue(System.nanoTime() - start > 900000000L);
        answerPhoto();
        assertEquals(1, files(".jpg").length);
        awaitPhotoAsks(2);
    }

    @Test
    public void toolButtonsReachTheirHandlers() throws Exception {
        // Declares flash and a front camera so those buttons have something to act on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        // Sets zoom and exposure limits on camera 0's parameters; the assertions read this object,
        // so the activity's changes must land in it.
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        params.set("max-exposure-compensation", "2");
        open(null);
        // A surface size, so the activity starts its preview before the buttons are used.
        shadowOf((android.view.SurfaceView) activity.findViewById(R.id.videoView1)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);

        click(R.id.zoomInButton);
        click(R.id.zoomInButton);
        // Two zoom-ins from 0 give 20 and one zoom-out gives 10: steps of 10 under max-zoom 30.
        assertEquals(20, params.getZoom());
        click(R.id.zoomOutButton);
        assertEquals(10, params.getZoom());
        click(R.id.flashButton);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        click(R.id.nightModeButton);
        // Night mode sets exposure compensation to its maximum of 2.
        assertEquals(2, params.getExposureCompensation());
        click(R.id.soundButton);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sound_preference", true));
        click(R.id.changeCameraButton);
        // Switching cameras opens camera 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        click(R.id.recordImage);
        // Locking during a recording is pro only; the next tap on record stops the recording.
        click(R.id.lockButton);
        assertToast(R.string.option_in_pro);
        click(R.id.recordImage);

        click(R.id.screenRotationButton);
        // Rotation stores 90 as the orientation and restarts the screen: this activity finishes
        // and a new RecordingActivity starts.
        assertEquals("90", PreferenceManager.getDefaultSharedPreferences(app).getString("cam_orientation_preference", null));
        assertTrue(activity.isFinishing());
        assertEquals(RecordingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void brightnessDialogStoresValueAndWindowFollows() {
        open(null);
        // With no saved value the window brightness is 0.8.
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        click(R.id.brightnessButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((SeekBar) dialog.findViewById(R.id.brightnessSeekBar)).setProgress(40);
        // Progress 40 is stored as "0.4" under brightness_preference_2 and applied to the window.
        idle();
        assertEquals("0.4", PreferenceManager.getDefaultSharedPreferences(app).getString("brightness_preference_2", null));
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
    }

    @Test
    public void emergencyButtonDialsNumberFromSettings() {
        settings().putString("emergency_number_preference", "999").commit();
        open(null);
        click(R.id.emergencyCallButton);
        // The dial intent uses the number saved in settings, and the screen finishes after
        // starting it.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:999", dial.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutCardTheScreenStillPausesAndGoesBack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open(null);
        // No mounted card: the location line says so, yet pause and back still work.
        assertEquals(app.getString(R.string.no_sd_card), text(R.id.location));
        controller.pause();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedStartGivesTheSoundBack() throws Exception {
        // A plain file sits where the recording folder's parent should be, so the folder cannot be
        // made.
        File blocker = tmp.newFile("blocker");
        settings().putBoolean("disable_shutter_preference", false).putString("path_preference", blocker + "/rec").commit();
        open(null);
        click(R.id.recordImage);
        assertToast(R.string.wrong_path);
        // One second of looper time runs the delayed work; the ringer must then be normal again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
    }

    @Test
    public void routeFileThatCannotBeOpenedStopsRecording() {
        open(null);
        // folders in the way of the route file names of this minute and the next
        for (int m = 0; m < 2; m++) {
            // Folders named like the route file of this minute and the next, so opening it fails
            // whichever minute the start falls in.
            assertTrue(new File(day, new SimpleDateFormat("'video_'HH-mm'.xml'", Locale.US).format(new Date(System.currentTimeMillis() + m * 60000L))).mkdirs());
        }
        click(R.id.recordImage);
        ((Runnable) ReflectionHelpers.getField(activity, "roadTimer")).run();
        // The tick runs directly instead of after a real second, meets the blocked route file and
        // toasts error_write_xml.
        assertToast(R.string.error_write_xml);
        // The write error also stops the recorder.
        assertFalse(ReflectionHelpers.<RoadMediaRecorder>getField(activity, "recorder").isRecording());
    }

    @Test
    public void backWhileRecordingOpensExitDialog() {
        open(null);
        click(R.id.recordImage);
        // Back during a recording opens the exit dialog instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.background_start), View.FIND_VIEWS_WITH_TEXT);
        // Choosing background recording finishes the screen and broadcasts ClickRecordingWidget.
        found.get(0).performClick();
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("ClickRecordingWidget", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void thirdRecordingOfTwoDeletesTheFirst() throws Exception {
        // Keeps two recordings, with names to the second, so three starts give three distinct
        // names.
        settings().putString("record_files_preference", "2").putString("file_name_format_preference", "HH-mm-ss").commit();
        open(null);
        List<File> xml = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // names go by the second: wait for one not used yet
            for (int t = 0; t < 100 && new File(day, new SimpleDateFormat("'video_'HH-mm-ss'.xml'", Locale.US).format(new Date())).exists(); t++) {
                // Waits until the current second's route name is free, at most 100 × 20 ms.
                Thread.sleep(20);
            }
            click(R.id.recordImage);
            File[] made = files(".xml");
            xml.add(made[made.length - 1]);
            // the host's camera writes the video beside it
            assertTrue(new File(made[made.length - 1].getPath().replace(".xml", ".mp4")).createNewFile());
            click(R.id.recordImage);
        }
        // All three names differ; the third start removed the first route and its video and kept
        // the other two.
        assertEquals(3, new HashSet<>(xml).size());
        assertFalse(xml.get(0).exists());
        assertFalse(new File(xml.get(0).getPath().replace(".xml", ".mp4")).exists());
        assertTrue(xml.get(1).exists() && xml.get(2).exists());
        assertEquals(2, files(".mp4").length);
    }

    @Test
    public void warnsOfLowBatteryAndStopsWhenCardIsFull() throws Exception {
        // Sticky, so the activity reads level 20 when it registers for battery changes.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20));
        open(null);
        click(R.id.recordImage);
        // The Timer posts this RoadTimer to the UI thread once a real second; Robolectric's PAUSED
        // queue cannot be looked into, so the test takes the Runnable from the activity to run 111 seconds at once.
        Runnable tick = ReflectionHelpers.getField(activity, "roadTimer");
        // 51 ticks at 20 % give no toast; after the level drops to 19 %, the next 60 ticks bring
        // the low_battery toast with "19".
        for (int i = 0; i <= 50; i++) tick.run();
        assertEquals(0, ShadowToast.shownToastCount());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 19));
        for (int i = 0; i < 60; i++) tick.run();
        assertToast(R.string.low_battery, "19");

        // 256 free and available blocks of 4096 bytes leave 1 MiB.
        ShadowStatFs.registerStats(tmp.getRoot(), 100000, 256, 256);
        // The next tick sees the full card, toasts it and shows no_memory on the location line.
        tick.run();
        assertToast(R.string.lack_of_disc_space);
        assertEquals(app.getString(R.string.no_memory), text(R.id.location));
        // A new start on the full card is refused with empty_card_space.
        click(R.id.recordImage);
        assertToast(R.string.empty_card_space);
    }
}

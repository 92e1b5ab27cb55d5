/*
 * Drives RecordingService the ways the app starts it: MainActivity's background panel, the
 * home-screen widget, and pro broadcasts. After each start, startAsAndroid builds the requested
 * service from the last started intent and lists it as running in ActivityManager. It also calls
 * surfaceCreated on every SurfaceView the service added to the window manager. The tests then
 * check the notification, toasts, widget image, sent broadcasts, and that a bad path, no free
 * space or a busy camera make the service stop itself. setUp mounts external storage with free
 * space before each test.
 */
package pl.com.solrolia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import pl.com.solrolia.FakeStore;
import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.activities.MainActivity;
import pl.com.solrolia.widgets.WidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers 50000 free blocks of 100000, enough for the space checks to pass.
        // noFreeSpaceStopsTheService replaces this with 100.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // Cleared so startAsAndroid picks up only the service this test requests.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void backgroundPanelRecordsUntilTappedAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = main.findViewById(R.id.backgroundTextView);
        // The label changes on the tap, before the service is built below.
        main.findViewById(R.id.background_panel).performClick();
        assertEquals(app.getString(R.string.stop_recording), text.getText().toString());

        ServiceController<RecordingService> service = startAsAndroid();
        // One second on the main looper clock lets the started recording write into today's folder
        // and update its notification.
        idle(1);
        // The folder is named by today's date formatted as year-month-day under the configured
        // path.
        File day = new File(MyApplication.getPreferencesLoader().getPath(), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        assertTrue(day.list()[0].endsWith(".xml"));
        // The notification with id 10001 keeps RemoteViews; applying them inflates a real view to
        // read and click.
        View notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(10001).contentView.apply(app, null);
        // Only the start of the elapsed-time text is checked, so any time beginning 00:0 passes.
        assertTrue(((TextView) notification.findViewById(R.id.title)).getText().toString().startsWith("[" + app.getString(R.string.recording) + "] 00:0"));
        // the lock button is pro only; power loss is ignored while autostop_preference is off
        notification.findViewById(R.id.lockButton).performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Runs the click and the broadcast delivery queued on the main looper.
        idle(0);
        assertEquals(app.getString(R.string.option_in_pro), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // A second tap asks Android to stop the service, which is recorded rather than run.
        main.findViewById(R.id.background_panel).performClick();
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.icon_background), text.getText().toString());
    }

    @Test
    public void serviceStoppingItselfResetsMainScreen() throws Exception {
        // A plain file at this name makes blocker/rec impossible to create as a directory.
        File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
        assertTrue(blocker.createNewFile());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("path_preference", blocker + "/rec")
                .putBoolean("disable_shutter_preference", false).commit();
        MyApplication.getPreferencesLoader().load();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.background_panel).performClick();

        ServiceController<RecordingService> service = startAsAndroid();
        // The bad path gives the wrong_path toast during startAsAndroid, before any idling.
        assertEquals(app.getString(R.string.wrong_path), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The service is removed from ActivityManager's running list before it is destroyed.
        running(false);
        service.destroy();
        // Delivers what the destroy queued, so the main screen label can reset.
        idle(0);
        assertEquals(app.getString(R.string.icon_background), ((TextView) main.findViewById(R.id.backgroundTextView)).getText().toString());
        // the sound muted for the start is back, and the destroyed service's timer is gone
        idle(5);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void noFreeSpaceStopsTheService() {
        // Only 100 of 100000 blocks are free, which the service answers with the empty_card_space
        // toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.background_panel).performClick();
        ServiceController<RecordingService> service = startAsAndroid();
        assertEquals(app.getString(R.string.empty_card_space), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Every Camera.open() throws, so the service shows camera_error and stops itself.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraStopsTheService() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.background_panel).performClick();
        ServiceController<RecordingService> service = startAsAndroid();
        assertEquals(app.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void widgetTogglesRecording() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget_recording);
        // Tapping the widget button requests the service, and startAsAndroid then builds it.
        widgets.getViewFor(widget).findViewById(R.id.widgetButton).performClick();
        startAsAndroid();
        idle(0);
        // The widget shows the disabled image while recording.
        assertEquals(R.drawable.a1_disabled, widgetImage(widgets, widget));

        // the notification's stop button is a second click on the widget
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001)
                .contentView.apply(app, null).findViewById(R.id.stopButton).performClick();
        idle(0);
        // Stopping goes through Android, so the stop is recorded as a stopped service.
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.a1, widgetImage(widgets, widget));
        // REFRESH_ICONS is counted over the whole test, so the start and the stop together must
        // send exactly 2.
        int refreshes = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            refreshes += "REFRESH_ICONS".equals(sent.getAction()) ? 1 : 0;
        }
        assertEquals(2, refreshes);
    }

    @Test
    public void proEventsAndPowerLossStopRecording() {
        // FakeStore.ownPro() and autostop_preference enable both the pro broadcasts and stopping
        // on power loss.
        FakeStore.ownPro();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autostop_preference", true).commit();
        // Cleared so startAsAndroid takes the service started by the broadcast below.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("eu.solrolia.pro.START_BACKGROUND_RECORDING"));
        idle(0);
        ServiceController<RecordingService> service = startAsAndroid();
        app.sendBroadcast(new Intent("eu.solrolia.pro.CHECK_RECORDING_STATUS"));
        idle(0);
        // Unlike the free receiver test, the service is created and listed as running here, so the
        // reply reports recording. The default is false, so the extra must be true.
        assertTrue(lastBroadcast("eu.solrolia.pro.RECORDING_STATUS").getBooleanExtra("isRecording", false));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The default is true, so this passes only when the stop broadcast carries isReloadTime
        // false.
        assertFalse(lastBroadcast("eu.solrolia.pro.RECORDING_STOPPED").getBooleanExtra("isReloadTime", true));
    }

    /** Starts the service the app asked for, as Android does, and creates its overlay surface. */
    private ServiceController<RecordingService> startAsAndroid() {
        // Runs pending clicks and broadcasts first so the start request has been recorded.
        idle(0);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers one start with flags 0 and start id 1.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
        // Lists the service in ActivityManager so code that asks whether it runs sees it.
        running(true);
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof SurfaceView) {
                // Each callback registered on a SurfaceView's holder gets surfaceCreated by hand,
                // letting the service go on as if its overlay surface were ready.
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(((SurfaceView) view).getHolder());
                }
            }
        }
        return service;
    }

    private void running(boolean on) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RecordingService.class);
        // setServices replaces the whole list: one entry when on, an empty list when off.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(on ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /**
     * Scans every broadcast sent so far and keeps the last one with the given action.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            last = action.equals(sent.getAction()) ? sent : last;
        }
        // Returns null when none matched, so the caller's extra lookup throws and fails the test.
        return last;
    }

    private static int widgetImage(ShadowAppWidgetManager widgets, int widget) {
        ImageView button = widgets.getViewFor(widget).findViewById(R.id.widgetButton);
        // Returns the resource id the button's drawable came from, for comparison with R.drawable
        // ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock by the given seconds and runs every task due by
        // then; 0 runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}

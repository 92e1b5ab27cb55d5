/*
 * Records video in the background through a foreground service. onCreate opens the camera and adds
 * a 1×1 overlay SurfaceView as the preview target. It also sets up the recorder, GPS updates, a
 * once-a-second timer, a broadcast receiver and the foreground notification. onStartCommand adds
 * the notification's stop, photo and lock buttons, and once the surface exists surfaceCreated sets
 * the focus mode and starts recording. Each timer tick refreshes the notification with the elapsed
 * time and a GPS icon, while location fixes are passed to the timer. isRecording guards stopping,
 * and onDestroy saves any running recording before releasing the camera, recorder, listeners and
 * overlay.
 */
package pl.com.solrolia.services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.IOException;

import pl.com.solrolia.Events;
import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.activities.MainActivity;
import pl.com.solrolia.exceptions.WrongPathException;
import pl.com.solrolia.helpers.AudioManagerStatusKeeper;
import pl.com.solrolia.helpers.Logger;
import pl.com.solrolia.helpers.MessageGenerator;
import pl.com.solrolia.helpers.PreferencesLoader;
import pl.com.solrolia.helpers.RoadLocationListener;
import pl.com.solrolia.helpers.RoadMediaRecorder;
import pl.com.solrolia.helpers.RoadTimer;
import pl.com.solrolia.helpers.StopRecordingReceiver;
import pl.com.solrolia.interfaces.AutoStopInterface;
import pl.com.solrolia.interfaces.LocationInterface;
import pl.com.solrolia.interfaces.TimerInterface;
import pl.com.solrolia.widgets.WidgetProvider;

public class RecordingService extends Service implements SurfaceHolder.Callback, LocationInterface, TimerInterface, AutoStopInterface {
    NotificationCompat.Builder mBuilder;
    NotificationChannel channel;
    AudioManagerStatusKeeper amsKeeper = null;
    RoadTimer roadTimer = null;
    Handler timerHandler = null;
    PreferencesLoader preferencesLoader = null;
    StopRecordingReceiver stopRecordingReceiver = null;
    /**
     * onCreate can return before the receiver is registered; this flag lets onDestroy skip
     * unregisterReceiver, which throws for a receiver that was never registered.
     */
    boolean isStopRecordingReceiverRegistered = false;

    /**
     * The same id is given to the builder and, on Android O and later, to the channel it creates,
     * so the notification is posted on that channel.
     */
    private String CHANNEL_ID = "roadRecorder5345646";
    private LocationListener locationListener;
    private LocationManager locManager;
    /**
     * Holds one of "off", "search" or "ok"; setNotification picks the GPS icon from it.
     */
    private String gpsStatus = "off";
    private RoadMediaRecorder recorder = null;
    private SurfaceHolder mSurfaceHolder = null;
    private boolean isRecording = false;
    private NotificationManager notificationManager = null;
    private WindowManager windowManager;
    private SurfaceView mSurfaceView;
    private Camera mCamera;
    private RemoteViews contentView = null;

    @Override
    public void autoStartRecording() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferencesLoader = MyApplication.getPreferencesLoader();
        amsKeeper = new AudioManagerStatusKeeper(getApplicationContext());

        roadTimer = new RoadTimer(getApplicationContext(), this);
        stopRecordingReceiver = new StopRecordingReceiver(getApplicationContext(), this);

        // check for Camera
        try {
            // If opening the camera throws, the service stops and onCreate returns here. No
            // surface, receiver or foreground notification is then set up.
            mCamera = Camera.open();
        } catch (Exception e) {
            MessageGenerator.make(getApplicationContext(), R.string.camera_error);
            e.printStackTrace();
            stopSelf();
            return;
        }
        // Camera.open() returns null on a device without a back-facing camera; all camera setup is
        // then skipped.
        if (mCamera != null) {
            if (preferencesLoader.isNightModeEnabled()) {
                try {
                    // configure night mode
                    Camera.Parameters params = mCamera.getParameters();
                    // Maximum exposure compensation brightens dark scenes. If this block fails,
                    // only a message is shown and the service carries on.
                    params.setExposureCompensation(params.getMaxExposureCompensation());
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                    mCamera.setParameters(params);
                } catch (Exception e) {
                    MessageGenerator.make(getApplicationContext(), R.string.camera_operation_error);
                }
            }
            try {
                // The preference value is passed as the display rotation in degrees, which the
                // camera accepts as 0, 90, 180 or 270.
                mCamera.setDisplayOrientation(preferencesLoader.getReverseCamera());
                mCamera.startPreview();
            } catch (Exception e) {
                MessageGenerator.make(getApplicationContext(), R.string.camera_error);
                e.printStackTrace();
                stopSelf();
                return;
            }
        }

        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        mSurfaceView = new SurfaceView(this);
        int type;
        // From Android O the application overlay type is required for windows drawn over other
        // apps; older versions use the system overlay type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        // A 1×1, non-touchable, non-focusable window gives the camera a preview surface without
        // showing anything or taking input.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                1, 1,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Once the view is in the window its surface is created, and surfaceCreated then starts
        // recording.
        windowManager.addView(mSurfaceView, layoutParams);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        Context applicationContext = getApplicationContext();
        notificationManager = (NotificationManager) applicationContext.getSystemService(NOTIFICATION_SERVICE);

        // Without an SD card the recorder, location manager and timer handler stay null.
        // surfaceCreated makes the same check and returns, so startRecording is not reached.
        if (StaticFunctions.isSdPresent()) {
            recorder = new RoadMediaRecorder(getApplicationContext(), preferencesLoader, true);
            recorder.setCamera(mCamera);
            locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsStatus = "off";
            } else {
                gpsStatus = "search";
            }
            locationListener = new RoadLocationListener(this);
            // Updates are requested only when fine location is granted; otherwise gpsStatus keeps
            // the value set above.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
            timerHandler = new Handler();
            // A delay of 0 runs the first tick at once; runEverySecond then reposts it every 1000
            // ms.
            timerHandler.postDelayed(roadTimer, 0);
        } else {
            MessageGenerator.make(getApplicationContext(), R.string.no_sd_card);
        }

        IntentFilter filters = new IntentFilter();
        filters.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filters.addAction("eu.solrolia.pro.STOP_BACKGROUND_RECORDING");
        filters.addAction("eu.solrolia.pro.CHECK_RECORDING_STATUS");
        // The receiver gets this service as its callback and hears power disconnection and the two
        // actions added above.
        registerReceiver(stopRecordingReceiver, filters);
        isStopRecordingReceiverRegistered = true;
        Intent notificationIntent = new Intent(applicationContext, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, 0);
        // No sound plus only-alert-once keep the per-second notification updates from alerting
        // each time.
        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setTicker(applicationContext.getText(R.string.app__name))
                .setContentIntent(intent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // Notification channels exist only from Android O, where the light colour is set on the
        // channel; on older versions setLights below applies it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "channel";
            String description = "channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            if (preferencesLoader.isRunBackgroundDiode()) {
                channel.setLightColor(getResources().getColor(R.color.orange));
            }

            notificationManager.createNotificationChannel(channel);
        }
        if (preferencesLoader.isRunBackgroundDiode()) {
            mBuilder.setLights(getResources().getColor(R.color.orange), 1000, 1000);
        }
        // The foreground notification uses id 10001; setNotification posts under that id to
        // replace it, and onDestroy cancels it.
        startForeground(10001, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A start while recording leaves the notification as it is, so its buttons are built only
        // once per recording session.
        if (!isRecording) {
            Context applicationContext = getApplicationContext();

            Intent buttonIntent = new Intent(applicationContext, WidgetProvider.class);
            buttonIntent.setAction("ClickRecordingWidget");
            PendingIntent stopIntent = PendingIntent.getBroadcast(applicationContext, 0, buttonIntent, 0);
            PendingIntent photoIntent = PendingIntent.getBroadcast(applicationContext, 0, new Intent("takePicture"), 0);
            PendingIntent lockIntent = PendingIntent.getBroadcast(applicationContext, 0, new Intent("KEEP_FILE"), 0);

            contentView = new RemoteViews(getPackageName(), R.layout.notification_recording);
            contentView.setOnClickPendingIntent(R.id.stopButton, stopIntent);

            contentView.setOnClickPendingIntent(R.id.photoButton, photoIntent);
            contentView.setOnClickPendingIntent(R.id.lockButton, lockIntent);
            setNotification(getResources().getString(R.string.initialization));
        }

        return START_STICKY;
    }

    private void setNotification(String notificationText) {
        // Nothing is shown until onStartCommand has built contentView, or if onCreate returned
        // before the builder and manager were set.
        if (mBuilder == null || notificationManager == null || contentView == null) {
            return;
        }
        contentView.setTextViewText(R.id.title, notificationText);
        Log.e("SolroLia", notificationText);

        // In "search" the icon blinks with the timer: on an even second such as 4 it shows the
        // fixed icon, on an odd one such as 5 the not-fixed icon. Any other status leaves the icon
        // unchanged.
        switch (gpsStatus) {
            case "ok":
                contentView.setImageViewResource(R.id.gpsStatusImage, R.drawable.ic_gps_fixed_black_24dp);
                break;
            case "off":
                contentView.setImageViewResource(R.id.gpsStatusImage, R.drawable.ic_gps_off_black_24dp);
                break;
            case "search":
                if (roadTimer.getSeconds() % 2 == 0) {
                    contentView.setImageViewResource(R.id.gpsStatusImage, R.drawable.ic_gps_fixed_black_24dp);
                } else {
                    contentView.setImageViewResource(R.id.gpsStatusImage, R.drawable.ic_gps_not_fixed_black_24dp);
                }
        }

        mBuilder.setContent(contentView);
        notificationManager.notify(10001, mBuilder.build());
    }

    @Override
    public void autoStopRecording() {
        // Stopping first saves the file before stopSelf leads to onDestroy releasing the camera.
        if (isRecording) {
            stopRecording();
        }
        stopSelf();

        // ask the widget to refresh its recording button
        Intent buttonIntent = new Intent(getApplicationContext(), WidgetProvider.class);
        buttonIntent.setAction("UpdateRecordingWidget");
        getApplicationContext().sendBroadcast(buttonIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean startRecording() {
        // check if there is free space on the storage
        long sdAvailableSize = StaticFunctions.checkDiskSpace(preferencesLoader.getPath());
        // At 1 or less nothing is recorded and false is returned, so surfaceCreated stops the
        // service.
        if (sdAvailableSize > 1) {
            // Every return path below unmutes again, so mute and unmute stay paired.
            amsKeeper.mute();
            try {
                // The timer is reset with the recorder's text file path only after prepare
                // succeeds. isRecording becomes true only after start succeeds, so any exception
                // leaves the service marked as not recording.
                recorder.prepare(mCamera, mSurfaceHolder);
                roadTimer.reset(recorder.getTextFilePath());
                recorder.start();
                isRecording = true;
                roadTimer.setRecording(true);
            } catch (IOException e) {
                MessageGenerator.make(getApplicationContext(), R.string.busy_device);
                amsKeeper.unmute();
                return false;
            } catch (WrongPathException e) {
                MessageGenerator.make(getApplicationContext(), R.string.wrong_path);
                amsKeeper.unmute();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SolroLia", e.toString());
                MessageGenerator.make(getApplicationContext(), R.string.wrong_settings);
                amsKeeper.unmute();
                return false;
            }

            Logger.debug("Recording started: " + isRecording);
            amsKeeper.unmute();
            Events.INSTANCE.sendStartRecordingIntent(getApplicationContext(), roadTimer.isReloadTime());
        } else {
            MessageGenerator.make(getApplicationContext(), R.string.empty_card_space);
            return false;
        }
        return true;

    }

    @Override
    public void onDestroy() {
        if (stopRecordingReceiver != null && isStopRecordingReceiverRegistered == true) {
            unregisterReceiver(stopRecordingReceiver);
            isStopRecordingReceiverRegistered = false;
        }
        // A running recording is stopped and saved while the camera is still held; it is released
        // further down.
        if (isRecording) {
            stopRecording();
            if (preferencesLoader.isStartStopNotification()) {
                MessageGenerator.make(getApplicationContext(), R.string.recording_stopped);
            }
        }

        sendBroadcast(new Intent("solrolia.intent.action.ACTION_RECORDING_STOPPED"));

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }

        if (notificationManager != null) {
            notificationManager.cancel(10001);
        }

        if (recorder != null) {
            recorder.release();
        }

        if (locManager != null) {
            // Stops GPS callbacks that would otherwise keep updating the timer after the service
            // is gone.
            locManager.removeUpdates(locationListener);
        }

        // The timer reposts itself on every tick, recording or not.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(roadTimer);
        }

        if (mSurfaceView != null) {
            // mSurfaceView is non-null only when onCreate got past camera setup, and windowManager
            // is set just before it, so the overlay is always removed with the manager that added
            // it.
            windowManager.removeView(mSurfaceView);
        }
        super.onDestroy();
    }

    // job to do every second - only if record started successful
    @Override
    public void runEverySecond(int seconds, boolean diskSpaceNotAvailable, int fixState) {
        // Only a running recording updates the notification. diskSpaceNotAvailable shows the
        // low-space message and then stops the recording.
        if (isRecording) {
            setNotification("[" + getResources().getString(R.string.recording) + "] " + roadTimer.getTimeToShow());
            if (diskSpaceNotAvailable) {
                // This message replaces the elapsed time shown by the line above in the same tick.
                setNotification(getResources().getString(R.string.lack_of_disc_space));
                stopRecording();
            }
        }
        timerHandler.postDelayed(roadTimer, 1000); // loop
    }


    @Override
    public void onStatusChanged() {
    }

    @Override
    public void onProviderEnabled() {
        // Enabling the provider does not give a fix; the icon blinks until onLocationChanged
        // reports one.
        gpsStatus = "search";
    }

    @Override
    public void onProviderDisabled() {
        gpsStatus = "off";
    }

    // when location is changed auto set it in roadTimer for current recording
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            gpsStatus = "ok";
            // Coordinates and speed go to the timer, which holds the data for the current
            // recording.
            roadTimer.setLocationData(location.getLatitude(), location.getLongitude(), location.getSpeed());
        }
    }

    @Override
    public void stopRecording() {
        // Clearing isRecording first makes repeated calls, from onDestroy, autoStopRecording or
        // restartRecording, do nothing.
        if (isRecording) {
            isRecording = false;
            roadTimer.setRecording(false);
            // stop threads
            timerHandler.removeCallbacks(roadTimer);
            // stop recorder - save file
            amsKeeper.mute();
            recorder.stopRecord();
            Events.INSTANCE.sendStopRecordingIntent(getApplicationContext(), roadTimer.isReloadTime());
            // lock the camera again after recording
            mCamera.lock();
            amsKeeper.unmute();
        }
    }

    @Override
    public void restartRecording() {
        // startRecording reports failure through its return value, which is not checked here; only
        // thrown exceptions are caught.
        stopRecording();
        try {
            startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Keeps the latest holder so a later startRecording, such as one from restartRecording,
        // prepares against the current surface.
        this.mSurfaceHolder = holder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!StaticFunctions.isSdPresent()) {
            setNotification(getResources().getString(R.string.no_sd_card));
            return;
        }

        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                // A focus mode is applied only when the device has autofocus and the preference
                // contains neither "off" nor "continuous-video". For example "auto" is set, while
                // "continuous-video" leaves the camera's default.
                if (!preferencesLoader.getFocus().contains("off") &&
                        (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
                        && !preferencesLoader.getFocus().contains("continuous-video")) {
                    parameters.setFocusMode(preferencesLoader.getFocus());
                }

                mCamera.setParameters(parameters);
                mCamera.setPreviewDisplay(holder);

            } catch (Exception e) {
                // A failure here is only printed, and recording is still attempted below.
                e.printStackTrace();
            }
            mSurfaceHolder = holder;
            // If starting fails, the service stops itself; on success the optional started message
            // is shown.
            boolean startRecording = startRecording();
            if (!startRecording) {
                stopSelf();
            } else {
                if (preferencesLoader.isStartStopNotification()) {
                    MessageGenerator.make(getApplicationContext(), R.string.recording_started);
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (mCamera != null) {
            // Only the preview is stopped here; the camera itself is released in onDestroy.
            mCamera.stopPreview();
        }
    }

    @Override
    public void sendRecordingStatus() {
        // Broadcasts the current isRecording value, so other parts of the app can query whether a
        // recording is running.
        Events.INSTANCE.sendRecordingStatusIntent(getApplicationContext(), isRecording);
    }
}

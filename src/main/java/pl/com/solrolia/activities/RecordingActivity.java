/*
 * Runs the camera recording screen. It opens the chosen hardware camera, shows its preview on the
 * video surface, and starts or stops recording through the recorder helper while showing elapsed
 * time, speed, free disk space and a GPS status line. onCreate builds the helpers, reads the
 * launch extras and wires the buttons; onResume opens the camera, requests GPS updates and
 * registers the stop-recording receiver; onPause undoes these and stops any active recording,
 * remembering to restart it. surfaceChanged applies focus and zoom settings and performs any
 * pending automatic start once the surface exists. A one-second timer posts the road timer to the
 * UI thread, and the shared gpsStatus string is what refreshGpsStatus turns into an icon and a
 * text.
 */
package pl.com.solrolia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joaquimley.faboptions.FabOptions;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pl.com.solrolia.Events;
import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.dialogs.BrightnessDialog;
import pl.com.solrolia.dialogs.ErrorDialog;
import pl.com.solrolia.dialogs.ExitDialog;
import pl.com.solrolia.exceptions.WrongPathException;
import pl.com.solrolia.helpers.AudioManagerStatusKeeper;
import pl.com.solrolia.helpers.LocationAsyncTask;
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

/**
 * Class for displaying activity for recording at camera screen.
 * Note: This controller is responsible for recording process (videos and photos).
 */
public class RecordingActivity extends AppCompatActivity implements SurfaceHolder.Callback, LocationInterface, TimerInterface, AutoStopInterface {

    //class fields
    private Camera mCamera;
    /**
     * Set only when an SD card is present, so onResume and onPause check it for null before
     * requesting or removing location updates.
     */
    private LocationManager locManager;
    private AudioManagerStatusKeeper amsKeeper = null;
    private RoadTimer roadTimer = null;
    private LocationListener locationListener;
    private StopRecordingReceiver stopRecordingReceiver = null;
    private PreferencesLoader preferencesLoader = null;
    /**
     * Created only in the SD-card branch of onCreate; it fires immediately and then every 1000 ms,
     * and is cancelled in onDestroy.
     */
    private Timer myTimer = null;
    /**
     * Listens for REFRESH_BRIGHTNESS; registered at the end of onCreate and unregistered in
     * onDestroy, where a null value means onCreate returned early.
     */
    private BroadcastReceiver bcr = null;
    /**
     * Changed in steps of 10 by the zoom buttons and kept between 0 and maxZoomLevel.
     */
    private int currentZoomLevel = 0;
    /**
     * Stays 0 until surfaceChanged reads the camera's maximum zoom, so before that the zoom-in
     * check 0 + 10 < 0 fails and the button does nothing.
     */
    private int maxZoomLevel = 0;
    /**
     * Defaults to 0, can be overridden by the cameraId extra, and changeCamera toggles it between
     * 0 and 1.
     */
    private int currentCameraId = 0;
    /**
     * ButterKnife fills these views during ButterKnife.bind in onCreate; they are null before that
     * call.
     */
    @BindView(R.id.space)
    protected TextView space = null;
    @BindView(R.id.speed)
    protected TextView speed = null;
    @BindView(R.id.timeText)
    protected TextView timeText = null;
    @BindView(R.id.gpsStatusImage)
    protected ImageView gpsStatusImage = null;
    @BindView(R.id.location)
    protected TextView location = null;
    /**
     * Read from the startAutomatically extra and cleared by surfaceChanged after its one automatic
     * start.
     */
    private boolean autoStart = false;
    /**
     * Read from the autoStart extra, only when StaticFunctions.isPro() is true, and consumed the
     * same way as autoStart.
     */
    private boolean autoStartEvent = false;
    /**
     * Set in onPause when a recording was running, so that the next surfaceChanged restarts it,
     * then cleared.
     */
    private boolean startRecordingAfterRender = false;
    /**
     * These flags record whether night mode and the torch are on, so each button press flips the
     * camera setting and its icon.
     */
    private boolean isNightMode = false;
    private boolean isFlashlight = false;
    private RoadMediaRecorder recorder = null;
    private SurfaceHolder holder = null;
    private ImageView recordImage = null;
    private FabOptions fabOptions = null;
    /**
     * The status strings drive refreshGpsStatus through a string-to-code mapping; gpsStatus starts
     * as off until onCreate checks the provider.
     */
    private final static String STATUS_OK = "ok";
    private final static String STATUS_SEARCH = "search";
    private final static String STATUS_OFF = "off";
    private final static String STATUS_NO_SD_CARD = "noSdCard";
    private final static String STATUS_NO_SPACE = "noSpace";
    private String gpsStatus = STATUS_OFF;

    /**
     * Creates activity.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences loader must be assigned first because setBrightness and setOrientation,
        // called just below, both read it.
        preferencesLoader = MyApplication.getPreferencesLoader();
        amsKeeper = new AudioManagerStatusKeeper(getApplicationContext());
        roadTimer = new RoadTimer(getApplicationContext(), this);
        stopRecordingReceiver = new StopRecordingReceiver(getApplicationContext(), this);
        setBrightness();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The autoStart extra is honoured only when isPro() is true; startAutomatically is
            // honoured in every case.
            if (StaticFunctions.isPro()) {
                this.autoStartEvent = extras.getBoolean("autoStart", false);
            }
            if (extras.containsKey("cameraId")) {
                this.currentCameraId = extras.getInt("cameraId");
            }
            if (extras.containsKey("startAutomatically")) {
                autoStart = extras.getBoolean("startAutomatically");
            }
        }
        // The orientation is requested before setContentView so that the layout is inflated in
        // that orientation.
        setOrientation();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_recording);
        ButterKnife.bind(this);
        fabOptions = findViewById(R.id.fab_options);
        fabOptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each case matches the id of a button inside the floating options menu; ids that
                // are not listed are ignored.
                switch (v.getId()) {
                    case R.id.brightnessButton:
                        BrightnessDialog brightnessDialog = new BrightnessDialog(RecordingActivity.this);
                        brightnessDialog.getWindow().setBackgroundDrawableResource(R.color.ab_bg_black);
                        brightnessDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        brightnessDialog.show();
                        break;
                    case R.id.changeCameraButton:
                        changeCamera();
                        break;
                    case R.id.emergencyCallButton:
                        callEmergency();
                        break;
                    case R.id.flashButton:
                        runFlashLight();
                        break;
                    case R.id.lockButton:
                        keepCurrentVideo();
                        break;
                    case R.id.nightModeButton:
                        runNightMode();
                        break;
                    case R.id.soundButton:
                        preferencesLoader.changeSoundPreference();
                        // After toggling, the icon shows the action the next tap would take:
                        // mic-off while sound is on, mic while it is off.
                        ImageView soundIcon = fabOptions.findViewById(R.id.soundButton);
                        soundIcon.setImageResource(preferencesLoader.isSound() ? R.drawable.ic_mic_off_white_24dp : R.drawable.ic_mic_white_24dp);
                        break;
                    case R.id.zoomInButton:
                        // With maxZoomLevel 30, a tap at 10 goes to 20 because 20 < 30, but a tap
                        // at 20 is refused because 30 is not below 30, so the level stays strictly
                        // under the maximum.
                        if (currentZoomLevel + 10 < maxZoomLevel) {
                            currentZoomLevel = currentZoomLevel + 10;
                            setZoom(currentZoomLevel);
                        }
                        break;
                    case R.id.zoomOutButton:
                        // Levels only move in steps of 10 from 0, so zooming out always lands
                        // exactly on 0 and never goes negative.
                        if (currentZoomLevel - 10 >= 0) {
                            currentZoomLevel = currentZoomLevel - 10;
                            setZoom(currentZoomLevel);
                        }
                        break;
                    case R.id.screenRotationButton:
                        // Stores 90 when the screen is currently landscape and 0 otherwise, then
                        // restarts the activity with the same intent so that onCreate reapplies
                        // orientation; the extras such as cameraId are kept.
                        String orientation = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "90" : "0";
                        preferencesLoader.set("cam_orientation_preference", orientation);
                        Intent i = getIntent();
                        finish();
                        startActivity(i);
                }
            }
        });
        // Keeps the display on for the whole time the screen is shown, including during long
        // recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        VideoView videoSurface = findViewById(R.id.videoView1);
        // Without the video surface there is nothing to preview into; returning here skips the
        // timer and the receiver registration, which is why onDestroy checks both for null.
        if (videoSurface == null) {
            finish();
            return;
        }
        LinearLayout speedPanel = findViewById(R.id.speedPanel);
        speedPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the stored speed preference and redraws the speed at once instead of
                // waiting for the next location update.
                preferencesLoader.changeSpeedPreference();
                speed.setText(roadTimer.getSpeed());
            }
        });
        LinearLayout detailsPanel = findViewById(R.id.detailsPanel);
        detailsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system location settings so the user can switch GPS on.
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
            }
        });
        speed.setText(roadTimer.getSpeed());
        timeText.setText(roadTimer.getTimeToShow());
        ImageView photoImage = findViewById(R.id.photoImage);
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo button does nothing when no SD card was found, because the recorder is
                // never created in that case.
                if (recorder != null) {
                    recorder.takePhoto(true);
                }
            }
        });
        recordImage = findViewById(R.id.recordImage);
        recordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the options menu first, because refreshMenu will swap its button set when
                // recording starts or stops.
                fabOptions.close();
                if (recorder != null) {
                    if (recorder.isRecording()) {
                        stopRecording();
                    } else {
                        startRecordingAndUpdateMenu();
                    }
                }
            }
        });
        // Everything that needs storage (the surface callback, recorder, disk space text, GPS and
        // the tick timer) is set up only when an SD card is present; otherwise only the status
        // text reports the missing card.
        if (StaticFunctions.isSdPresent()) {
            this.holder = videoSurface.getHolder();
            // Registering this activity as the callback is what makes surfaceChanged attach the
            // preview and run any pending automatic start.
            holder.addCallback(this);
            this.recorder = new RoadMediaRecorder(getApplicationContext(), preferencesLoader, false);
            try {
                // Shows free space over total space for the recorder's output path; a bad path
                // only leaves the text unchanged.
                space.setText(StaticFunctions.getAvailableDiskSpaceForHumans(getApplicationContext(), recorder.getPath()) + "/" + StaticFunctions.getDiskSpaceForHumans(getApplicationContext(), recorder.getPath()));
            } catch (WrongPathException e) {
                e.printStackTrace();
            }
            locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // A disabled GPS provider gives the off status; an enabled provider, or a null
            // LocationManager, gives search until a fix arrives.
            if (locManager != null && !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsStatus = STATUS_OFF;
            } else {
                gpsStatus = STATUS_SEARCH;
            }
            refreshGpsStatus();
            locationListener = new RoadLocationListener(this);
            myTimer = new Timer();
            // TimerTask runs on a background thread, so the road timer Runnable is posted with
            // runOnUiThread, where it can touch views; the first run is immediate and each later
            // one follows 1000 ms after.
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(roadTimer);
                }

            }, 0, 1000L);
        } else {
            gpsStatus = STATUS_NO_SD_CARD;
            refreshGpsStatus();
            MessageGenerator.make(getApplicationContext(), R.string.no_sd_card);
        }
        // Picks the idle or recording button set to match the recorder state; at this point
        // nothing is recording yet.
        refreshMenu();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH_BRIGHTNESS");
        // Lets other components ask this screen to reapply the stored brightness by broadcasting
        // REFRESH_BRIGHTNESS.
        this.bcr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    return;
                }
                if ("REFRESH_BRIGHTNESS".equals(intent.getAction())) {
                    setBrightness();
                }
            }
        };
        registerReceiver(bcr, intentFilter);
    }

    /**
     * Sets brightness on recording screen.
     */
    private void setBrightness()
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Starts from the system brightness and overrides it only when the stored value is
        // positive, so 0.5 gives half brightness and 0 or below keeps the system level.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        if(preferencesLoader.getBrightness() > 0) {
            lp.screenBrightness = preferencesLoader.getBrightness();
        }
        getWindow().setAttributes(lp);
    }

    /**
     * Sets device orientation.
     */
    private void setOrientation()
    {
        // A stored value of 90 gives portrait and 180 gives reverse landscape; every other value,
        // including 0, gives landscape.
        if(preferencesLoader.getReverseCamera() == 90) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (preferencesLoader.getReverseCamera() == 180) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Runs video recording and updates option menu.
     */
    private void startRecordingAndUpdateMenu()
    {
        try {
            // The GPS line is refreshed only after a successful start; any exception thrown while
            // starting is printed and swallowed, so callers never see it.
            if(startRecording()) {
                refreshGpsStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs keep current video operation (protected from deletion).
     */
    private void keepCurrentVideo()
    {
        // Marking the video as kept only makes sense while a file is being written, so the call
        // does nothing when idle.
        if(recorder != null && recorder.isRecording()) {
            recorder.keepCurrentVideo();
        }
    }

    /**
     * Changes night mode and updated settings in menu.
     */
    private void runNightMode()
    {
        if (mCamera == null) {
            return;
        }
        Parameters params;
        try {
            // getParameters throws when the camera is not usable; that failure is logged and the
            // flag and icon stay unchanged.
            params = mCamera.getParameters();
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return;
        }
        // Turning night mode off resets exposure compensation to 0 but leaves white balance as it
        // is; turning it on sets the maximum compensation and automatic white balance.
        if (isNightMode) {
            params.setExposureCompensation(0);
            isNightMode = false;
            ImageView nightMode = fabOptions.findViewById(R.id.nightModeButton);
            nightMode.setImageResource(R.drawable.ic_nightmode);
        } else {
            params.setExposureCompensation(params.getMaxExposureCompensation());
            params.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
            isNightMode = true;
            ImageView nightMode = fabOptions.findViewById(R.id.nightModeButton);
            nightMode.setImageResource(R.drawable.ic_nightmode_off);
        }
        // The flag and icon have already flipped here, so a failure in setParameters shows a toast
        // but does not revert them.
        try {
            mCamera.setParameters(params);
        } catch (Exception e) {
            MessageGenerator.make(getApplicationContext(), R.string.camera_operation_error);
        }
    }

    /**
     * Runs flashlight and updated settings in menu.
     */
    private void runFlashLight()
    {
        if (mCamera == null) {
            return;
        }
        Parameters params;
        try {
            params = mCamera.getParameters();
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return;
        }
        // Torch mode keeps the flash lit continuously, which suits video; the icon then shows the
        // action that would switch it off.
        if (isFlashlight) {
            params.setFlashMode(Parameters.FLASH_MODE_OFF);
            isFlashlight = false;
            ImageView flashLightImage = fabOptions.findViewById(R.id.flashButton);
            flashLightImage.setImageResource(R.drawable.ic_flash);
        } else {
            params.setFlashMode(Parameters.FLASH_MODE_TORCH);
            isFlashlight = true;
            ImageView flashLightImage = fabOptions.findViewById(R.id.flashButton);
            flashLightImage.setImageResource(R.drawable.ic_flash_off);
        }
        try {
            mCamera.setParameters(params);
        } catch (Exception e) {
            MessageGenerator.make(getApplicationContext(), R.string.camera_operation_error);
        }
    }

    /**
     * Sets zoom to camera
     * @param value
     */
    private void setZoom(int value)
    {
        // Does nothing without an open camera; the value is not range-checked here because the
        // zoom buttons keep it within 0 and maxZoomLevel.
        if (mCamera == null) {
            return;
        }
        try {
            android.hardware.Camera.Parameters params = mCamera.getParameters();
            params.setZoom(value);
            mCamera.setParameters(params);
        } catch (Exception e) {
            MessageGenerator.make(getApplicationContext(), R.string.camera_operation_error);
        }
    }

    /**
     * Method which runs after surface changed.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            android.hardware.Camera.Parameters params = null;
            try {
                params = mCamera.getParameters();
                // Focus is applied only when the focus preference does not contain off and the
                // device reports autofocus hardware.
                if (!preferencesLoader.getFocus().contains("off") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                    // A continuous-video focus mode is skipped on devices older than Gingerbread;
                    // any other mode is applied.
                    if(!(StaticFunctions.isGreaterEqualApi(Build.VERSION_CODES.GINGERBREAD)) && preferencesLoader.getFocus().contains("continuous-video")) {
                        //do nothing!
                    } else {
                        params.setFocusMode(preferencesLoader.getFocus());
                        mCamera.setParameters(params);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // params stays null when getParameters threw, and in that case the zoom buttons are
            // hidden just as when zoom is unsupported.
            if (params != null && params.isZoomSupported()) {
                maxZoomLevel = params.getMaxZoom();
            } else {
                fabOptions.findViewById(R.id.zoomInButton).setVisibility(View.GONE);
                fabOptions.findViewById(R.id.zoomOutButton).setVisibility(View.GONE);
            }
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Evaluates as (isPro() && autoStartEvent) || autoStart; both flags are cleared so a
            // later surface change does not start a second recording.
            if (StaticFunctions.isPro() && autoStartEvent || autoStart) {
                startRecordingAndUpdateMenu();
                autoStartEvent = false;
                autoStart = false;
            }
            // Restarts a recording that onPause stopped, now that the new camera and the surface
            // are both ready.
            if (startRecordingAfterRender) {
                startRecordingAndUpdateMenu();
                startRecordingAfterRender = false;
            }
        }
    }

    /**
     * Method which runs after surface creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //do nothing
    }

    /**
     * Method which runs after surface destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the preview stops here; the camera itself is released in onPause.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Run on activity resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Records app-wide that this screen is in the foreground; onPause clears it.
        MyApplication.setIsRecordingActivityShown(true);
        if (locManager != null) {
            // Updates are requested only if fine location permission is already granted; a minimum
            // time and distance of 0 deliver every GPS fix.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
        }
        openCamera();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction("eu.solrolia.pro.STOP_RECORDING");
        intentFilter.addAction("eu.solrolia.pro.START_RECORDING");
        intentFilter.addAction("eu.solrolia.pro.CHECK_RECORDING_STATUS");
        // Registered here and unregistered in onPause so that each registration has exactly one
        // matching removal.
        registerReceiver(stopRecordingReceiver, intentFilter);
    }

    /**
     * Turns on a selected camera.
     */
    private void openCamera()
    {
        try {
            // If opening fails, the activity shows a toast and finishes; mCamera then stays null
            // and the second block is skipped.
            mCamera = Camera.open(currentCameraId);
            mCamera.setPreviewDisplay(holder);
        } catch(Exception e) {
            MessageGenerator.make(getApplicationContext(), R.string.camera_error);
            e.printStackTrace();
            this.finish();
        }
        try {
            if (mCamera != null) {
                // The display orientation comes from the same stored preference that
                // setOrientation uses to choose the screen orientation.
                mCamera.setDisplayOrientation(preferencesLoader.getReverseCamera());
                mCamera.startPreview();
                Logger.error("hasPreview");
                if (recorder != null) {
                    // The recorder receives the new camera each time one is opened, because
                    // onPause and changeCamera release the old one.
                    recorder.setCamera(mCamera);
                    Logger.error("setCamera");
                }
            }
        } catch (Exception e) {
            MessageGenerator.make(getApplicationContext(), R.string.camera_error);
            e.printStackTrace();
        }
    }

    /**
     * Run on activity pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.setIsRecordingActivityShown(false);
        unregisterReceiver(stopRecordingReceiver);
        // Remembers whether a recording was running before stopping it, so that surfaceChanged can
        // restart it after resume.
        startRecordingAfterRender = recorder != null && recorder.isRecording();
        if (startRecordingAfterRender) {
            stopRecording();
        }
        if (mCamera != null) {
            // Releasing the camera lets other apps use it while this screen is paused; nulling it
            // makes the other methods treat the camera as closed.
            mCamera.release();
            mCamera = null;
        }
        if (locManager != null) {
            locManager.removeUpdates(locationListener);
            // Once updates are removed, the last fix is no longer current, so the status goes back
            // to search.
            gpsStatus = STATUS_SEARCH;
            refreshGpsStatus();
        }
    }

    /**
     * Runs on activity destroy.
     */
    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further ticks from being posted to a destroyed activity.
        if(this.myTimer != null) {
            this.myTimer.cancel();
        }
        if (this.recorder != null) {
            this.recorder.release();
        }
        // bcr is null when onCreate returned early, and unregistering a receiver that was never
        // registered would throw.
        if (bcr != null) {
            unregisterReceiver(this.bcr);
        }
        super.onDestroy();
    }

    /**
     * Runs after pressing back button.
     */
    @Override
    public void onBackPressed() {
        // While recording, leaving goes through the exit dialog instead of closing the screen
        // directly.
        if (recorder != null && recorder.isRecording()) {
            ExitDialog exitDialog = new ExitDialog(RecordingActivity.this, this);
            exitDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Run every second.
     */
    @Override
    public void runEverySecond(int totalSeconds, boolean diskSpaceNotAvailable, int fixState) {
        // The recorder is not null here because the timer that drives these ticks exists only in
        // the SD-card branch that also creates the recorder.
        if (recorder.isRecording()) {
            // When disk space runs out during a tick, recording stops and the status line shows no
            // space.
            if (diskSpaceNotAvailable) {
                stopRecording();
                gpsStatus = STATUS_NO_SPACE;
                refreshGpsStatus();
            }
            timeText.setText(roadTimer.getTimeToShow());
            try {
                space.setText(StaticFunctions.getAvailableDiskSpaceForHumans(getApplicationContext(), recorder.getPath()) + "/" + StaticFunctions.getDiskSpaceForHumans(getApplicationContext(), recorder.getPath()));
            } catch(WrongPathException e) {
                e.printStackTrace();
            }
        }
        // A fixState of 2 marks the GPS as fixed, and the line is refreshed only on the change to
        // avoid redrawing every second.
        if (fixState == 2 && !gpsStatus.equals(STATUS_OK)) {
            gpsStatus = STATUS_OK;
            refreshGpsStatus();
        }
        // The address lookup runs on ticks where totalSeconds % 20 == 1, for example 1, 21 and 41,
        // using the coordinates held by the road timer.
        if (gpsStatus.equals(STATUS_OK) && totalSeconds % 20 == 1 && StaticFunctions.isAsyncAvailable()) {
            new LocationAsyncTask(getApplicationContext(), location).execute(roadTimer.getXLoc(), roadTimer.getYLoc());
        }
        // While searching, the icon alternates each second; the tag stores the drawable id because
        // an ImageView cannot report which resource it shows.
        if (gpsStatus.equals(STATUS_SEARCH)) {
            if (gpsStatusImage.getTag() != null && gpsStatusImage.getTag().equals(R.drawable.ic_gps_not_fixed_white_24dp) ) {
                gpsStatusImage.setImageResource(R.drawable.ic_gps_fixed_white_24dp);
                gpsStatusImage.setTag(R.drawable.ic_gps_fixed_white_24dp);
            } else {
                gpsStatusImage.setImageResource(R.drawable.ic_gps_not_fixed_white_24dp);
                gpsStatusImage.setTag(R.drawable.ic_gps_not_fixed_white_24dp);
            }
        }
    }

    /**
     * Provider status changes are ignored; the GPS line is driven by the enabled, disabled and
     * location callbacks.
     */
    @Override
    public void onStatusChanged() {
    }

    /**
     * Restarts last recording.
     */
    @Override
    public void restartRecording() {
        // Stops and then starts again at once; an exception from the restart is printed and
        // swallowed.
        stopRecording();
        try {
            startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts recording.
     * @return true if started successfully
     */
    @Override
    public boolean startRecording() {
        // Returns false without doing anything if a recording is already in progress.
        if (recorder.isRecording()) {
            return false;
        }
        // Any result of 1 or below from the disk space check takes the no-space branch.
        if (StaticFunctions.checkDiskSpace(preferencesLoader.getPath()) > 1) {
            // Sound stays muted while the recorder takes over the camera, and every exit below
            // unmutes before returning.
            amsKeeper.mute();
            if (mCamera != null) {
                // The preview is stopped before the recorder is prepared with the same camera and
                // surface.
                mCamera.stopPreview();
            }
            try {
                recorder.prepare(mCamera, holder);
                // The road timer is reset with the text file path of the new recording before
                // recording starts.
                roadTimer.reset(recorder.getTextFilePath());
                recorder.start();
            } catch (IOException e) {
                MessageGenerator.make(getApplicationContext(), R.string.busy_device);
                e.printStackTrace();
                amsKeeper.unmute();
                return false;
            } catch (WrongPathException e1) {
                MessageGenerator.make(getApplicationContext(), R.string.wrong_path);
                amsKeeper.unmute();
                return false;
            } catch(Exception e2){
                e2.printStackTrace();
                Log.e("SolroLia", e2.toString());
                holder.removeCallback(this);
                try {
                    mCamera.reconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ErrorDialog errorDialog = new ErrorDialog(this, this, recorder);
                errorDialog.show();
                amsKeeper.unmute();
                return false;
            }
            roadTimer.setRecording(true);
            amsKeeper.unmute();
            // The start event is broadcast only after the recorder has started without an
            // exception.
            Events.INSTANCE.sendStartRecordingIntent(getApplicationContext(), roadTimer.isReloadTime());
        } else {
            gpsStatus = STATUS_NO_SPACE;
            refreshGpsStatus();
            MessageGenerator.make(getApplicationContext(), R.string.empty_card_space);
            return false;
        }
        // The menu is switched to the recording buttons only on the success path.
        refreshMenu();
        return true;
    }

    /**
     * Stops recording.
     */
    @Override
    public void stopRecording() {
        // When nothing is recording, only the menu is refreshed.
        if (recorder.isRecording()) {
            amsKeeper.mute();
            roadTimer.setRecording(false);
            recorder.stopRecord();
            Events.INSTANCE.sendStopRecordingIntent(getApplicationContext(), roadTimer.isReloadTime());
            try {
                // reconnect takes the camera back from the recorder, and the preview is then
                // restored with the stored orientation.
                mCamera.reconnect();
                mCamera.setPreviewDisplay(holder);
                mCamera.setDisplayOrientation(preferencesLoader.getReverseCamera());
                mCamera.startPreview();
            } catch (IOException e2) {
                MessageGenerator.make(getApplicationContext(), R.string.camera_error);
                e2.printStackTrace();
            }
            amsKeeper.unmute();
        }
        refreshMenu();
    }

    @Override
    public void onProviderEnabled() {
        // An enabled provider has no fix yet, so the status is search.
        gpsStatus = STATUS_SEARCH;
        refreshGpsStatus();
    }

    @Override
    public void onProviderDisabled() {
        gpsStatus = STATUS_OFF;
        refreshGpsStatus();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // The status becomes fixed here only when not recording; during recording,
            // runEverySecond sets it from fixState.
            if (!(recorder.isRecording()) && !gpsStatus.equals(STATUS_OK)) {
                gpsStatus = STATUS_OK;
                refreshGpsStatus();
            }
            // Location.getSpeed is in metres per second; the road timer formats the speed text
            // that is shown.
            roadTimer.setLocationData(location.getLatitude(), location.getLongitude(), location.getSpeed());
            speed.setText(roadTimer.getSpeed());
        }
    }

    /**
     * Stops recording on request from service.
     */
    @Override
    public void autoStopRecording() {
        // Stops only when a recording is actually in progress, so a stop request that arrives
        // while idle does nothing.
        if (recorder != null && recorder.isRecording()) {
            stopRecording();
        }
    }

    /**
     * Starts recording on request from service.
     */
    @Override
    public void autoStartRecording() {
        // Goes through the wrapper so that a failed start is caught and the GPS line is refreshed
        // on success.
        startRecordingAndUpdateMenu();
    }

    /**
     * Broadcasts whether recording is in progress.
     */
    @Override
    public void sendRecordingStatus()
    {
        // Reports false when there is no recorder, for example when no SD card was found.
        Events.INSTANCE.sendRecordingStatusIntent(getApplicationContext(), recorder != null && recorder.isRecording());
    }

    /**
     * Refreshes recording or paused activity buttons.
     */
    private void refreshMenu()
    {
        // The record button icon and the options menu both follow the recorder state, giving a
        // stop icon and the recording menu while recording.
        if (recorder != null && recorder.isRecording()) {
            recordImage.setImageResource(R.drawable.ic_stop_recording);
            fabOptions.setButtonsMenu(R.menu.recording);
        } else {
            recordImage.setImageResource(R.drawable.ic_videocam);
            fabOptions.setButtonsMenu(R.menu.waiting);
        }
        // Applied after the menu is set, so that the flash button stays hidden on devices without
        // flash hardware.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            fabOptions.findViewById(R.id.flashButton).setVisibility(View.GONE);
        }
    }

    /**
     * Gets gps mode and sets informational icons in right bottom corner.
     */
    private void refreshGpsStatus()
    {
        Logger.error(this.gpsStatus);
        int statusCode;
        // The first switch maps the status string to a code and an unknown string gives -1, which
        // matches no case in the second switch, so the views stay unchanged.
        switch (this.gpsStatus) {
            case STATUS_OK:
                statusCode = 1;
                break;
            case STATUS_OFF:
                statusCode = 0;
                break;
            case STATUS_SEARCH:
                statusCode = 2;
                break;
            case STATUS_NO_SD_CARD:
                statusCode = 3;
                break;
            case STATUS_NO_SPACE:
                statusCode = 4;
                break;
            default:
                statusCode = -1;
                break;
        }
        switch (statusCode) {
            case 1:
                gpsStatusImage.setImageResource(R.drawable.ic_gps_fixed_white_24dp);
                location.setText(R.string.gps_on);
                break;
            case 0:
                gpsStatusImage.setImageResource(R.drawable.ic_gps_off_white_24dp);
                location.setText(R.string.gps_off);
                break;
            // Search sets only the text, because runEverySecond makes the icon alternate; the SD
            // and space codes also leave the icon as it was.
            case 2:
                location.setText(R.string.gps_search);
                break;
            case 3:
                location.setText(R.string.no_sd_card);
                break;
            case 4:
                location.setText(R.string.no_memory);
                break;
        }
    }

    /**
     * Opens the dialer with the emergency number from settings.
     */
    private void callEmergency()
    {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        try {
            callIntent.setData(Uri.parse("tel:" + preferencesLoader.getEmergencyNumber()));
            startActivity(callIntent);
            // The recording screen closes after the dialer opens; if no app can handle the intent,
            // startActivity throws and a toast is shown instead.
            this.finish();
        } catch (Exception e) {
            MessageGenerator.make(getApplicationContext(), R.string.no_dialer);
        }
    }

    /**
     * Change camera to back/front and back
     */
    private void changeCamera()
    {
        // Switching needs a front camera; without one, a toast is shown and the current camera
        // stays open.
        if (!StaticFunctions.isFrontCameraAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_front_camera, Toast.LENGTH_LONG).show();
            return;
        }
        // The current camera is released before the other one is opened.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Camera ids alternate between 0 and 1, and openCamera then reattaches the new camera to
        // the recorder.
        if (currentCameraId == 0) {
            currentCameraId = 1;
        } else {
            currentCameraId = 0;
        }
        openCamera();
    }
}

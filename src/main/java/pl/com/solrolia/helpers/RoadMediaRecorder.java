/*
 * Records video into a rotating set of files inside a per-day folder, takes still photos on
 * request or on a timer, and keeps a repeating alarm that starts the deleting service. The
 * constructor starts the alarm and the timer, sizes the file ring and registers a receiver for
 * photo and keep-file broadcasts. Each segment needs setCamera, then prepare, then start, and
 * stopRecord ends it. keepCurrentVideo shares the ring and an emergency flag with prepare and
 * stopRecord, so a kept file is not deleted and is renamed when recording stops.
 */
package pl.com.solrolia.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.exceptions.WrongPathException;
import pl.com.solrolia.services.DeletingService;

/**
 * Klasa do rejestrowania wideo
 */
public class RoadMediaRecorder extends MediaRecorder implements Camera.ShutterCallback, Camera.PictureCallback{

    private Context context = null;
    private PreferencesLoader preferences = null;
    private Camera camera = null;
    private Calendar lastTakenPhoto = null;
    private boolean noLimitFiles = false;
    private String txtFile = "", videoFile = "";
    private PendingIntent pintent = null;
    private AlarmManager alarm = null;
    private boolean isTakenManually = true;
    private boolean isPictureTaking = false, isRunFromService = false, isRecording = false, isEmergencyModeEnabled = false;
    /**
     * Ring of video paths. Slot currentBuffer-1 holds the file being recorded, and any path still
     * in a slot is deleted when prepare wraps back onto it.
     */
    private String[] buffers;
    private int bufferCount, currentBuffer;
    private Timer photosTimer;
    private BroadcastReceiver bcr;
    private boolean isBcrRegistered;


    public RoadMediaRecorder(Context context, PreferencesLoader preferences, boolean isRunFromService){
        super();
        this.context = context;
        this.isRunFromService = isRunFromService;
        this.preferences = preferences;

        //Uruchomienie usługi usuwającej pliki
        runDeleteService();
        runAutoTakingPhotos();

        bufferCount = preferences.getBufferCount();

        // A count of zero means keep every file. One slot is still used for indexing, but
        // noLimitFiles stops removeFileFromBuffer from deleting anything.
        if(bufferCount == 0) {
            bufferCount = 1;
            noLimitFiles = true;
        }

        currentBuffer = 0;
        buffers = new String[bufferCount];

        //Receiver obsługujący polecenia od innych klas
        bcr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction() == null)
                    return;

                String action = intent.getAction();
                switch (action){
                    case "takePicture":
                        takePhoto(true);
                        break;
                        
                    case "KEEP_FILE":
                        keepCurrentVideo();
                        break;
                    
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("takePicture");
        intentFilter.addAction("KEEP_FILE");
        // From Android 13 a receiver for non-system broadcasts must declare its export mode. Not
        // exported limits the senders to this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(bcr, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(bcr, intentFilter);
        }
        // Tracked so release unregisters only once, since unregistering an unknown receiver
        // throws.
        isBcrRegistered = true;
    }

    public void stopRecord(){
        try{
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded. In
            // that case reset and the emergency rename below are skipped and only the error is
            // logged.
            isRecording = false;
            super.stop();
            super.reset();

            //Zmiana nazwy w razie wykonania pliku alawrmowego
            renameEmergencyFile();
        }catch (RuntimeException procexc){
            Logger.error("Failed to record", procexc);
        }
    }

    /**
     * Uzywane dla pro, ktore chce zachowac plik przy skasowaniu go przez serwis usuwajacy
     */
    public void keepCurrentVideo(){
        Logger.debug("keepCurrentVideo");
        if(StaticFunctions.isPro()) {
            // currentBuffer stays 0 until the first prepare, so there is nothing to keep before
            // recording begins. Clearing the slot makes removeFileFromBuffer skip the file when
            // the ring wraps, and the flag makes the next stopRecord rename it.
            if (currentBuffer > 0) {
                buffers[currentBuffer - 1] = null;
                isEmergencyModeEnabled = true;
                MediaPlayer chirp = MediaPlayer.create(context, R.raw.car_chirp);
                chirp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                chirp.start();
            }
        } else {
            MessageGenerator.make(context, R.string.option_in_pro);
        }
    }

    /**
     * Czynnoci powodujące przygotowania potrzebne do nagrywania
     * 
     * @param camera camera
     * @param holder holder
     */
    public void prepare(Camera camera, SurfaceHolder holder) throws IOException, WrongPathException {
        // The name pattern comes from preferences: with HH-mm, a segment started at 14:05 becomes
        // video_14-05.mp4, with a matching .xml path in today's folder.
        String date_format = new SimpleDateFormat(preferences.getFileNameFormat(), Locale.US).format(new Date());

        //Pobieranie nazw plików
        String path = getPath();
        videoFile = path + "/video_" + date_format + ".mp4";
        txtFile = path + "/video_" + date_format + ".xml";
        // With three slots, currentBuffer runs 1, 2, 3 and then back to 1, so slot 0 is reused and
        // its old video is deleted first.
        currentBuffer++;
        if(!(bufferCount == 0) && currentBuffer > bufferCount)
            currentBuffer = 1;

        //Dodanie pliku do bufora
        removeFileFromBuffer();
        buffers[currentBuffer-1] = videoFile;

        // The Camera API requires the camera to be unlocked before MediaRecorder can use it.
        if(camera != null)
            camera.unlock();
        super.setCamera(camera);
        // MediaRecorder needs its sources set before setOutputFormat, its encoders and size after
        // it, and prepare last. Other orders throw IllegalStateException.
        super.setVideoSource(VideoSource.CAMERA);

        if(preferences.isSound()) {
            super.setAudioSource(AudioSource.MIC);
            super.setAudioEncodingBitRate(96000);
        }

        super.setOutputFormat(OutputFormat.MPEG_4);
        // The bitrate preference is in megabits per second, so 3 becomes 3,000,000.
        super.setVideoEncodingBitRate(preferences.getBitrate()*1000000);

        // The audio encoder is set only when the earlier branch set a microphone source.
        if(preferences.isSound()) {
            super.setAudioEncoder(preferences.getAudioCodec());
        }
        super.setVideoFrameRate(preferences.getFrameRate());
        super.setVideoEncoder(preferences.getVideoCodec());
        super.setVideoSize(preferences.getResolutionWidth(), preferences.getResolutionHeight());
        // Converts minutes to milliseconds: 30 gives 1,800,000, and 0 disables the limit.
        super.setMaxDuration(preferences.getMaxDuration()*60000); // w milisekundach
        super.setPreviewDisplay(holder.getSurface());
        super.setOrientationHint(preferences.getReverseCamera());
        super.setOutputFile(videoFile);
        super.prepare();
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        // Set only after super.start returns, so a failed start leaves the flag false.
        isRecording = true;

        if(StaticFunctions.isPro()){
            preferences.increaseProVideo();
        }
    }

    /**
     * Pobieranie sciezki do plikow
     * @return sciezka
     */
    public String getPath() throws WrongPathException {
        String date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String path = "";
        File file = new File(preferences.getPath());
        // mkdir creates one level only, so the parent of the configured folder must already exist.
        file.mkdir();
        
        path = file.getAbsolutePath() + "/" + date_format;
        File file_dir = new File(path);
        file_dir.mkdir();

        // Neither mkdir result is checked. Only this existence test decides whether
        // WrongPathException is thrown.
        if(file_dir.exists())
            return path;
        else
            throw new WrongPathException();
    }


    public String getTextFilePath() {
        return txtFile;
    }


    /**
     * Zrob zdjecie
     *
     * @param isTakenManually z naciśnietego przycisku
     */
    public synchronized void takePhoto(boolean isTakenManually){
        // Synchronized because both the timer thread and the broadcast receiver call it.
        Logger.debug("Take picture");
        this.isTakenManually = isTakenManually;
        if(!isRunFromService && !MyApplication.isRecordingActivityShown()) {
            Logger.debug("Activity is in background");
            return;
        }

        // Cleared in onPictureTaken or in the catch below, so requests made while a picture is
        // being saved are dropped.
        if(isPictureTaking){
            Logger.debug("Picture is taking");
            return;
        }

        // The free version allows one manual photo per 20 seconds. If the last photo was at
        // 10:00:05 and it is now 10:00:15, then now minus 20 s is 09:59:55, which is before the
        // last photo, so the request is refused. before(null) is false, so the first photo passes.
        if(StaticFunctions.isFree() && isTakenManually) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.SECOND, -20);

            if(now.before(lastTakenPhoto)) {
                String message = context.getString(R.string.photo_limit_reached, 20);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                return;
            }
        }
        
        try{
            isPictureTaking = true;
            // This object acts as both shutter and JPEG callback. It uses the camera given to
            // setCamera.
            camera.takePicture(this, null, null, this);
        }catch (Exception e){
            // Any failure, including a camera that was never set, also stops the automatic photo
            // timer.
            if(isTakenManually)
                Toast.makeText(context, R.string.camera_operation_error, Toast.LENGTH_SHORT).show();
            isPictureTaking = false;
            stopAutoTakingPhotos();
        }
    }

    @Override
    public void onShutter() {
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Photos are named by time of day, for example 14-05-33.jpg, in the same day folder as the
        // videos.
        String date_format = new SimpleDateFormat("HH-mm-ss", Locale.US).format(new Date());
        String path;
        Logger.debug("Picture taken");
        
        try{
            path = getPath();
        }catch (WrongPathException e){
            Toast.makeText(context, R.string.wrong_path, Toast.LENGTH_SHORT).show();
            Logger.error("Cannot take photo, path is incorrect");
            isPictureTaking = false;
            // takePicture stops the preview, so each exit from this callback restarts it and
            // clears isPictureTaking.
            this.camera.startPreview();
            return;
        }

        String photoPath = path + "/" + date_format + ".jpg";
        try (FileOutputStream fos = new FileOutputStream(photoPath)){
            fos.write(data);
            fos.flush();
            fos.close();
            
        }catch (IOException e){
            e.printStackTrace();
            Toast.makeText(context, R.string.picture_not_saved, Toast.LENGTH_SHORT).show();
            isPictureTaking = false;
            this.camera.startPreview();
            return;
        }

        if(StaticFunctions.isPro() && MyApplication.getLastKnownLocation() != null){ // GEOTAGOWANIE
            GeoTagger.set(photoPath, StaticFunctions.transformLocationToLatLng(MyApplication.getLastKnownLocation()));
        }
        
        Toast.makeText(context, R.string.picture_taken, Toast.LENGTH_SHORT).show();
        if(StaticFunctions.isPro())
            preferences.increaseProPhotos();
        
        isPictureTaking = false;
        // Only a saved photo updates the time used by the free-version 20-second limit.
        lastTakenPhoto = Calendar.getInstance();
        
        ACRA.getErrorReporter().putCustomData("isTakenManually", String.valueOf(isTakenManually));
        
        this.camera.startPreview();
    }


    /**
     * Ustawienie kamery
     * 
     * @param camera kamera ktora ma uzywac do nagrywania
     */
    @Override
    public void setCamera(Camera camera) {
        // Stored for takePhoto and release only. prepare passes its own argument to MediaRecorder.
        this.camera = camera;
    }


    /**
     * Zwolnienie kamery, przestanie serwisu usuwajacego
     */
    @Override
    public void release() {
        // Undoes the constructor's alarm, timer and receiver, and releases the camera, before
        // freeing the native recorder.
        stopDeleteService();
        stopAutoTakingPhotos();
        if(camera != null)
            camera.release();
        if(bcr != null && isBcrRegistered){
            context.unregisterReceiver(bcr);
            isBcrRegistered = false;
        }
        super.release();
    }

    /**
     * Rozpoczecie usługi usuwajacej
     */
    private void runDeleteService(){
        Calendar calendar = Calendar.getInstance();
        Intent intent = new Intent(context, DeletingService.class);
        pintent = PendingIntent.getService(context, 0, intent, 0);

        alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires at once and then every 120,000 ms (2 minutes), waking the device if needed.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 120000L, pintent);
    }

    /**
     * Zatrzymanie usugi usuwajacej
     */
    private void stopDeleteService(){
        if(alarm != null)
            alarm.cancel(pintent);
    }

    /**
     * Uruchamianie wykonywania zdjec bez interakcji z użytkownikiem
     */
    private void runAutoTakingPhotos(){
        if(preferences.getAutoPhotosInterval() > 0){
            // The interval is in seconds, so 30 gives 30,000 ms, and the first photo comes after
            // one full interval. These photos are not manual, so the free-version limit does not
            // apply.
            int time = preferences.getAutoPhotosInterval()*1000;

            photosTimer = new Timer();
            photosTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    takePhoto(false);
                }
            }, time, time);
        }
    }

    /**
     * Zatrzymanie wykonywania zdjec bez interakcji z użytkownikiem
     */
    private void stopAutoTakingPhotos(){
        if(photosTimer != null)
            photosTimer.cancel();
    }

    /**
     * Usun plik z bufferu
     */
    private void removeFileFromBuffer() {
        Logger.debug("currentBuffer: " + currentBuffer + ", limit: " + bufferCount + ", noLimitFiles: " + noLimitFiles);
        String oldFile = buffers[currentBuffer-1];

        File file = null;
        // Empty slots, slots cleared by keepCurrentVideo, and no-limit mode all leave file null,
        // so nothing is deleted.
        if(oldFile != null && !oldFile.isEmpty() && !noLimitFiles)
            file = new File(oldFile);
        
        if(file != null && file.exists()){
            file.delete();
            // Only the "mp4" extension is replaced, not "mp4" elsewhere in the path.
            File tempTextFile = new File(file.getPath().replaceAll("mp4$", "xml"));
            if(tempTextFile.exists())
                tempTextFile.delete();
        }
    }

    /**
     * Zmiana nazwy w razie wykonania pliku alawrmowego
     */
    private void renameEmergencyFile(){
        if(isEmergencyModeEnabled){
            // Only "video" in the file name is replaced, not in folder names.
            String emergencyVideoFileName = videoFile.replaceAll("video(?=[^/]*$)", "emergency");
            File currentVideoFile = new File(emergencyVideoFileName);
            File videoFile = new File(this.videoFile);
            if(videoFile.exists())
                videoFile.renameTo(currentVideoFile);

            String emergencyTextFileName = txtFile.replaceAll("video(?=[^/]*$)", "emergency");
            File currentTextFile = new File(emergencyTextFileName);
            File textFile = new File(this.txtFile);

            if(textFile.exists())
                textFile.renameTo(currentTextFile);

            // Reset so that later segments keep normal names unless keepCurrentVideo is called
            // again.
            isEmergencyModeEnabled = false;
        }
    }
    
    public boolean isRecording() {
        return isRecording;
    }
}

/*
 * Drives a once-per-second recording tick: each run() checks battery and disk space, tracks
 * whether the position has stopped changing, appends one Location to the coordinates file while
 * recording, and reports to the TimerInterface owner. Callers feed positions through
 * setLocationData, call reset with the xml path before setRecording(true), and setRecording(false)
 * closes the file and may export subtitles. The minute and second counters advance only while
 * recording, while totalSeconds counts every tick since the last reset.
 */
package pl.com.solrolia.helpers;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.interfaces.TimerInterface;
import pl.com.solrolia.models.Location;

@SuppressWarnings({"deprecation"})
public class RoadTimer implements Runnable{
    private double xLoc = 0f, yLoc = 0f;
    private Context context;
    private String txtFilePath = null;
    private TimerInterface timeClass;
    private CoordinatesWriter writer;
    private SimpleDateFormat dateTimeFormat;
    private boolean isRecording = false, isReloadTime = false;

    private int batteryLevel = 0;

    private float speed = 0;

    private double lastLongitude = 0;
    private double lastLatitude = 0;
    private int noSignal = 0;
    private int minutes = 0;
    private int seconds = 0;
    private int secondsToFile = 0;
    private int totalSeconds = 0;
    private PreferencesLoader preferencesLoader;

    public RoadTimer(Context context, TimerInterface timeClass) {
        this.context = context;
        this.timeClass = timeClass;
        writer = new CoordinatesWriter();
        preferencesLoader = MyApplication.getPreferencesLoader();
        dateTimeFormat = new SimpleDateFormat(preferencesLoader.getDateFormat() + " HH:mm:ss", Locale.US);
    }

    @Override
    public void run() {
        // Calling getTimeToShow in this log line is also where the maximum-duration restart is
        // checked, so a restart fires at the start of a tick.
        Logger.debug("[" + totalSeconds + "] " + getTimeToShow() + ", isRecording = " + isRecording);
        if(preferencesLoader.isBatteryWarning()) {
            if(seconds == 50) {
                int batLevel = StaticFunctions.getBatteryLevel(context);
                // The warning repeats only when the level changes, so a steady 15% is announced
                // once and a drop to 14% is announced again.
                if(batLevel < 20 && batLevel != this.batteryLevel) {
                    this.batteryLevel = batLevel;
                    MessageGenerator.make(context, context.getString(R.string.low_battery, String.valueOf(batLevel)));
                }
            }
        }


        // 0 means no change, 1 means signal lost and 2 means signal regained.
        int signalCurrentStatus = 0;
        // Each tick with an identical position counts noSignal up to 5; from then each unchanged
        // tick reports 1 while noSignal stays at 5, and the first changed position reports 2 once
        // and resets the counter. Example: starting from zero, five unchanged ticks raise noSignal
        // to 5 and the sixth reports lost.
        if(this.xLoc == this.lastLatitude && this.yLoc == this.lastLongitude) {
            if(noSignal == 5) {
                signalCurrentStatus = 1;
                Logger.debug("Timer: signalCurrentStatus NOT FOUND");
            } else noSignal++;
        } else {
            if(noSignal == 5) {
                signalCurrentStatus = 2;
                Logger.debug("Timer: signalCurrentStatus FOUND");
            }
            noSignal = 0;
        }
        lastLatitude = this.xLoc;
        lastLongitude = this.yLoc;

        boolean stopRecording = false;
        if(isRecording) {
            long diskSpaceLeft = StaticFunctions.checkDiskSpace(preferencesLoader.getPath());
            // One unit or less left requests a stop through runEverySecond rather than stopping
            // directly.
            if(diskSpaceLeft <= 1) {
                stopRecording = true;
                MessageGenerator.make(context, R.string.lack_of_disc_space);
                Logger.debug("Timer: stopBecauseOfNoSpaceOnDisk");
            } else if(preferencesLoader.getSpaceWarning() != 0 && diskSpaceLeft < preferencesLoader.getSpaceWarning()) {
                // Below the configured threshold the warning shows twice a minute, at seconds 9
                // and 39.
                if(seconds % 30 == 9) {
                    MessageGenerator.make(context, R.string.running_out_card_space);
                }
            }

            String speedString = SpeedFormatter.INSTANCE.get(preferencesLoader.getSpeedFormat(), this.speed);
            // secondsToFile, not the wrapping seconds field, is the record's time, so it keeps
            // counting past each minute.
            Location loc = new Location(secondsToFile, this.xLoc, this.yLoc, getDateTimeString(), speedString);
            // A failed write stops recording at once through the owner.
            if(!writer.writeToFile(loc)) {
                MessageGenerator.make(context, R.string.error_write_xml);
                timeClass.stopRecording();
            }
        }

        // Called on every tick whether or not recording, with totalSeconds taken before this
        // tick's increment.
        timeClass.runEverySecond(totalSeconds, stopRecording, signalCurrentStatus);
        if(isRecording) {
            seconds++;
            this.secondsToFile++;
            // Example: 1:59 rolls over to 2:00.
            if(seconds == 60) {
                seconds = 0;
                minutes++;
            }
        }

        totalSeconds++;
    }

    public String getTimeToShow() {
        String time;
        // Example: with a limit of 10, the restart fires at 10:01; isReloadTime is true only while
        // restartRecording runs, so the owner can tell a restart from a normal stop.
        if(preferencesLoader.getMaxDuration() != 0 && minutes == preferencesLoader.getMaxDuration() && seconds == 1) {
            this.isReloadTime = true;
            timeClass.restartRecording();
            time = "";
            this.isReloadTime = false;
        } else {
            time = this.getTime();
        }

        return time;
    }

    public String getTime() {
        return StaticFunctions.makeTimeString(minutes, seconds);
    }

    public int getSeconds() {
        return this.seconds;
    }

    public String getDurationTime() {
        String time;
        // A limit of 0 means no maximum duration.
        if(preferencesLoader.getMaxDuration() == 0) {
            time = "~~:~~:~~";
        } else {
            String minutes = StaticFunctions.convertIntToTime(preferencesLoader.getMaxDuration());
            // The limit is whole minutes, shown as 00:MM:00.
            time = "00:" + minutes + ":00";
        }

        return time;
    }

    public String getDateTimeString() {
        return dateTimeFormat.format(new Date());
    }

    /**
     * Resets timer variables and stores path to xml file.
     * @param txtFilePath Path to xml file (for storing coordinates)
     */
    public void reset(String txtFilePath) {
        this.minutes = 0;
        this.seconds = 0;
        this.secondsToFile = 0;
        this.totalSeconds = 0;
        // Must precede setRecording(true), which opens this path.
        this.txtFilePath = txtFilePath;
    }

    public void setRecording(boolean isRecording) {
        if(isRecording) {
            writer.openFile(txtFilePath);
        } else {
            // The writer is closed before the same file is parsed again for subtitles.
            writer.closeFile();
            generateSubtitles();
        }
        this.isRecording = isRecording;
    }

    public void setLocationData(double xLoc, double yLoc, float speed) {
        this.yLoc = yLoc;
        this.xLoc = xLoc;
        this.speed = speed;
    }

    public String getSpeed() {
        return SpeedFormatter.INSTANCE.get(preferencesLoader.getSpeedFormat(), this.speed);
    }

    public double getXLoc() {
        return xLoc;
    }

    public double getYLoc() {
        return yLoc;
    }

    public boolean isReloadTime() {
        return isReloadTime;
    }

    private void generateSubtitles() {
        if(!preferencesLoader.createSubtitles()) {
            return;
        }
        try {
            ArrayList<Location> coords = DataParser.parse(new File(this.txtFilePath));
            // Subtitles go to the video path formed by replacing a trailing "xml" with "mp4"; any
            // failure is only printed.
            DataExporter.asSubtitles(this.txtFilePath.replaceAll("xml$", "mp4"), coords);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Silences system sounds while the camera is used and restores them afterwards. The constructor
 * records the ringer mode before anything changes, so it must run before mute(), and unmute()
 * restores that recorded mode about one second later. Both methods do nothing while
 * "disable_shutter_preference" is true or no AudioManager exists.
 */
package pl.com.solrolia.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;

public class AudioManagerStatusKeeper {
    private AudioManager audioManager;
    /**
     * Only the system stream is soloed and muted.
     */
    private int streamType = AudioManager.STREAM_SYSTEM;
    /**
     * This default matters only when the audio service is missing, and then mute and unmute never
     * act.
     */
    private int ringerMode = AudioManager.RINGER_MODE_SILENT;
    private boolean cameraShutter = true;

    public AudioManagerStatusKeeper(Context context) {

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        ringerMode = audioManager.getRingerMode();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference counts as true, so mute and unmute act only after the preference is
        // explicitly set to false.
        cameraShutter = sharedPref.getBoolean("disable_shutter_preference", true);
    }

    /**
     * turns on the silence in device
     */
    public void mute() {
        if (!cameraShutter && audioManager != null) {
            audioManager.setStreamSolo(streamType, true);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            audioManager.setStreamMute(streamType, true);
        }
    }

    /**
     * turns off the silence in device
     */
    public void unmute() {
        if (!cameraShutter && audioManager != null) {
            // wait a second on background to turn off solo
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioManager.setStreamSolo(streamType, false);
                    // This restores the mode captured at construction, not the mode in effect when
                    // mute ran.
                    audioManager.setRingerMode(ringerMode);
                    audioManager.setStreamMute(streamType, false);
                }
            }, 1000);
        }
    }

}

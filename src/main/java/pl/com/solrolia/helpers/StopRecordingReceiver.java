/*
 * Translates broadcasts into calls on an AutoStopInterface: unplugging power stops recording when
 * the auto-stop preference is on, the start, stop and status actions in the pro namespace are
 * honoured only when StaticFunctions.isPro() holds, and the recording-stopped action always stops.
 */
package pl.com.solrolia.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.interfaces.AutoStopInterface;

public class StopRecordingReceiver extends BroadcastReceiver {

    private boolean autoStop = false;

    @SuppressWarnings("CanBeFinal")
    AutoStopInterface autoStopClass = null;

    public StopRecordingReceiver(Context context, AutoStopInterface autoStopClass) {
        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(context);
        // Read once here, so later preference changes take effect only in a new receiver.
        this.autoStop = preferences.getBoolean("autostop_preference", false);
        this.autoStopClass = autoStopClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Switching on a null string throws, so intents without an action are dropped first.
        if(intent.getAction() == null) return;
        switch(intent.getAction()) {
            case Intent.ACTION_POWER_DISCONNECTED:
                if(autoStop) {
                    autoStopClass.autoStopRecording();
                }
                break;
            case "eu.solrolia.pro.CHECK_RECORDING_STATUS":
                if(StaticFunctions.isPro()) {
                    autoStopClass.sendRecordingStatus();
                }
                break;
            case "eu.solrolia.pro.STOP_RECORDING":
            case "eu.solrolia.pro.STOP_BACKGROUND_RECORDING":
                if(StaticFunctions.isPro()) {
                    autoStopClass.autoStopRecording();
                }
                break;

            case "eu.solrolia.pro.START_RECORDING":
            case "eu.solrolia.pro.START_BACKGROUND_RECORDING":
                if(StaticFunctions.isPro()) {
                    autoStopClass.autoStartRecording();
                }
                break;
            // Not gated by the pro check or the auto-stop preference.
            case "solrolia.intent.action.ACTION_RECORDING_STOPPED":
                autoStopClass.autoStopRecording();
                break;
        }

    }
}

/*
 * Receives broadcasts that start or query recording. onReceive blocks every broadcast in the free
 * version and otherwise dispatches on three action strings. Each handler first checks whether
 * RecordingActivity or RecordingService is already running, so a repeated broadcast starts nothing
 * new.
 */
package pl.com.solrolia.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import pl.com.solrolia.Events
import pl.com.solrolia.R
import pl.com.solrolia.StaticFunctions
import pl.com.solrolia.activities.RecordingActivity
import pl.com.solrolia.helpers.MessageGenerator
import pl.com.solrolia.services.RecordingService
import pl.com.solrolia.widgets.WidgetProvider

class GlobalReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The Pro check runs before the action is examined, so in the free version any broadcast,
        // even one with a null or unknown action, shows the message.
        if (!StaticFunctions.isPro()) {
            MessageGenerator.make(context, R.string.events_only_in_pro)
            return
        }
        if (action != null) {
            when (action) {
                "eu.solrolia.pro.START_BACKGROUND_RECORDING" -> handleStartBackgroundRecordingEvent(context)
                "eu.solrolia.pro.START_RECORDING" -> handleStartRecordingEvent(context)
                "eu.solrolia.pro.CHECK_RECORDING_STATUS" -> handleCheckRecordingStatusEvent(context)
            }
        }
    }

    /**
     * Starts new RecordingActivity with recording started automatically
     * @param context Application context
     */
    private fun handleStartRecordingEvent(context: Context) {
        if (!StaticFunctions.isRecordingActivityRunning(context)) {
            val intentActivity = Intent(context, RecordingActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity,
            // and CLEAR_TOP reuses an existing instance in the task.
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // An autoStart extra set to true goes with the intent to RecordingActivity.
            intentActivity.putExtra("autoStart", true)
            context.startActivity(intentActivity)
        }
    }

    /**
     * Run service RecordingService to allow background recording. Also updates widget
     * @param context Application context
     */
    private fun handleStartBackgroundRecordingEvent(context: Context) {
        if (!StaticFunctions.isMyServiceRunning(context)) {
            context.startService(Intent(context, RecordingService::class.java))

            // The widget is told to refresh only when this call has just started the service.
            val intentWidget = Intent(context, WidgetProvider::class.java)
            intentWidget.action = "eu.solrolia.pro.WIDGET_UPDATE"
            context.sendBroadcast(intentWidget)
        }
    }

    /**
     * A status of false is broadcast only when neither the activity nor the service is running;
     * otherwise nothing is sent.
     */
    private fun handleCheckRecordingStatusEvent(context: Context) {
        if (!StaticFunctions.isRecordingActivityRunning(context) && !StaticFunctions.isMyServiceRunning(context)) {
            Events.sendRecordingStatusIntent(context, false)
        }
    }
}

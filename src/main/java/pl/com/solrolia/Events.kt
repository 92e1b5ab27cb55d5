/*
 * Each recording event builds an intent whose action is the shared prefix plus a fixed suffix and
 * whose single boolean extra rides along, then passes it to one private gate that broadcasts it
 * only while the pro product is owned.
 */
package pl.com.solrolia

import android.content.Context
import android.content.Intent

/**
 * Tells other apps about recording (pro only), under the action prefix the receivers take.
 */
object Events {
    private const val PREFIX = "eu.solrolia.pro."

    fun sendStartRecordingIntent(context: Context, isReloadTime: Boolean) {
        send(context, Intent(PREFIX + "RECORDING_STARTED").putExtra("isReloadTime", isReloadTime))
    }

    fun sendStopRecordingIntent(context: Context, isReloadTime: Boolean) {
        send(context, Intent(PREFIX + "RECORDING_STOPPED").putExtra("isReloadTime", isReloadTime))
    }

    fun sendRecordingStatusIntent(context: Context, isRecording: Boolean) {
        send(context, Intent(PREFIX + "RECORDING_STATUS").putExtra("isRecording", isRecording))
    }

    private fun send(context: Context, intent: Intent) {
        // Free users get no broadcast at all, and the caller is not told that the event was
        // dropped.
        if (StaticFunctions.isPro()) {
            context.sendBroadcast(intent)
        }
    }
}

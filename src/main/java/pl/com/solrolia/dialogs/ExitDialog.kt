/*
 * Asks what to do when leaving while recording. The neutral button finishes the activity and then
 * sends a ClickRecordingWidget broadcast to WidgetProvider. The positive button only finishes the
 * activity.
 */
package pl.com.solrolia.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import com.yarolegovich.lovelydialog.LovelyStandardDialog

import pl.com.solrolia.R
import pl.com.solrolia.widgets.WidgetProvider

class ExitDialog(context: Context, activity: Activity) : LovelyStandardDialog(context) {

    init {
        setTopColorRes(R.color.orange)
        setIcon(R.drawable.ic_videocam)
        setMessage(R.string.exit_when_recording)
        setNeutralButton(R.string.background_start, object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity.finish()
                // This is an explicit broadcast addressed to WidgetProvider. finish() above only
                // requests that the activity end, so the send below still runs.
                val intent = Intent(context, WidgetProvider::class.java)
                intent.action = "ClickRecordingWidget"
                context.sendBroadcast(intent)
            }
        })
        setPositiveButton(R.string.stop_exit, object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity.finish()
            }
        })
    }
}

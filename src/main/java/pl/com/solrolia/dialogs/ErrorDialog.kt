/*
 * Builds a red error dialog showing the wrong-settings message. Its OK button releases the given
 * recorder and then finishes the activity, so the caller should not use that recorder after OK is
 * pressed.
 */
package pl.com.solrolia.dialogs

import android.app.Activity
import android.content.Context
import android.view.View

import com.yarolegovich.lovelydialog.LovelyStandardDialog

import pl.com.solrolia.R
import pl.com.solrolia.helpers.RoadMediaRecorder

class ErrorDialog(context: Context, activity: Activity, recorder: RoadMediaRecorder) : LovelyStandardDialog(context) {

    init {
        setTopColorRes(R.color.red)
        setIcon(R.drawable.ic_videocam)
        setMessage(R.string.wrong_settings)
        this.setPositiveButton(android.R.string.ok, object : View.OnClickListener {
            override fun onClick(v: View?) {
                recorder.release()
                activity.finish()
            }
        })

    }
}

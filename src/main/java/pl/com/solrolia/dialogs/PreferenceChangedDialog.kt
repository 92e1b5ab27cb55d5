/*
 * Shows an orange notice, titled important, saying the resolution setting changed. Its OK button
 * gets a null listener, so it runs no code of its own.
 */
package pl.com.solrolia.dialogs

import android.content.Context

import com.yarolegovich.lovelydialog.LovelyStandardDialog

import pl.com.solrolia.R

class PreferenceChangedDialog(context: Context) : LovelyStandardDialog(context) {

    init {
        setTopColorRes(R.color.orange)
        setIcon(R.drawable.ic_screen_rotation)
        setTitle(R.string.important)
        setMessage(R.string.resolution_changed)
        setPositiveButton(android.R.string.ok, null)
    }
}

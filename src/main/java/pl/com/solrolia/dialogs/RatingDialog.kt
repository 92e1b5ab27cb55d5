/*
 * Prompts for a store rating and limits how often it appears with a date string saved under
 * show_rate_dialog_date1. validateAndShow shows the dialog only when now is after that date; on
 * the first call it just stores a date seven days ahead. Each button moves the date forward
 * through disableDialog: OK and no by 3600 days, later by 7. OK also opens the app's market page.
 */
package pl.com.solrolia.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View

import com.yarolegovich.lovelydialog.LovelyStandardDialog

import java.text.ParseException
import java.util.Calendar

import pl.com.solrolia.Constants
import pl.com.solrolia.R

class RatingDialog(context: Context) : LovelyStandardDialog(context) {

    private val preferences: SharedPreferences

    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        setTopColorRes(R.color.orange)
        setIcon(R.drawable.ic_star_rate_white_18dp)
        setTitle(R.string.rate_title)
        setMessage(R.string.rate_message)
        this.setPositiveButton(android.R.string.ok, object : View.OnClickListener {
            override fun onClick(v: View?) {
                disableDialog(3600)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=" + context.packageName)
                context.startActivity(intent)
            }
        })
        this.setNegativeButton(android.R.string.no, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Like OK, 3600 days moves the next prompt about ten years ahead.
                disableDialog(3600)
            }
        })
        this.setNeutralButton(R.string.later, object : View.OnClickListener {
            override fun onClick(v: View?) {
                disableDialog(7)
            }
        })
    }

    private fun disableDialog(days: Int) {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, days)
        // Stores today plus days, formatted with fullDateFormatter. For example, pressing later
        // stores a date 7 days out, so validateAndShow returns null until that moment passes.
        preferences.edit().putString("show_rate_dialog_date1", Constants.fullDateFormatter.format(c.time)).apply()
        dismiss()
    }

    fun validateAndShow(): Dialog? {
        val c = Calendar.getInstance()
        var showDialog = false
        val showRateDialogDate = preferences.getString("show_rate_dialog_date1", null)
        if (showRateDialogDate != null) {
            // If the stored date cannot be parsed, showDialog stays false and the stored value is
            // left unchanged.
            try {
                showDialog = c.time
                        .after(Constants.fullDateFormatter
                                .parse(showRateDialogDate))
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        } else {
            c.add(Calendar.DAY_OF_YEAR, 7)
            preferences.edit().putString("show_rate_dialog_date1", Constants.fullDateFormatter.format(c.time)).apply()
        }
        // Returns the shown dialog when it is due, or null otherwise, so the caller can tell
        // whether it appeared.
        return if (showDialog) show() else null
    }

}

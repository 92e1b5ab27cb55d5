/*
 * Shows pro statistics for distance, recordings and photos in a custom layout, with close and
 * reset buttons. The loader and the three text views are looked up once in init. refreshStats
 * fills all three texts from the loader. Reset writes "0" to the pro_photos, pro_distance and
 * pro_videos keys through set, then calls refreshStats again so the dialog shows the new values.
 */
package pl.com.solrolia.dialogs

import android.content.Context
import android.widget.Button
import android.widget.TextView

import com.yarolegovich.lovelydialog.LovelyCustomDialog

import pl.com.solrolia.MyApplication
import pl.com.solrolia.R
import pl.com.solrolia.helpers.PreferencesLoader

class ProDialog(context: Context) : LovelyCustomDialog(context) {
    private lateinit var preferencesLoader: PreferencesLoader
    private lateinit var distanceText: TextView
    private lateinit var moviesText: TextView
    private lateinit var photosText: TextView

    /**
     * Reads the loader's getters on every call and runs both at init and after reset, so the views
     * must already be found first.
     */
    private fun refreshStats() {
        distanceText.text = context.getString(R.string.x_distance, preferencesLoader.proDistance)
        moviesText.text = context.getString(R.string.x_recordings, preferencesLoader.proVideos)
        photosText.text = context.getString(R.string.x_photos, preferencesLoader.proPhotos)
    }

    init {
        setIcon(R.drawable.diamond_white)
        setTopColorRes(R.color.orange)
        setView(R.layout.dialog_pro)
        preferencesLoader = MyApplication.getPreferencesLoader()
        distanceText = findView(R.id.distanceText)
        moviesText = findView(R.id.moviesText)
        photosText = findView(R.id.photoText)
        refreshStats()
        findView<Button>(R.id.closeBtn).setOnClickListener { dismiss() }
        findView<Button>(R.id.resetBtn).setOnClickListener {
            preferencesLoader.set("pro_photos", "0")
            preferencesLoader.set("pro_distance", "0")
            preferencesLoader.set("pro_videos", "0")
            refreshStats()
        }
    }
}

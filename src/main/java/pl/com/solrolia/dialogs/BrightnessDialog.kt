/*
 * Shows an untitled dialog whose seek bar sets brightness: each progress change stores
 * progress/100 as a string under brightness_preference_2 and sends a REFRESH_BRIGHTNESS broadcast.
 * The bar is seeded from the loader's brightness only after the listener is attached.
 */
package pl.com.solrolia.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.Window
import android.widget.SeekBar

import pl.com.solrolia.MyApplication
import pl.com.solrolia.R

class BrightnessDialog(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_brightness)
        val preferencesLoader = MyApplication.getPreferencesLoader()
        val bar = findViewById<SeekBar>(R.id.brightnessSeekBar)
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                preferencesLoader.set("brightness_preference_2", (progress.toFloat() / 100).toString())
                val intent = Intent("REFRESH_BRIGHTNESS")
                context.sendBroadcast(intent)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Because the listener is already attached, this assignment fires onProgressChanged unless
        // the value stays 0; for example, brightness 0.75 gives progress 75, which stores "0.75"
        // and broadcasts.
        bar.progress = (preferencesLoader.brightness * 100).toInt()
    }
}

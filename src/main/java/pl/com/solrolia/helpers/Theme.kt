package pl.com.solrolia.helpers

import pl.com.solrolia.MyApplication
import pl.com.solrolia.R

/**
 * Get current theme res id. R.style.SolroLia_Theme or R.style.SolroLia_Theme_Dark
 */
object Theme {

    fun get(): Int {
        // Read on every call rather than cached, so a changed preference takes effect on the next
        // lookup.
        val isDark = MyApplication.getPreferencesLoader().isDarkModeEnabled
        return if (isDark) {
            R.style.SolroLia_Theme_Dark
        } else {
            R.style.SolroLia_Theme
        }
    }

}

/*
 * Converts a speed in metres per second into a whole-number string in km/h, m/s or mph; toInt
 * truncates, so 10 m/s gives "36 km/h", and an unknown format returns null.
 */
package pl.com.solrolia.helpers

object SpeedFormatter {

    const val KM_H = 0
    const val M_S = 1
    const val MPH = 2

    const val RATE_KM_H = 3.6
    const val RATE_MPH = 2.2369

    operator fun get(speedFormat: Int, speed: Float): String? {
        var result: String? = null
        when (speedFormat) {
            KM_H -> result = (speed * RATE_KM_H).toInt().toString() + " km/h"
            M_S -> result = speed.toInt().toString() + " m/s"
            MPH -> result = (speed * RATE_MPH).toInt().toString() + " mph"
        }
        return result
    }
}

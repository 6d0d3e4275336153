/*
 * Computes the wait in minutes from a given wall-clock time to the next 05:00, using integer
 * arithmetic only.
 */
package com.cyvatra.orapronobis.wallpaper

/**
 * The first-fire delay for the daily morning draw, anchored at 05:00.
 *
 * Pure: no Android types, so the off-device checks test the arithmetic directly.
 */
object MorningDelay {

    /**
     * Minutes from wall-clock ([hour]:[minute]) until the next 05:00, wrapping
     * across midnight.
     */
    fun minutesUntil(
        hour: Int,
        minute: Int,
    ): Long {
        // Example: 23:30 gives floorMod(300 - 1410, 1440) = floorMod(-1110, 1440) = 330. Exactly
        // 05:00 gives 0, not 1440.
        return Math.floorMod(300 - (hour * 60 + minute), 1440).toLong()
    }
}

/*
 * Records one sync's outcome string, change count and time. filed and removed default to
 * NOT_CARRIED (-1) when not reported, and missing defaults to an empty list.
 */
package com.cyvatra.orapronobis.wallpaper

data class LastSync(
    val outcome: String,
    val changed: Int,
    val atMs: Long,
    val filed: Int = NOT_CARRIED,
    val removed: Int = NOT_CARRIED,
    val missing: List<String> = emptyList()
) {
    companion object {
        const val NOT_CARRIED = -1
        const val OUTCOME_UPDATED = "updated"
        const val OUTCOME_UP_TO_DATE = "upToDate"
        const val OUTCOME_FAILED = "failed"

        const val OUTCOME_ALREADY_RUNNING = "alreadyRunning"
    }
}

/*
 * Builds a run's failure list: one file-type failure for each attempted entry whose outcome is not
 * FILED, followed by whatever GapDecision.gaps reports for the entries, today and month.
 */
package com.cyvatra.orapronobis.wallpaper

/** Failures from this run's filing outcomes, followed by the gap failures. */
object FailureRecompute {
    fun recompute(
        entries: List<WallpaperEntry>,
        attempted: List<Pair<WallpaperEntry, FileOutcome>>,
        today: String,
        month: String,
    ): List<FailureRecord> {
        // FILED maps to a null cause, which mapNotNull drops. FAILED_HASH becomes cause "hash" and
        // is dated with the entry's own date.
        val out = attempted.mapNotNull { (e, o) ->
            val cause = when (o) {
                FileOutcome.FILED -> null
                FileOutcome.FAILED_HASH -> "hash"
                FileOutcome.FAILED_DIMENSIONS -> "dimensions"
                FileOutcome.FAILED_DOWNLOAD -> "download"
            }
            cause?.let { FailureRecord(type = "file", name = e.name, variant = e.variant, cause = it, date = e.date) }
        }
        return out + GapDecision.gaps(entries, today, month)
    }
}

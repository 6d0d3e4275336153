/*
 * Reports missing wallpapers as "gap" FailureRecords. For each of phone and watch, in that order,
 * a "day" record is added when no saint entry is dated today, and a "month" record when no monthly
 * entry is dated month. A full result is therefore phone day, phone month, watch day, watch month.
 */
package com.cyvatra.orapronobis.wallpaper

object GapDecision {

    fun gaps(entries: List<WallpaperEntry>, today: String, month: String): List<FailureRecord> =
        buildList {
            for (variant in listOf("phone", "watch")) {
                // Dates match by exact string equality, so today must use the same format as the
                // entries. With only a phone saint entry for today present, three records result.
                if (!entries.any { it.variant == variant && it.kind == "saint" && it.date == today }) {
                    add(
                        FailureRecord(
                            type = "gap",
                            variant = variant,
                            scope = "day",
                            date = today
                        )
                    )
                }
                if (!entries.any {
                        it.variant == variant && it.kind == "monthly" && it.date == month
                    }
                ) {
                    add(
                        FailureRecord(
                            type = "gap",
                            variant = variant,
                            scope = "month",
                            date = month
                        )
                    )
                }
            }
        }
}

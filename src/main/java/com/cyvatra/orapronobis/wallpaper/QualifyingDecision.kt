/*
 * Decides which wallpaper entries apply on a given day or month, and picks the single phone saint
 * entry for today.
 */
package com.cyvatra.orapronobis.wallpaper

object QualifyingDecision {
    fun qualifies(entry: WallpaperEntry, today: String, month: String): Boolean =
        (entry.kind == "saint" && entry.date == today) ||
            (entry.kind == "monthly" && entry.date == month)

    fun saintOfDay(entries: List<WallpaperEntry>, today: String): WallpaperEntry? =
        entries
            .filter {
                it.variant == "phone" && it.kind == "saint" &&
                    it.date == today && it.slug.startsWith("saint-")
            }
            .minByOrNull { it.name }
}

/*
 * Sorts the wallpaper entries that qualify today into download, replace and re-file lists. It
 * compares each entry with its delivered row and, when given, with the filenames enumerated for
 * its variant. Entries that QualifyingDecision rejects are dropped before any comparison.
 */
package com.cyvatra.orapronobis.wallpaper

/** The sync plan: download what is new, re-file what is no longer present, replace what changed. */
object SyncPlanner {

    data class Plan(
        val toDownload: List<WallpaperEntry>,
        val toReplace: List<WallpaperEntry>,
        val toRefile: List<WallpaperEntry> = emptyList(),
    )

    /**
     * toDownload → entries that qualify today but have no delivered row; toRefile → delivered, but the
     * entry's name is absent from the enumerated files of its variant (watch or phone; skipped when that
     * set is null); toReplace → delivered and present, but the sha256 changed.
     */
    fun plan(
        entries: List<WallpaperEntry>, rows: List<DeliveredRow>,
        today: String, month: String,
        enumeratedPhone: Set<String>? = null,
        enumeratedWatch: Set<String>? = null,
    ): Plan {
        val qualifying = entries.filter { QualifyingDecision.qualifies(it, today, month) }
        /**
         * If two rows share a key, the last one wins.
         */
        val byKey = rows.associateBy { it.key }
        val toDownload = ArrayList<WallpaperEntry>()
        val toReplace = ArrayList<WallpaperEntry>()
        val toRefile = ArrayList<WallpaperEntry>()
        for (entry in qualifying) {
            val row = byKey[entry.key]
            // Any variant other than "watch" is checked against the phone set.
            val enumerated = if (entry.variant == "watch") enumeratedWatch else enumeratedPhone
            // Only the first matching branch applies. An entry with no row is downloaded even if
            // its file is absent, and re-filing takes precedence over a sha256 change. A
            // delivered, present and unchanged entry lands in no list. When the set is null, a
            // changed hash goes straight to replace.
            when {
                row == null -> toDownload.add(entry)
                enumerated != null && entry.name !in enumerated -> toRefile.add(entry)
                row.sha256 != entry.sha256 -> toReplace.add(entry)
            }
        }
        return Plan(toDownload, toReplace, toRefile)
    }
}

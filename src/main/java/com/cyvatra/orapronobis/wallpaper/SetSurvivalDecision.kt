/*
 * Checks the standing wallpaper entries against the filenames actually present and turns the
 * result into an ordered repair list. evaluate builds a name lookup of the active entries and a
 * set of the present names, and marks every entry whose name is absent as missing. It then walks
 * the present names and either ties each numbered duplicate to the standing entry it copies or
 * reports the name as extra. Only suffixed copies and missing entries become repair actions; extra
 * names are reported and nothing more. needsAppendedRecord is a separate check over existing
 * failure records.
 */
package com.cyvatra.orapronobis.wallpaper

/**
 * Judges whether the standing set of wallpaper entries still has its files, and derives the repair list.
 *
 * Given the filenames currently enumerated, each standing entry is classified:
 *
 *  - [SurvivalVerdict.missing]    — its file is not among the enumerated names → repair: re-file it.
 *  - [SurvivalVerdict.suffixed]   — an enumerated `X (n).jpg` whose `X.jpg` is a standing entry
 *                                    → repair: delete the copy.
 *  - [SurvivalVerdict.extra]      — an enumerated file matching no standing entry and no suffixed form
 *                                    → surfaced only, never turned into a repair action.
 *
 * Pure core, no Android.
 */
object SetSurvivalDecision {

    /** One concrete repair action, derived from the verdict. */
    sealed interface RepairAction {
        /** Remove the appended copy named `[standingName]`. */
        data class DeleteSuffixedCopy(val standingName: String) : RepairAction

        /** The original file is gone → re-file the entry with key `[key]`. */
        data class RefileMissing(val key: String) : RepairAction
    }

    /**
     * @param missing   standing entries whose file is gone.
     * @param suffixed  appended copies, anchored to their standing entry.
     * @param extra     enumerated files matching no standing entry.
     * @param repair    the derived fix list: copy deletions first, then re-filings.
     */
    data class SurvivalVerdict(
        val missing: List<WallpaperEntry>,
        val suffixed: List<SuffixedCopy>,
        val extra: List<String>,
        val repair: List<RepairAction>,
    )

    /** An appended `… (2).jpg` copy anchored to the standing `… .jpg` entry it duplicates. */
    data class SuffixedCopy(val entry: WallpaperEntry, val standingName: String)

    /**
     * Matches a whole name ending in a space, a number in parentheses and ".jpg". Group 1 is
     * everything before that space, so "Saint (2).jpg" gives the base "Saint" and points to
     * "Saint.jpg". Because the end is anchored, "A (1) (2).jpg" gives the base "A (1)".
     */
    private val SUFFIX = Regex("""^(.+) \((\d+)\)\.jpg$""")

    /**
     * @param active     the standing entries whose files are expected to be present.
     * @param enumerated filenames currently present.
     * @param attempted  file outcomes of the filing attempt; not consulted by the verdict.
     */
    fun evaluate(
        active: List<WallpaperEntry>,
        enumerated: List<String>,
        attempted: Map<String, FileOutcome>,
    ): SurvivalVerdict {
        /**
         * associateBy keeps the last entry when names repeat, so a copy is tied to the later of
         * two same-named entries; the missing check still tests each entry on its own.
         */
        val activeFiles = active.associateBy { it.name }
        val present = enumerated.toSet()

        // In this standing set but its file is gone → needs repair (re-file).
        val missing = active.filterNot { it.name in present }

        // Appended copies `X (n).jpg` anchor to a standing entry named `X.jpg`; anything else that is
        // not a standing file is reported as extra.
        val suffixed = ArrayList<SuffixedCopy>()
        val extra = ArrayList<String>()
        for (file in enumerated) {
            // A name that exactly matches a standing entry is counted as neither a copy nor extra.
            if (file in activeFiles) continue
            // For example, "X (3).jpg" gives "X.jpg". A name that does not fit the pattern gives
            // null and ends up in extra.
            val base = SUFFIX.matchEntire(file)?.let { "${it.groupValues[1]}.jpg" }
            // A numbered name with no standing base, such as "Y (2).jpg" when there is no "Y.jpg",
            // is also reported as extra.
            val anchor = base?.let { activeFiles[it] }
            if (anchor != null) suffixed.add(SuffixedCopy(anchor, file)) else extra.add(file)
        }

        val repair = ArrayList<RepairAction>()
        /**
         * Deletions come before re-filings. Each deletion carries the copy's own filename, taken
         * from the SuffixedCopy's standingName field, which evaluate filled with the enumerated
         * file.
         */
        suffixed.forEach { repair.add(RepairAction.DeleteSuffixedCopy(it.standingName)) }
        /**
         * Re-filing is requested by the entry's key, not by its filename.
         */
        missing.forEach { repair.add(RepairAction.RefileMissing(it.key)) }

        return SurvivalVerdict(missing, suffixed, extra, repair)
    }

    /**
     * True unless `[standingFileRecords]` already holds a "file" record with the same variant and name
     * as `[entry]`.
     */
    fun needsAppendedRecord(
        entry: WallpaperEntry,
        standingFileRecords: List<FailureRecord>,
    ): Boolean = standingFileRecords.none {
        // An empty record list makes none return true, so an appended record is needed.
        it.type == "file" && it.variant == entry.variant && it.name == entry.name
    }
}

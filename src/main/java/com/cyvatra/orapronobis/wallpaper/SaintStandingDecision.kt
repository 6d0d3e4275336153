/*
 * Ranks today's saint from this pass's filing attempt and the phone's state, turns that standing
 * into its string form, and builds a readable name from a slug.
 */
package com.cyvatra.orapronobis.wallpaper

object SaintStandingDecision {
    fun evaluate(
        saint: WallpaperEntry?,
        rowStands: Boolean,
        phoneEnumerated: Boolean?,
        attemptedOutcome: FileOutcome?,
        wasRefile: Boolean,
        failureCause: String?,
    ): SaintStanding =
        when {
            // Checks run in order, so a missing saint outranks everything and a failed attempt
            // outranks an existing row.
            saint == null -> SaintStanding.NOT_STOCKED
            attemptedOutcome == FileOutcome.FAILED_HASH ||
                attemptedOutcome == FileOutcome.FAILED_DIMENSIONS ||
                attemptedOutcome == FileOutcome.FAILED_DOWNLOAD -> SaintStanding.FAILED
            attemptedOutcome == FileOutcome.FILED && wasRefile -> SaintStanding.REFILED_THIS_PASS
            attemptedOutcome == FileOutcome.FILED -> SaintStanding.FILED_THIS_PASS
            // Only a true listing counts; null or false falls through to NOT_ON_PHONE.
            rowStands && phoneEnumerated == true -> SaintStanding.FILED
            else -> SaintStanding.NOT_ON_PHONE
        }

    fun wire(standing: SaintStanding): String = when (standing) {
        SaintStanding.FILED -> "filed"
        SaintStanding.FILED_THIS_PASS -> "filedThisPass"
        SaintStanding.REFILED_THIS_PASS -> "refiledThisPass"
        SaintStanding.FAILED -> "failed"
        SaintStanding.NOT_ON_PHONE -> "notOnPhone"
        SaintStanding.NOT_STOCKED -> "notStocked"
    }

    fun displayName(slug: String): String {
        val stripped = slug.removePrefix("saint-")
        val tokens = stripped.split('-').filter { it.isNotEmpty() }
        // Example: "saint-john--paul" splits into "john", "", "paul" and gives "Saint John Paul",
        // since empty tokens are dropped.
        return "Saint " + tokens.joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
    }
}

/*
 * Chooses how filing treats a file already standing at the target coordinate. The when checks its
 * cases in order, so an earlier case wins even if a later one would also hold.
 */
package com.cyvatra.orapronobis.wallpaper

/**
 * Decides how the filing moment treats a standing same-coordinate file: its mediaStoreUri
 * against the file's own delivered row, and whether its contents hash to the current file.
 */
object FilingGuardDecision {

    /**
     * [standingUri] is a same-coordinate file's id in the intended relative path (null when
     * nothing is there), [rowUri] the file's own delivered row uri (null when it has none),
     * [standingHashMatches] whether that file hashes to the current file (null when unknown).
     */
    fun decide(standingUri: String?, rowUri: String?, standingHashMatches: Boolean?): FilingGuardVerdict =
        when {
            // Nothing stands there, so the file is inserted without consulting the row uri or the
            // hash.
            standingUri == null -> FilingGuardVerdict.INSERT
            // The row already points at the standing file
            rowUri != null && standingUri == rowUri -> FilingGuardVerdict.REUSE
            // Only a confirmed match adopts the standing file. An unknown hash (null) counts as no
            // match and falls through to delete then insert.
            standingHashMatches == true -> FilingGuardVerdict.ADOPT
            else -> FilingGuardVerdict.DELETE_THEN_INSERT
        }

    /** Re-insert after a deletion only when the standing file is confirmed gone. */
    fun afterDelete(confirmed: Boolean): Boolean = confirmed
}

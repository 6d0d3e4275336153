/*
 * Builds the move list for one variant by filtering ledger rows in order. A row is silently
 * dropped if its variant differs, it has no standing path, either root gives no relative path, or
 * it stands somewhere else. No error is raised for a dropped row. Surviving rows keep their input
 * order.
 */
package com.cyvatra.orapronobis.wallpaper

/**
 * Pure planning for the keep-own-files root move. When the wallpaper-root override
 * changes, a delivered-ledger row joins the move only when its file currently sits
 * exactly where the FROM root files its variant.
 *
 * Each candidate's current path is derived from the FROM root and the variant
 * ([FilingDecision.relativePath]) and compared to where the ledger believes it sits
 * ([standingPaths], keyed by ledger key); only a row whose file is standing at that
 * path joins the move.
 */
object MovePlanner {

    /**
     * Within one plan, fromPath and toPath are the same for every move, because both come only
     * from a root and the variant.
     */
    data class Move(val row: DeliveredRow, val fromPath: String, val toPath: String)

    /**
     * Plans the moves for the rows delivered under [variant]. Nothing is planned when
     * [fromRoot] equals [toRoot].
     */
    fun plan(
        rows: List<DeliveredRow>,
        variant: String,
        fromRoot: String,
        toRoot: String,
        standingPaths: Map<String, String>,
    ): List<Move> {
        if (fromRoot == toRoot) return emptyList()
        val out = mutableListOf<Move>()
        for (row in rows) {
            if (row.variant != variant) continue
            val standing = standingPaths[row.key] ?: continue // not on disk — stale
            // A null relative path for either root skips the row rather than failing the plan. The
            // comparison just below trims trailing slashes only from the standing path, so "a/b/"
            // still matches "a/b".
            val fromPath = FilingDecision.relativePath(fromRoot, variant) ?: continue
            // The file must genuinely sit where the FROM root files the variant.
            if (standing.trimEnd('/') != fromPath) continue
            val toPath = FilingDecision.relativePath(toRoot, variant) ?: continue
            out += Move(row = row, fromPath = fromPath, toPath = toPath)
        }
        return out
    }
}

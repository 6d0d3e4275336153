package com.cyvatra.orapronobis.wallpaper

/** Which enumerated files to remove. Pure and deterministic. */
object ConvergenceDecision {

    /**
     * Enumerated names to remove: those not in [active], deduplicated.
     */
    fun removeNames(enumerated: List<String>, active: Set<String>): List<String> =
        enumerated.distinct().filter { it !in active }
}

package com.cyvatra.orapronobis.wallpaper

/**
 * The outcome of a user-run "sync wallpapers now" pass.
 */
sealed interface ManualSyncResult {

    /**
     * The sync ran and settled into [outcome]. [changed] is how many variants' desired
     * variant changed since the last settle. [missing] lists the variants this pass
     * found no launcher file for. [filed] is how many variants found a launcher file
     * and were filed to the inbox. [removed] is how many filed wallpapers were deleted
     * from the inbox because this same sync pass produced no launcher file for them.
     */
    data class Completed(
        val outcome: ManualOutcome,
        val changed: Int,
        val filed: Int,
        val removed: Int,
        val missing: List<String> = emptyList(),
    ) : ManualSyncResult

    /** Another sync was already mid-flight; this request was swallowed. */
    data object AlreadyRunning : ManualSyncResult
}

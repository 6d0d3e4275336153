/*
 * Holds the owner's wallpaper settings as a pure value, together with every preference key that
 * the store uses. fromValues and toValues convert between that value and a raw key map, and they
 * repair missing or invalid entries on the way in, so WallpaperSettingsStore can read and write
 * without knowing the fields. payload gathers the settings, notices, last sync, saint status and
 * live wallpaper state into the ordered map that the Settings screen renders, and
 * liveWallpaperLines chooses the single status sentence.
 */
package com.cyvatra.orapronobis.wallpaper

data class WallpaperSettings(
  val phoneRoot: String,
  val watchRoot: String,
  val fitMode: String,
) {
  companion object {
    const val PREFS_FILE = "opn_wallpaper"
    const val KEY_ROOT_PHONE = "root_phone"
    const val KEY_ROOT_WATCH = "root_watch"

    // The root each variant was last filed under, and the one-shot flag of the legacy sweep.
    const val KEY_APPLIED_ROOT_PHONE = "applied_root_phone"
    const val KEY_APPLIED_ROOT_WATCH = "applied_root_watch"
    const val KEY_LEGACY_SWEEP_DONE = "legacy_sweep_done"

    // The record of the last sync pass; the timestamp is epoch millis.
    const val KEY_LAST_SYNC_OUTCOME = "last_sync_outcome"
    const val KEY_LAST_SYNC_CHANGED = "last_sync_changed"
    const val KEY_LAST_SYNC_AT = "last_sync_at"

    // What the last pass did with the folder: how many files are filed, how many
    // were removed, and the names that are missing.
    const val KEY_LAST_SYNC_FILED = "lastSyncFiled"
    const val KEY_LAST_SYNC_REMOVED = "lastSyncRemoved"
    const val KEY_LAST_SYNC_MISSING = "lastSyncMissing"

    // The saint seed's standing, the saint's name and the cause, if any.
    const val KEY_SAINT_STANDING = "saint_standing"
    const val KEY_SAINT_NAME = "saint_name"
    const val KEY_SAINT_CAUSE = "saint_cause"

    // The live wallpaper's record of its draws.
    const val KEY_LIVE_DRAWN_NAME = "live_drawn_name"
    const val KEY_LIVE_DRAWN_AT = "live_drawn_at"
    const val KEY_LIVE_DRAW_COUNT = "live_draw_count"
    const val KEY_LIVE_SET_COUNT = "live_set_count"
    const val KEY_LIVE_DRAW_OUTCOME = "live_draw_outcome"

    // The owner's answer to "center or fill" for the wallpaper image.
    const val KEY_FIT_MODE = "fit_mode"
    const val FIT_FIT = "fit"
    const val FIT_FILL = "fill"
    const val DEFAULT_FIT_MODE = FIT_FIT

    fun defaults() = WallpaperSettings(
      phoneRoot = FilingDecision.ROOT,
      watchRoot = FilingDecision.ROOT,
      fitMode = DEFAULT_FIT_MODE,
    )

    // A missing or non-string root falls back to the default root, and a missing
    // or unknown fit mode to "fit".
    fun fromValues(values: Map<String, Any?>): WallpaperSettings {
      val phone = values[KEY_ROOT_PHONE] as? String ?: FilingDecision.ROOT
      val watch = values[KEY_ROOT_WATCH] as? String ?: FilingDecision.ROOT
      // For example, a stored "stretch" or a null fails isValidFitMode and becomes "fit"; the
      // roots are not checked against the offered list here.
      val fit = (values[KEY_FIT_MODE] as? String)?.takeIf { isValidFitMode(it) } ?: DEFAULT_FIT_MODE
      return WallpaperSettings(phone, watch, fit)
    }

    /**
     * A linked map keeps the keys in declaration order, and every value is a String, which the
     * store's write relies on when it picks putString.
     */
    fun toValues(settings: WallpaperSettings): Map<String, Any> = linkedMapOf(
      KEY_ROOT_PHONE to settings.phoneRoot,
      KEY_ROOT_WATCH to settings.watchRoot,
      KEY_FIT_MODE to settings.fitMode,
    )

    /** A root is valid only if it is one of the offered roots. */
    fun isValidRoot(root: String): Boolean = FilingDecision.OFFERED_ROOTS.contains(root)

    /**
     * A null, or any spelling other than the two constants, including one in different case, is
     * invalid.
     */
    fun isValidFitMode(value: String?): Boolean = value == FIT_FIT || value == FIT_FILL

    // The sentences of the live wallpaper status block.
    fun liveWallpaperLines(
      state: LiveWallpaperState,
      formatTime: (Long) -> String,
    ): List<String> {
      // Three cases are checked in order: an inactive state wins whatever the record holds, then
      // an active wallpaper with no drawn name, then the drawn picture with its time.
      if (!state.active) return listOf(
        "Live wallpaper: not on — pick Ora Pro Nobis in the system wallpaper picker.",
      )
      val name = state.record.drawnName
      if (name == null) return listOf(
        "Live wallpaper: on — no pictures stand in the Phone folder yet.",
      )
      // A name without a draw time passes 0 to formatTime rather than leaving the time out.
      val at = formatTime(state.record.drawnAtMs ?: 0L)
      return listOf(
        "Live wallpaper: on — $name, drawn $at; the pictures advance as the screen shows.",
      )
    }

    /**
     * The state payload the Settings screen renders from: folder roots, their
     * paths, the notices, the last sync, the saint status, the fit mode and the
     * live wallpaper lines. [formatTime] formats the live wallpaper's draw time.
     */
    fun payload(
      settings: WallpaperSettings,
      notices: List<String> = emptyList(),
      lastSync: LastSync? = null,
      formatTime: (Long) -> String = { "" },
      saintStatus: SaintStatus? = null,
      liveWallpaper: LiveWallpaperState? = null,
    ): Map<String, Any?> {
      // lastSync stays null when no pass has been recorded, and the map then carries a null under
      // "lastSync".
      val lastSyncPayload = lastSync?.let {
        linkedMapOf<String, Any?>(
          "outcome" to it.outcome,
          "changed" to it.changed,
          "at" to it.atMs,
        ).also { map ->
          // The filing figures are included only when they were recorded;
          // -1 marks them unknown.
          if (it.filed >= 0) {
            map["filed"] = it.filed
            // removed depends on the filed check: a record with filed 3 and removed -1 still puts
            // -1 here, while filed -1 drops both.
            map["removed"] = it.removed
          }
          // An empty missing list leaves the key out instead of sending an empty list.
          if (it.missing.isNotEmpty()) map["missing"] = it.missing
        }
      }
      return linkedMapOf(
        "phoneRoot" to settings.phoneRoot,
        "watchRoot" to settings.watchRoot,
        "offeredRoots" to FilingDecision.OFFERED_ROOTS,
        "paths" to linkedMapOf(
          "phone" to FilingDecision.relativePath(settings.phoneRoot, "phone"),
          "watch" to FilingDecision.relativePath(settings.watchRoot, "watch"),
        ),
        "notices" to notices,
        "lastSync" to lastSyncPayload,
        "saintStatus" to saintStatus?.let {
          linkedMapOf<String, Any?>(
            "standing" to it.standing,
            "name" to it.name,
            "cause" to it.cause,
          )
        },
        "fitMode" to settings.fitMode,
        "liveWallpaper" to liveWallpaperLines(liveWallpaper ?: LiveWallpaperState(), formatTime),
      )
    }
  }
}

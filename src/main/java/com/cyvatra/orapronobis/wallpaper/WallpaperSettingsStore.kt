/*
 * Binds WallpaperSettings to one private SharedPreferences file. It reads and writes the settings,
 * the root each variant was last filed under, the last sync record, the saint status, the live
 * wallpaper record and the legacy sweep flag. The settings go through WallpaperSettings.fromValues
 * and toValues, so their defaults and validation live in the value type, while the records are
 * mapped field by field here. Settings and the last sync are written with commit, which blocks
 * until the write is done; the other writes use apply, which updates memory at once and writes to
 * disk in the background.
 */
package com.cyvatra.orapronobis.wallpaper

import android.content.Context
import android.content.SharedPreferences

/**
 * The Context seam around [WallpaperSettings]: the SharedPreferences store the
 * settings and the sync, saint and live wallpaper records are read from and
 * written to. Kept separate from the pure value type.
 */
object WallpaperSettingsStore {
  fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(WallpaperSettings.PREFS_FILE, Context.MODE_PRIVATE)

  /**
   * Defaults are applied in two places: readValues fills in missing roots, and fromValues still
   * repairs a missing or invalid fit mode.
   */
  fun read(prefs: SharedPreferences): WallpaperSettings =
    WallpaperSettings.fromValues(readValues(prefs))

  fun read(context: Context): WallpaperSettings = read(prefs(context))

  /** The root the variant was last filed under, the default root if none is stored. */
  fun readApplied(prefs: SharedPreferences, variant: String): String =
    prefs.getString(
      if (variant == "watch") WallpaperSettings.KEY_APPLIED_ROOT_WATCH
      else WallpaperSettings.KEY_APPLIED_ROOT_PHONE,
      FilingDecision.ROOT,
    ) ?: FilingDecision.ROOT

  fun writeApplied(prefs: SharedPreferences, variant: String, root: String) {
    // Any variant other than "watch", including an unknown one, is stored under the phone key, as
    // readApplied does when it reads.
    val key = if (variant == "watch")
      WallpaperSettings.KEY_APPLIED_ROOT_WATCH else WallpaperSettings.KEY_APPLIED_ROOT_PHONE
    prefs.edit().putString(key, root).apply()
  }

  /** The record of the last sync pass, null until one has been written. */
  fun readLastSync(prefs: SharedPreferences): LastSync? {
    // The outcome key gates the whole record: without it nothing else is read, even if other
    // last-sync keys exist. An absent missing string becomes "", whose split gives one empty name
    // that the filter drops, so the list comes back empty.
    val outcome = prefs.getString(WallpaperSettings.KEY_LAST_SYNC_OUTCOME, null) ?: return null
    // A record without the filing figures gets -1 for them, marking them unknown.
    return LastSync(
      outcome = outcome,
      changed = prefs.getInt(WallpaperSettings.KEY_LAST_SYNC_CHANGED, 0),
      atMs = prefs.getLong(WallpaperSettings.KEY_LAST_SYNC_AT, 0L),
      filed = if (prefs.contains(WallpaperSettings.KEY_LAST_SYNC_FILED))
        prefs.getInt(WallpaperSettings.KEY_LAST_SYNC_FILED, LastSync.NOT_CARRIED) else LastSync.NOT_CARRIED,
      removed = if (prefs.contains(WallpaperSettings.KEY_LAST_SYNC_REMOVED))
        prefs.getInt(WallpaperSettings.KEY_LAST_SYNC_REMOVED, LastSync.NOT_CARRIED) else LastSync.NOT_CARRIED,
      missing = (prefs.getString(WallpaperSettings.KEY_LAST_SYNC_MISSING, null) ?: "")
        .split("\n").filter { it.isNotEmpty() },
    )
  }

  /** The saint seed's standing, null until one has been written. */
  fun readSaintStatus(prefs: SharedPreferences): SaintStatus? {
    // A stored standing with no name reads as an empty name, while the cause stays null when it is
    // absent.
    val standing = prefs.getString(WallpaperSettings.KEY_SAINT_STANDING, null) ?: return null
    return SaintStatus(
      standing = standing,
      name = prefs.getString(WallpaperSettings.KEY_SAINT_NAME, null) ?: "",
      cause = prefs.getString(WallpaperSettings.KEY_SAINT_CAUSE, null),
    )
  }

  fun writeSaintStatus(prefs: SharedPreferences, status: SaintStatus) {
    // A null cause removes the stored key, so a cause from an earlier status never shows up beside
    // the new standing.
    prefs.edit()
      .putString(WallpaperSettings.KEY_SAINT_STANDING, status.standing)
      .putString(WallpaperSettings.KEY_SAINT_NAME, status.name)
      .also { e ->
        if (status.cause != null) e.putString(WallpaperSettings.KEY_SAINT_CAUSE, status.cause)
        else e.remove(WallpaperSettings.KEY_SAINT_CAUSE)
      }
      .apply()
  }

  /** The live wallpaper's record; only the stored fields are passed on. */
  fun readLiveWallpaper(prefs: SharedPreferences): LiveWallpaperRecord =
    LiveWallpaperRecord.fromValues(buildMap<String, Any?> {
      // Each field is added only when its key is stored, so fromValues sees that the field is
      // absent rather than a default such as 0 or null.
      if (prefs.contains(WallpaperSettings.KEY_LIVE_DRAWN_NAME))
        put(WallpaperSettings.KEY_LIVE_DRAWN_NAME, prefs.getString(WallpaperSettings.KEY_LIVE_DRAWN_NAME, null))
      if (prefs.contains(WallpaperSettings.KEY_LIVE_DRAWN_AT))
        put(WallpaperSettings.KEY_LIVE_DRAWN_AT, prefs.getLong(WallpaperSettings.KEY_LIVE_DRAWN_AT, 0L))
      if (prefs.contains(WallpaperSettings.KEY_LIVE_DRAW_COUNT))
        put(WallpaperSettings.KEY_LIVE_DRAW_COUNT, prefs.getInt(WallpaperSettings.KEY_LIVE_DRAW_COUNT, 0))
      if (prefs.contains(WallpaperSettings.KEY_LIVE_SET_COUNT))
        put(WallpaperSettings.KEY_LIVE_SET_COUNT, prefs.getInt(WallpaperSettings.KEY_LIVE_SET_COUNT, 0))
      if (prefs.contains(WallpaperSettings.KEY_LIVE_DRAW_OUTCOME))
        put(WallpaperSettings.KEY_LIVE_DRAW_OUTCOME, prefs.getString(WallpaperSettings.KEY_LIVE_DRAW_OUTCOME, null))
    })

  /** Stores the live wallpaper record's fields by their types, with apply. */
  fun writeLiveDraw(prefs: SharedPreferences, record: LiveWallpaperRecord) {
    val e = prefs.edit()
    for ((key, value) in LiveWallpaperRecord.toValues(record)) {
      // Values of any other type, null included, are skipped, and whatever was stored under that
      // key stays untouched.
      when (value) {
        is String -> e.putString(key, value)
        is Long -> e.putLong(key, value)
        is Int -> e.putInt(key, value)
        else -> {}
      }
    }
    e.apply()
  }

  /** Whether the legacy sweep has been marked done. */
  fun legacySweepDone(prefs: SharedPreferences): Boolean =
    prefs.getBoolean(WallpaperSettings.KEY_LEGACY_SWEEP_DONE, false)

  fun markLegacySweepDone(prefs: SharedPreferences) {
    // This object only ever sets the flag to true; nothing here sets it back.
    prefs.edit().putBoolean(WallpaperSettings.KEY_LEGACY_SWEEP_DONE, true).apply()
  }

  /** Stores the last sync record with commit; the missing names are joined by newlines. */
  fun writeLastSync(prefs: SharedPreferences, lastSync: LastSync) {
    // Every field is written in one edit, so readers see the whole new record once commit returns;
    // filed and removed are stored even when they are -1, and readLastSync returns them as stored.
    prefs
      .edit()
      .putString(WallpaperSettings.KEY_LAST_SYNC_OUTCOME, lastSync.outcome)
      .putInt(WallpaperSettings.KEY_LAST_SYNC_CHANGED, lastSync.changed)
      .putInt(WallpaperSettings.KEY_LAST_SYNC_FILED, lastSync.filed)
      .putInt(WallpaperSettings.KEY_LAST_SYNC_REMOVED, lastSync.removed)
      .putString(WallpaperSettings.KEY_LAST_SYNC_MISSING, lastSync.missing.joinToString("\n"))
      .putLong(WallpaperSettings.KEY_LAST_SYNC_AT, lastSync.atMs)
      .commit()
  }

  /** Stores the settings with commit. */
  fun write(prefs: SharedPreferences, settings: WallpaperSettings) {
    val e = prefs.edit()
    for ((key, value) in WallpaperSettings.toValues(settings)) {
      // Only String and Boolean values are written; for any other type the key is left unchanged.
      when (value) {
        is String -> e.putString(key, value)
        is Boolean -> e.putBoolean(key, value)
        else -> {}
      }
    }
    e.commit()
  }

  /**
   * Roots default to the same folder that WallpaperSettings.defaults uses, while an absent fit
   * mode is passed on as null for fromValues to replace.
   */
  private fun readValues(prefs: SharedPreferences): Map<String, Any?> = mapOf(
    WallpaperSettings.KEY_ROOT_PHONE to (
      prefs.getString(WallpaperSettings.KEY_ROOT_PHONE, FilingDecision.ROOT) ?: FilingDecision.ROOT),
    WallpaperSettings.KEY_ROOT_WATCH to (
      prefs.getString(WallpaperSettings.KEY_ROOT_WATCH, FilingDecision.ROOT) ?: FilingDecision.ROOT),
    WallpaperSettings.KEY_FIT_MODE to prefs.getString(WallpaperSettings.KEY_FIT_MODE, null),
  )
}

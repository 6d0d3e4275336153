/*
 * Holds the day's tracks, queue order and current position, built from JSON by parse and checked
 * for staleness by isFresh. Only a "tracks" array is required. Other missing fields fall back to
 * empty strings, zero, false or -1. Invalid JSON or a track entry that is not an object makes the
 * whole result null rather than partial.
 */
package com.cyvatra.orapronobis.auto

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * The web app's day-so-far for Android Auto. [parse] returns null when the
 * payload has no track list or cannot be read.
 */
data class DaySnapshot(
    /** ISO date the payload was assembled for. */
    val presentedDay: String,
    /** Display label for the day. */
    val dateLabel: String,
    /** Assembly timestamp. */
    val generatedAt: String,
    val tracks: List<SnapshotTrack>,
    /** Track IDs in the web app's queue order. */
    val queueIds: List<String> = emptyList(),
    /** Index of the now-playing track within [queueIds]. */
    val currentIndex: Int = -1,
) {
    /** Fresh only when it belongs to today (Chicago time). */
    fun isFresh(today: LocalDate = LocalDate.now(CHICAGO)): Boolean =
        presentedDay == today.toString()

    companion object {
        // A fixed zone keeps freshness independent of the device time zone. LocalDate.toString
        // gives yyyy-MM-dd, so presentedDay must use exactly that form.
        val CHICAGO: ZoneId = ZoneId.of("America/Chicago")

        fun parse(json: String): DaySnapshot? {
            return try {
                val o = JSONObject(json)
                val arr = o.optJSONArray("tracks") ?: return null
                val tracks = ArrayList<SnapshotTrack>(arr.length())
                for (i in 0 until arr.length()) {
                    // Throws when an entry is not an object; the catch below then turns the whole
                    // parse into null.
                    val t = arr.getJSONObject(i)
                    // localFile stays null only when the key is absent. A missing artUri becomes
                    // "", and a missing durationS becomes 0.
                    tracks += SnapshotTrack(
                        id = t.optString("id"),
                        block = t.optString("block"),
                        title = t.optString("title"),
                        kind = t.optString("kind"),
                        durationS = t.optLong("durationS", 0),
                        mediaUri = t.optString("mediaUri"),
                        needsAuth = t.optBoolean("needsAuth", false),
                        localFile = if (t.has("localFile")) t.optString("localFile") else null,
                        artUri = t.optString("artUri", ""),
                    )
                }
                val queueIds = mutableListOf<String>()
                val qArr = o.optJSONArray("queueIds")
                if (qArr != null) {
                    for (i in 0 until qArr.length()) {
                        // Order is kept, and optString turns non-string entries into text.
                        queueIds += qArr.optString(i)
                    }
                }
                // currentIndex is -1 when absent or not numeric, and it is not checked against the
                // length of queueIds.
                DaySnapshot(
                    presentedDay = o.optString("presentedDay"),
                    dateLabel = o.optString("dateLabel"),
                    generatedAt = o.optString("generatedAt"),
                    tracks = tracks,
                    queueIds = queueIds,
                    currentIndex = if (o.has("currentIndex")) o.optInt("currentIndex", -1) else -1,
                )
            } catch (_: Exception) {
                // Any parse failure yields null, which callers see as no snapshot.
                null
            }
        }
    }
}

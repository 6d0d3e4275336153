/*
 * Turns one JSON line of the playback ledger into an immutable snapshot of engine, track metadata,
 * play/pause/stop flags, position, queue and rate, stamped with the time `ts` it was taken.
 * `parse` builds the snapshot field by field and returns null for text that is not a JSON object.
 * `positionAtS` projects the stored position forward from `ts`, and `witness` formats the snapshot
 * as one summary line. Stopped takes precedence over playing when the state word is chosen.
 */
package com.cyvatra.orapronobis.auto

import org.json.JSONArray
import org.json.JSONObject

/**
 * One line of the playback ledger, as read from its JSON form.
 *
 * Unknown/missing fields parse to safe defaults rather than throwing.
 */
data class PlaybackState(
    val engine: String,
    val trackId: String,
    val kind: String,
    val title: String,
    val subtitle: String,
    val block: String,
    val dateLabel: String,
    val playing: Boolean,
    val stopped: Boolean,
    val positionS: Double,
    val durationS: Double,
    val estimated: Boolean,
    val queueIndex: Int,       // 0-based; -1 = nothing current
    val queueCount: Int,
    val queueIds: List<String>,
    val rate: Double,
    val ts: Long,
    /** True while a resume could not reach the playing engine. */
    val resumeFailed: Boolean = false,
) {
    /** "ora-session" summary line of the current state. */
    fun witness(): String =
        "ora-session engine=$engine state=${if (stopped) "STOPPED" else if (playing) "PLAYING" else "PAUSED"}" +
            " track=$trackId kind=$kind title=\"$title\" queue=${queueIndex + 1}/$queueCount"

    /** Position at `nowMs`: advanced linearly by `rate` while playing,
     *  clamped to the known duration (0 = leave growing). */
    fun positionAtS(nowMs: Long): Double  {
        // Paused or stopped snapshots report their stored position no matter how much time has
        // passed.
        if (!playing) return positionS
        // A `nowMs` earlier than `ts` counts as zero elapsed time, so the projected position never
        // runs backwards.
        val dt = (nowMs - ts).coerceAtLeast(0) / 1000.0
        val pos = positionS + dt * rate
        // Example: positionS 10, ts 1000, nowMs 4000 and rate 1.5 give 10 + 3 × 1.5 = 14.5, which
        // becomes 12 when durationS is 12.
        return if (durationS > 0) minOf(pos, durationS) else pos
    }

    val isSpoken: Boolean get() = kind == "spoken"

    companion object {
        /**
         * STALE_AFTER_MS equals three TICK_MS intervals.
         */
        const val TICK_MS = 5_000L
        const val STALE_AFTER_MS = 15_000L

        fun parse(json: String): PlaybackState? {
            return try {
                val o = JSONObject(json)
                val ids = mutableListOf<String>()
                // A missing or non-array queueIds value leaves `ids` empty, and each entry is read
                // with optString, so every slot yields a string.
                o.optJSONArray("queueIds")?.let { a ->
                    for (i in 0 until a.length()) ids.add(a.optString(i))
                }
                // Each field falls back to its default when absent: engine "web", queueIndex -1,
                // rate 1.0, ts 0 and false for the flags.
                PlaybackState(
                    engine = o.optString("engine", "web"),
                    trackId = o.optString("trackId"),
                    kind = o.optString("kind"),
                    title = o.optString("title"),
                    subtitle = o.optString("subtitle"),
                    block = o.optString("block"),
                    dateLabel = o.optString("dateLabel"),
                    playing = o.optBoolean("playing", false),
                    stopped = o.optBoolean("stopped", false),
                    positionS = o.optDouble("positionS", 0.0),
                    durationS = o.optDouble("durationS", 0.0),
                    estimated = o.optBoolean("estimated", false),
                    queueIndex = o.optInt("queueIndex", -1),
                    queueCount = o.optInt("queueCount", 0),
                    queueIds = ids,
                    rate = o.optDouble("rate", 1.0),
                    ts = o.optLong("ts", 0),
                    resumeFailed = o.optBoolean("resumeFailed", false),
                )
            } catch (_: Exception) {
                // Catches any exception from the JSONObject constructor, so callers only need to
                // check for null.
                null // malformed line
            }
        }
    }
}

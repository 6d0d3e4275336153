/*
 * Turns a JSON string into an immutable queue description that callers can index without further
 * checks. parse validates each item and the form, rejects the whole contract on any bad item, and
 * clamps the index, position and rate fields into usable ranges. windowEnd then picks how many
 * leading items playback may use. It decides from the autoplay flag the caller passes in, not from
 * the stored autoplay field.
 */
package com.cyvatra.orapronobis.auto

import org.json.JSONArray
import org.json.JSONObject

/**
 * The native playback-context contract: the ordered [items] plus a resumable 0-based
 * [startIndex] and [startPositionS]. [parse] lenient-parses with org.json and never throws.
 *
 * [windowEnd] gives the eligible prefix: the whole ordered list when autoplay is on,
 * otherwise only `0 until queueEnd`.
 */
data class NativeQueueContract(
    val form: String,
    val day: String,
    val dateLabel: String,
    val series: String,
    val items: List<NativeQueueItem>,
    /** Eligible prefix length when autoplay is off. */
    val queueEnd: Int,
    /** 0-based resumed track index. */
    val startIndex: Int,
    /** Resume offset, seconds. */
    val startPositionS: Double,
    val autoplay: Boolean,
    val rate: Double,
    val stopAtTrackEnd: Boolean,
) {
    /** Every item id, in queue order. */
    val ids: List<String> get() = items.map { it.id }

    /** The eligible prefix: all when autoplay, else `0 until queueEnd`. */
    fun windowEnd(autoplayOn: Boolean): Int {
        // queueEnd is clamped again here, so an instance built directly without parse still stays
        // within items. With 5 items and autoplay off, queueEnd 8 gives 5. With autoplay on, the
        // result is 5 whatever queueEnd is.
        return if (autoplayOn) items.size else queueEnd.coerceIn(0, items.size)
    }

    companion object {
        /** Absent key -> fallback, otherwise optBoolean with the same fallback. */
        private fun JSONObject.optBool(key: String, fallback: Boolean): Boolean =
            if (has(key)) optBoolean(key, fallback) else fallback

        /** Lenient-parse the contract JSON; null on any malformed/empty shape (never throws). */
        fun parse(json: String): NativeQueueContract? {
            // A syntax error, including an empty string, becomes a null result instead of an
            // exception.
            val o = try {
                JSONObject(json)
            } catch (_: Exception) {
                return null
            }
            // A missing or non-array "items" key returns null.
            val itemsArr = o.optJSONArray("items") ?: return null
            // Rejecting an empty array guarantees at least one item. The startIndex clamp below
            // relies on this, because coerceIn(0, -1) would throw.
            if (itemsArr.length() == 0) return null
            val items = ArrayList<NativeQueueItem>()
            try {
                for (i in 0 until itemsArr.length()) {
                    // getJSONObject throws for an entry that is not an object, and the catch below
                    // turns that into null for the whole queue.
                    val it = itemsArr.getJSONObject(i)
                    val mediaUri = it.optString("mediaUri", "")
                    // An item without a media URI rejects the whole queue.
                    if (mediaUri.isEmpty()) return null
                    // Other fields are optional. Strings fall back to empty, kind falls back to
                    // "episode", needsAuth to false and durationS to 0.
                    items.add(
                        NativeQueueItem(
                            id = it.optString("id"),
                            kind = it.optString("kind", "episode"),
                            title = it.optString("title"),
                            subtitle = it.optString("subtitle", ""),
                            block = it.optString("block", ""),
                            mediaUri = mediaUri,
                            needsAuth = it.optBoolean("needsAuth", false),
                            durationS = it.optLong("durationS", 0L),
                            seriesKey = it.optString("seriesKey", ""),
                            podSeries = it.optString("podSeries", ""),
                            artUri = it.optString("artUri", ""),
                        ),
                    )
                }
            } catch (_: Exception) {
                return null
            }
            // An absent form means "day". Any value other than "day" or "podcast" rejects the
            // contract.
            val form = o.optString("form", "day")
            if (form != "day" && form != "podcast") return null
            // Worked clamps: with 3 items, startIndex 7 becomes 2 and queueEnd -1 becomes 0. A
            // negative startPositionS becomes 0.0, and a rate of 0 or below becomes 1.0.
            return NativeQueueContract(
                form = form,
                day = o.optString("day", ""),
                dateLabel = o.optString("dateLabel", ""),
                series = o.optString("series", ""),
                items = items,
                // Absent queueEnd -> whole list.
                queueEnd = (if (o.has("queueEnd")) o.optInt("queueEnd", items.size) else items.size)
                    .coerceIn(0, items.size),
                // Out-of-range startIndex is clamped.
                startIndex = o.optInt("startIndex", 0).coerceIn(0, items.size - 1),
                startPositionS = o.optDouble("startPositionS", 0.0).coerceAtLeast(0.0),
                autoplay = o.optBool("autoplay", true),
                rate = o.optDouble("rate", 1.0).takeIf { it > 0 } ?: 1.0,
                stopAtTrackEnd = o.optBoolean("stopAtTrackEnd", false),
            )
        }
    }
}

/*
 * Keeps delivered-file rows and failure records in memory and turns them into and out of one JSON
 * document. Rows are matched by their key, variant and name joined, so upsert and remove change at
 * most the rows carrying that key. toJson writes a version field with rows and failures arrays.
 * fromJson reads those arrays back and returns an empty book whenever parsing fails.
 */
package com.cyvatra.orapronobis.wallpaper

import org.json.JSONArray
import org.json.JSONObject

/** Deduplicated: upsert replaces the row with the same key; remove deletes it. */
class DeliveredBook(
    val rows: MutableList<DeliveredRow> = mutableListOf(),
    val failures: MutableList<FailureRecord> = mutableListOf(),
) {
    /**
     * Linear scan that returns the first row whose key matches, or null when none does.
     */
    fun row(key: String): DeliveredRow? = rows.firstOrNull { it.key == key }

    fun upsert(row: DeliveredRow) {
        // Replacing at the found index keeps the row's position, and a new key is appended. For
        // example, upserting phone/a into [phone/a, watch/b] overwrites index 0 and leaves the
        // size at 2.
        val i = rows.indexOfFirst { it.key == row.key }
        if (i >= 0) rows[i] = row else rows.add(row)
    }

    fun remove(key: String) {
        // removeAll drops every row carrying the key, including repeats loaded by fromJson, and an
        // unknown key changes nothing.
        rows.removeAll { it.key == key }
    }

    fun toJson(): String {
        val rs = JSONArray()
        for (r in rows) {
            rs.put(JSONObject().put("name", r.name).put("variant", r.variant)
                .put("kind", r.kind).put("sha256", r.sha256).put("mediaStoreUri", r.mediaStoreUri))
        }
        val fs = JSONArray()
        for (f in failures) {
            val o = JSONObject().put("type", f.type)
            // Null optional fields are left out instead of written as JSON null, so fromJson's
            // has() checks read them back as null.
            if (f.name != null) o.put("name", f.name)
            o.put("variant", f.variant)
            if (f.cause != null) o.put("cause", f.cause)
            if (f.scope != null) o.put("scope", f.scope)
            o.put("date", f.date)
            fs.put(o)
        }
        return JSONObject().put("version", 1).put("rows", rs).put("failures", fs).toString()
    }

    companion object {
        /** Unreadable or malformed JSON bootstraps to an empty book. */
        fun fromJson(text: String): DeliveredBook {
            return try {
                val root = JSONObject(text)
                // A document with no rows array yields an empty book, which also drops any
                // failures it held.
                val rowsArr = root.optJSONArray("rows") ?: return DeliveredBook()
                val rows = mutableListOf<DeliveredRow>()
                for (i in 0 until rowsArr.length()) {
                    // getJSONObject throws on a non-object entry, and the catch below turns that
                    // into an empty book.
                    val o = rowsArr.getJSONObject(i)
                    // optString gives an empty string for a missing field, so a row lacking name
                    // and variant still loads, with key "/".
                    rows += DeliveredRow(
                        name = o.optString("name"),
                        variant = o.optString("variant"),
                        kind = o.optString("kind"),
                        sha256 = o.optString("sha256"),
                        mediaStoreUri = o.optString("mediaStoreUri"),
                    )
                }
                val failures = mutableListOf<FailureRecord>()
                // A missing failures array leaves failures empty while the parsed rows are kept.
                root.optJSONArray("failures")?.let { farr ->
                    for (i in 0 until farr.length()) {
                        val o = farr.getJSONObject(i)
                        failures += FailureRecord(
                            type = o.optString("type"),
                            name = if (o.has("name")) o.optString("name") else null,
                            variant = o.optString("variant"),
                            cause = if (o.has("cause")) o.optString("cause") else null,
                            scope = if (o.has("scope")) o.optString("scope") else null,
                            date = o.optString("date"),
                        )
                    }
                }
                DeliveredBook(rows, failures)
            } catch (e: Exception) {
                DeliveredBook()
            }
        }
    }
}

/*
 * Turns a manifest JSON body into a WallpaperManifest, with one WallpaperEntry per object in the
 * entries array; parse is the only entry point and reports any failure as null instead of
 * throwing.
 */
package com.cyvatra.orapronobis.wallpaper

import org.json.JSONObject

/** A parsed wallpaper manifest. */
data class WallpaperManifest(
    val version: Int,
    val updated: String,
    val entries: List<WallpaperEntry>,
) {
    companion object {
        /** Returns null if the body is not valid JSON, lacks the entries array, or fails to parse. */
        fun parse(json: String): WallpaperManifest? = try {
            val root = JSONObject(json)
            val items = root.optJSONArray("entries") ?: return null
            val entries = ArrayList<WallpaperEntry>()
            for (i in 0 until items.length()) {
                // getJSONObject throws when an item is not an object, and the catch then voids the
                // whole manifest instead of skipping that entry.
                val e = items.getJSONObject(i)
                entries += WallpaperEntry(
                    name = e.optString("name"),
                    slug = e.optString("slug"),
                    date = e.optString("date"),
                    variant = e.optString("variant"),
                    kind = e.optString("kind"),
                    sha256 = e.optString("sha256"),
                    bytes = e.optLong("bytes"),
                )
            }
            // version defaults to 1 when it is absent, and missing entry fields become empty
            // strings or 0.
            WallpaperManifest(root.optInt("version", 1), root.optString("updated"), entries)
        } catch (e: Exception) {
            null
        }
    }
}

/*
 * Holds the live wallpaper's draw state and converts it to and from a flat key-value map.
 * fromValues reads each key with a safe cast, so a missing or wrongly typed value becomes null.
 * Any Number is accepted and narrowed to Long or Int, and drawCount falls back to 0. toValues
 * writes only non-null fields and leaves out a drawCount of 0. Because fromValues restores that 0
 * as the default, a record survives the round trip unchanged.
 */
package com.cyvatra.orapronobis.wallpaper

data class LiveWallpaperRecord(
    val drawnName: String? = null,
    val drawnAtMs: Long? = null,
    val drawCount: Int = 0,
    val setCount: Int? = null,
    val outcome: String? = null
) {
    companion object {
        const val OUTCOME_DRAWN = "drawn"
        const val OUTCOME_NO_IMAGES = "no-images"

        /**
         * For example, "timeout" becomes "failed:timeout".
         */
        fun outcomeFailed(errorName: String): String = "failed:$errorName"

        fun fromValues(values: Map<String, Any?>): LiveWallpaperRecord =
            LiveWallpaperRecord(
                drawnName = values[WallpaperSettings.KEY_LIVE_DRAWN_NAME] as? String,
                drawnAtMs = (values[WallpaperSettings.KEY_LIVE_DRAWN_AT] as? Number)?.toLong(),
                drawCount = (values[WallpaperSettings.KEY_LIVE_DRAW_COUNT] as? Number)?.toInt() ?: 0,
                setCount = (values[WallpaperSettings.KEY_LIVE_SET_COUNT] as? Number)?.toInt(),
                outcome = values[WallpaperSettings.KEY_LIVE_DRAW_OUTCOME] as? String
            )

        fun toValues(record: LiveWallpaperRecord): Map<String, Any> {
            val values = linkedMapOf<String, Any>()
            record.drawnName?.let { values[WallpaperSettings.KEY_LIVE_DRAWN_NAME] = it }
            record.drawnAtMs?.let { values[WallpaperSettings.KEY_LIVE_DRAWN_AT] = it }
            if (record.drawCount != 0) values[WallpaperSettings.KEY_LIVE_DRAW_COUNT] = record.drawCount
            record.setCount?.let { values[WallpaperSettings.KEY_LIVE_SET_COUNT] = it }
            record.outcome?.let { values[WallpaperSettings.KEY_LIVE_DRAW_OUTCOME] = it }
            return values
        }
    }
}

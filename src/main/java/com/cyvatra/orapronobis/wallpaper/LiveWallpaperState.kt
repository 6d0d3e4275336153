/*
 * Pairs the live-wallpaper record with an active flag. The defaults are an empty record and
 * inactive.
 */
package com.cyvatra.orapronobis.wallpaper

data class LiveWallpaperState(
    val record: LiveWallpaperRecord = LiveWallpaperRecord(),
    val active: Boolean = false
)

package com.cyvatra.orapronobis.wallpaper

/** One file described by the manifest. */
data class WallpaperEntry(
    val name: String,
    val slug: String,
    val date: String,
    val variant: String,
    val kind: String,
    val sha256: String,
    val bytes: Long,
) {
    /** The entry's variant and name joined by a slash. */
    val key: String get() = "$variant/$name"
}

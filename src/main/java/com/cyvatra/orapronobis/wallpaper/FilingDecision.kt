/*
 * Maps the phone and watch variants to relative storage paths under a chosen root or the default
 * ROOT. It lists each variant's older subfolders and splits relative paths into a first segment
 * and a remainder. For example, Pictures/Ora Pro Nobis/Phone/Saints splits into Pictures and Ora
 * Pro Nobis/Phone/Saints, and a path without a slash has an empty remainder. It also accepts a
 * file only at exactly 1080 by 1920 for phone or 1024 by 1024 for watch. Any other variant string
 * gets null, an empty list or false.
 */
package com.cyvatra.orapronobis.wallpaper

/** Where the app files each variant, and which files fit a variant. */
object FilingDecision {

    /**
     * PHONE and WATCH equal what relativePath returns for ROOT, so relativePath("phone") yields
     * PHONE.
     */
    const val PHONE = "Pictures/Ora Pro Nobis/Phone"
    const val ROOT = "Pictures/Ora Pro Nobis"
    const val WATCH = "Pictures/Ora Pro Nobis/Watch"

    // Roots offered for filing; the app's own default comes first.
    val OFFERED_ROOTS: List<String> = listOf(
        ROOT,
        "Pictures/Wallpapers",
        "DCIM/Wallpapers",
        "Download/Wallpapers",
    )

    /** The relative path the app files a variant under the default root. */
    fun relativePath(variant: String): String? = relativePath(ROOT, variant)

    /** The relative path for a variant under a user-selected [root]. */
    fun relativePath(root: String, variant: String): String? = when (variant) {
        "phone" -> "$root/Phone"
        "watch" -> "$root/Watch"
        else -> null
    }

    // Older per-variant subfolders under the root.
    fun legacyPaths(root: String, variant: String): List<String> = when (variant) {
        "phone" -> listOf("$root/Phone/Saints", "$root/Phone/Monthly Devotion")
        "watch" -> listOf("$root/Watch/Saints", "$root/Watch/Monthly Devotion")
        else -> emptyList()
    }

    /** A relative path's first segment. */
    fun legacyTopSegment(relPath: String): String = relPath.substringBefore('/')

    /** A relative path's remainder after the first segment. */
    fun legacyRemainder(relPath: String): String = relPath.substringAfter('/', "")

    /**
     * A file belongs to a variant only at that variant's exact resolution.
     */
    fun dimensionsMatch(variant: String, width: Int, height: Int): Boolean = when (variant) {
        "phone" -> width == 1080 && height == 1920
        "watch" -> width == 1024 && height == 1024
        else -> false
    }
}

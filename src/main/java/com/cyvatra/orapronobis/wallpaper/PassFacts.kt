/*
 * Summary of one pass; only manifestRead and changed must be given.
 */
package com.cyvatra.orapronobis.wallpaper

data class PassFacts(
    val manifestRead: Boolean,
    val changed: Int,
    val filed: Int = 0,
    val removed: Int = 0,
    val refused: Int = 0,
    val missing: List<String> = emptyList(),
)

/*
 * Picks names from a sorted list and returns null when the list is empty. standing keeps the last
 * drawn name if it is still listed and otherwise takes the first.
 */
package com.cyvatra.orapronobis.wallpaper

object LiveAdvanceDecision {

    fun standing(sortedNames: List<String>, lastDrawnName: String?): String? {
        if (sortedNames.isEmpty()) return null
        return if (lastDrawnName != null && lastDrawnName in sortedNames) lastDrawnName
        else sortedNames.first()
    }

    fun advance(sortedNames: List<String>, lastDrawnName: String?): String? {
        if (sortedNames.isEmpty()) return null
        if (lastDrawnName == null) return sortedNames.first()
        val i = sortedNames.indexOf(lastDrawnName)
        if (i < 0) return sortedNames.first()
        // Wraps around at the end: with [a, b, c] and c last drawn, (2+1)%3 = 0 gives a.
        return sortedNames[(i + 1) % sortedNames.size]
    }
}

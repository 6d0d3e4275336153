/*
 * Chooses a TTS voice by normalised locale tag, and pickIndex tries three preferences in order.
 */
package com.cyvatra.orapronobis.bridge

import java.util.Locale

/**
 * Default-TTS-voice selection over locale tags. Pure JVM code, so it can be
 * unit-tested without Android.
 */
object TtsVoicePick {

    /** Normalise to lowercase-hyphen so "en_US", "en-US", "EN-us" compare equal. */
    private fun norm(locale: String?): String =
        (locale ?: "").replace('_', '-').lowercase()

    /**
     * Index in [locales] (each "lang", "lang-Region", or "lang_Region") of the voice to use.
     * Keeps [defaultIndex] when it is en-US, otherwise prefers the first en-US voice,
     * falling back to the first en* voice. Returns -1 when there is no en* voice.
     */
    fun pickIndex(locales: List<String>, defaultIndex: Int): Int {
        val l = locales.map(::norm)
        // The range check comes first, so a default of -1 or one past the end falls through
        // instead of throwing; with ["en_US", "fr"] and default 0, the result is 0.
        if (defaultIndex in l.indices && l[defaultIndex] == "en-us") return defaultIndex
        val us = l.indexOf("en-us")
        if (us >= 0) return us
        // For ["fr-fr", "en_GB", "de"] with default 0 there is no en-US, so the prefix match
        // returns 1.
        return l.indexOfFirst { it.startsWith("en") }
    }
}

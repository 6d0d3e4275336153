/*
 * Defines three manual-run results that parallel LastSync's updated, up-to-date and failed
 * outcomes.
 */
package com.cyvatra.orapronobis.wallpaper

enum class ManualOutcome {
    UPDATED, UP_TO_DATE, FAILED
}

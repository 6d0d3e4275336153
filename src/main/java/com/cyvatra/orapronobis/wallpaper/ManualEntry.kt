/*
 * Defines two constants, START and ALREADY_RUNNING, for entering a manual run.
 */
package com.cyvatra.orapronobis.wallpaper

enum class ManualEntry {
    START, ALREADY_RUNNING
}

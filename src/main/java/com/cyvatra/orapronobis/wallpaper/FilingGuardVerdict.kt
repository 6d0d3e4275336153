/*
 * Defines four verdict constants, one of which, DELETE_THEN_INSERT, names a two-step outcome.
 */
package com.cyvatra.orapronobis.wallpaper

enum class FilingGuardVerdict {
    INSERT, REUSE, ADOPT, DELETE_THEN_INSERT
}

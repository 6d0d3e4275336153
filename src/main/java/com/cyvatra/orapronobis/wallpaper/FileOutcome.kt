/*
 * The result of filing one entry. Every value except FILED becomes a failure cause.
 */
package com.cyvatra.orapronobis.wallpaper

enum class FileOutcome {
    FILED,
    FAILED_HASH,
    FAILED_DIMENSIONS,
    FAILED_DOWNLOAD
}

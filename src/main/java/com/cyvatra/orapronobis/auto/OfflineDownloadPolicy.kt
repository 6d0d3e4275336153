/*
 * Decides from plain file-name-to-size maps and date lists which snapshot tracks still need
 * downloading and which standing days may be evicted, leaving file naming and the age rule to
 * OfflineFiles.
 */
package com.cyvatra.orapronobis.auto

/**
 * Pure standing-download policy: file-name-set arithmetic over the
 * shared [OfflineFiles] naming rules, no I/O.
 */
object OfflineDownloadPolicy {

    /**
     * The snapshot tracks not yet standing in the destination. Existence
     * AND size > 0: a 0-byte file is treated as absent.
     */
    fun missingTracks(
        snapshot: DaySnapshot,
        standingSizes: Map<String, Long>,
    ): List<SnapshotTrack> = snapshot.tracks.filter { track ->
        val size = standingSizes[OfflineFiles.fileNameFor(track.id, track.mediaUri)]
        // A name mapped to 0 bytes is treated like one never written, so that track is downloaded
        // again, and the result keeps the snapshot's track order.
        size == null || size <= 0L
    }

    /** The [dates] that [OfflineFiles.isEvictable] marks as evictable at [yesterday]. */
    fun evictableDates(dates: List<String>, yesterday: String): List<String> =
        dates.filter { OfflineFiles.isEvictable(it, yesterday) }
}

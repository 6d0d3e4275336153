/*
 * Picks a track's cover bytes: null for an empty art URI, otherwise the cached bytes as given,
 * null included.
 */
package com.cyvatra.orapronobis.auto

/** The per-track cover: the snapshot's art URI plus whatever cover bytes were
 *  already cached for it. A blank URI must never surface stale art, so there the
 *  bytes are suppressed to null. */
object TrackArtwork {
    fun stampFor(artUri: String, cachedBytes: ByteArray?): ByteArray? =
        if (artUri.isEmpty()) null else cachedBytes
}

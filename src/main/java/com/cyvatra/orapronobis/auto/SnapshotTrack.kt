/*
 * One playable track in a snapshot, kept as an immutable value; localFile defaults to null and
 * artUri to empty.
 */
package com.cyvatra.orapronobis.auto

data class SnapshotTrack(
    val id: String,
    val block: String,
    val title: String,
    val kind: String,
    val durationS: Long,
    val mediaUri: String,
    val needsAuth: Boolean,
    val localFile: String? = null,
    // The per-track cover URI. Blank = no cover.
    val artUri: String = "",
)

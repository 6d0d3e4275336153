package com.cyvatra.orapronobis.auto

/**
 * One ordered item of the native playback queue. Plain strings and primitives; the queue
 * order is the array order of the contract.
 */
data class NativeQueueItem(
    val id: String,
    val kind: String,
    val title: String,
    val subtitle: String,
    val block: String,
    val mediaUri: String,
    val needsAuth: Boolean,
    /** Duration in seconds. */
    val durationS: Long,
    val seriesKey: String,
    val podSeries: String,
    /** Artwork URI, or "" for none. */
    val artUri: String = "",
)

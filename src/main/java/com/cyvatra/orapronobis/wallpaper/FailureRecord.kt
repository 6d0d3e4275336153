package com.cyvatra.orapronobis.wallpaper

/** One recorded failure. */
data class FailureRecord(
    val type: String,
    val name: String? = null,
    val variant: String,
    val cause: String? = null,
    val scope: String? = null,
    val date: String,
)

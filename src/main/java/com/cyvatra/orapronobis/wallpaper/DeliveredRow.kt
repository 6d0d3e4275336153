/*
 * Records one delivered file with its hash and media store uri.
 */
package com.cyvatra.orapronobis.wallpaper

/** One delivered file: (name, variant) identifies the row. */
data class DeliveredRow(
    val name: String,
    val variant: String,
    val kind: String,
    val sha256: String,
    val mediaStoreUri: String,
) {
    /**
     * Variant phone and name a.jpg give the key phone/a.jpg.
     */
    val key: String get() = "$variant/$name"
}

/*
 * Accepts a computed SHA-256 hex string only if it equals the manifest value, ignoring case.
 */
package com.cyvatra.orapronobis.wallpaper

object HashGate {

    fun accepts(computedSha256Hex: String, manifestSha256: String): Boolean =
        computedSha256Hex.equals(manifestSha256, ignoreCase = true)
}

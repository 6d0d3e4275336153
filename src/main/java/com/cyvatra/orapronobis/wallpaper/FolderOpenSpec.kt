/*
 * Holds the action, data URI and optional MIME type for opening a folder.
 */
package com.cyvatra.orapronobis.wallpaper

data class FolderOpenSpec(
    val action: String,
    val dataUri: String,
    val mimeType: String?
)

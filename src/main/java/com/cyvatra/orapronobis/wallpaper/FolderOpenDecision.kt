/*
 * Builds the intents for opening a folder, each as a FolderOpenSpec holding an action, a data URI
 * and an optional MIME type. The primary spec points at the external-storage documents provider
 * with the document ID "primary:<relativePath>", percent-encoded, and the directory MIME type. The
 * fallback opens the MediaStore images collection with no MIME type. specs returns both, primary
 * first.
 */
package com.cyvatra.orapronobis.wallpaper

object FolderOpenDecision {

    const val ACTION_VIEW = "android.intent.action.VIEW"
    const val DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents"
    const val MEDIASTORE_IMAGES_URI = "content://media/external/images/media"
    const val MIME_TYPE_DIR = "vnd.android.document/directory"

    fun primary(relativePath: String): FolderOpenSpec =
        FolderOpenSpec(
            action = ACTION_VIEW,
            dataUri = "content://$DOCUMENTS_AUTHORITY/document/" +
                encodeSegment("primary:$relativePath"),
            mimeType = MIME_TYPE_DIR
        )

    fun fallback(): FolderOpenSpec =
        FolderOpenSpec(
            action = ACTION_VIEW,
            dataUri = MEDIASTORE_IMAGES_URI,
            mimeType = null
        )

    fun specs(relativePath: String): List<FolderOpenSpec> =
        listOf(primary(relativePath), fallback())

    // Percent-encodes every UTF-8 byte outside the unreserved set.
    internal fun encodeSegment(value: String): String =
        buildString {
            // For example, "primary:Pictures/A b" encodes to "primary%3APictures%2FA%20b".
            for (b in value.toByteArray(Charsets.UTF_8)) {
                val c = b.toInt().toChar()
                // Bytes of multi-byte UTF-8 characters are negative as Kotlin bytes, so the b >= 0
                // test sends them to the escape branch.
                if (b >= 0 && c in UNRESERVED) {
                    append(c)
                } else {
                    append('%')
                    // Masking with 0xff maps byte -1 to 255, which gives "FF". padStart turns
                    // newline 0x0A into "0A".
                    append(
                        (b.toInt() and 0xff)
                            .toString(16)
                            .uppercase()
                            .padStart(2, '0')
                    )
                }
            }
        }

    private val UNRESERVED =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-!.~'()*"
}

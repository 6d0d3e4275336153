/*
 * Persists the contract JSON in one file. write stores the raw text without validating it, read
 * parses it back, and clear deletes it. Every method swallows exceptions, so a failure shows up
 * only as a null read or an unchanged file.
 */
package com.cyvatra.orapronobis.auto

import java.io.File

/**
 * Single-file store for the native queue contract. Writes go to a temporary sibling that is
 * then renamed over the target; `read()` parses the stored contract.
 */
class NativeQueueStore(private val file: File) {

    /** Overwrite via a `<name>.tmp` sibling then renameTo. Any exception is swallowed. */
    fun write(json: String) {
        try {
            file.parentFile?.mkdirs()
            // If writing the temporary sibling throws, the existing target is left untouched.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json)
            // renameTo reports failure by returning false rather than throwing.
            if (!tmp.renameTo(file)) {
                // Rename failed: overwrite the target directly.
                file.writeText(json)
                tmp.delete()
            }
        } catch (_: Exception) {
        }
    }

    /** Read + parse; null when absent, empty, or unreadable/malformed. */
    fun read(): NativeQueueContract? {
        return try {
            // A missing file returns null without reading. parse handles malformed content, and
            // the catch covers read errors.
            if (!file.exists()) null else NativeQueueContract.parse(file.readText())
        } catch (_: Exception) {
            null
        }
    }

    /** Delete the contract file. */
    fun clear() {
        try {
            file.delete()
        } catch (_: Exception) {
        }
    }

    companion object {
        const val FILE_NAME = "native-queue.json"

        /** The store at [FILE_NAME] inside [filesDir]. */
        fun inFilesDir(filesDir: File): NativeQueueStore = NativeQueueStore(File(filesDir, FILE_NAME))
    }
}

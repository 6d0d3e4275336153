/*
 * Loads and saves a DeliveredBook as JSON text in one fixed file. Both directions swallow errors:
 * a failed load yields an empty book, and a failed save does nothing.
 */
package com.cyvatra.orapronobis.wallpaper

import java.io.File

/** Persists the delivered book as wallpaper/delivered.json under the given files directory. */
class DeliveredStore private constructor(private val file: File) {

    fun load(): DeliveredBook {
        return try {
            // A missing file means nothing has been delivered yet.
            if (file.exists()) DeliveredBook.fromJson(file.readText()) else DeliveredBook()
        } catch (e: Exception) {
            DeliveredBook()
        }
    }

    fun save(book: DeliveredBook) {
        try {
            file.parentFile?.mkdirs()
            // Writing a .tmp sibling first and then renaming it keeps a half-written file from
            // replacing the last good one. If the rename fails, the file is written directly and
            // the temp is removed.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(book.toJson())
            if (!tmp.renameTo(file)) {
                file.writeText(book.toJson())
                tmp.delete()
            }
        } catch (e: Exception) {
            // Best-effort
        }
    }

    companion object {
        fun inFilesDir(filesDir: File): DeliveredStore =
            DeliveredStore(File(File(filesDir, "wallpaper"), "delivered.json"))
    }
}

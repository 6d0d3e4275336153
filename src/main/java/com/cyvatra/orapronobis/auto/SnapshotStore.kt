/*
 * Keeps day snapshots as JSON files beside a legacy single file, one file per presentedDay named
 * with DAY_PREFIX. write and read both call migrateLegacy first, so an old day-snapshot.json with
 * a presentedDay is moved into its day file before anything is written or read. Reads pick today's
 * file in the CHICAGO zone and fall back to the legacy file, while snapshotDates, deleteDay and
 * evictBefore manage retention over the same directory.
 */
package com.cyvatra.orapronobis.auto

import java.io.File
import java.io.IOException
import java.time.LocalDate

/**
 * SnapshotStore — persistence of the phone's day snapshots as JSON
 * files, one per presented day.
 *
 * Location: Context.filesDir/day-snapshot.json (inFilesDir). Any
 * java.io.File can be passed to the constructor.
 *
 * Writes go to a temp file in the same directory, which is then renamed
 * over the target; if the rename fails, the target is written directly.
 */
class SnapshotStore(private val file: File) {

    @Throws(IOException::class)
    private fun atomicWrite(target: File, json: String) {
        val dir = target.parentFile
        dir?.mkdirs()
        // The temp file sits in the target's own directory, so renameTo moves it within one
        // filesystem; renameTo reports failure by returning false, which triggers the direct write
        // and removal of the temp file.
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeText(json)
        if (!tmp.renameTo(target)) {
            target.writeText(json)
            tmp.delete()
        }
    }

    /** The directory holding this snapshot file. */
    private val dir: File? get() = file.parentFile

    private fun dayFile(date: String): File = File(dir, "$DAY_PREFIX$date.json")

    /**
     * One-time backward migration: a legacy `day-snapshot.json` whose
     * presentedDay is non-empty is copied to
     * day-snapshot-<presentedDay>.json (unless that file already exists)
     * and then deleted. A legacy file with an empty presentedDay is left
     * in place. Errors are ignored.
     */
    private fun migrateLegacy() {
        try {
            if (!file.exists() || file.name != SnapshotStore.FILE_NAME) return
            val json = file.readText()
            val snap = DaySnapshot.parse(json) ?: return
            if (snap.presentedDay.isEmpty()) return
            val target = dayFile(snap.presentedDay)
            // The day file is written before the legacy file is deleted; if that write throws, the
            // catch skips the delete and the legacy file stays for another attempt.
            if (!target.exists()) atomicWrite(target, json)
            file.delete()
        } catch (_: Exception) {
        }
    }

    /** Write a snapshot into its own presentedDay file
     *  day-snapshot-<presentedDay>.json. If the JSON does not parse or
     *  presentedDay is empty, writes to [file] instead. Idempotent on
     *  re-push. */
    @Throws(IOException::class)
    fun write(json: String) {
        // Migrating first keeps an unparsable or dayless push, which writes to file, from
        // overwriting a legacy snapshot that has not been moved yet.
        migrateLegacy()
        val snap = DaySnapshot.parse(json)
        if (snap != null && snap.presentedDay.isNotEmpty()) {
            atomicWrite(dayFile(snap.presentedDay), json)
        } else {
            atomicWrite(file, json)
        }
    }

    /** Today's snapshot (Chicago date), falling back to the legacy
     *  single-file snapshot. */
    fun read(): DaySnapshot? {
        migrateLegacy()
        // LocalDate.toString yields ISO yyyy-MM-dd, the same form snapshotDates accepts in file
        // names.
        val today = LocalDate.now(DaySnapshot.CHICAGO).toString()
        return readDay(today) ?: legacyRead()
    }

    /** One day's snapshot by its presentedDay, or null. */
    fun readDay(date: String): DaySnapshot? {
        return try {
            val f = dayFile(date)
            // A missing file, unreadable text or a parse returning null all come back as null.
            if (f.exists()) DaySnapshot.parse(f.readText()) else null
        } catch (_: Exception) {
            null
        }
    }

    /** The legacy single-file snapshot IF it still exists and has not
     *  been migrated (read-only fallback; a legacy file with a non-empty
     *  presentedDay is moved away by [migrateLegacy] before this is
     *  consulted). */
    private fun legacyRead(): DaySnapshot? {
        return try {
            if (file.exists() && file.name == SnapshotStore.FILE_NAME) {
                DaySnapshot.parse(file.readText())
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Every "day-snapshot-*.json" in this store's directory, as the
     *  sorted yyyy-MM-dd dates parsed from the filenames. */
    fun snapshotDates(): List<String> {
        val d = dir ?: return emptyList()
        // listFiles returns null when the directory is absent or unreadable, giving an empty list;
        // names outside the dated pattern, such as a .tmp leftover, are dropped, and the
        // zero-padded dates sort chronologically as strings.
        return d.listFiles()
            ?.map { it.name }
            ?.filter { it.startsWith(SnapshotStore.DAY_PREFIX) && it.endsWith(".json") }
            ?.map { it.removePrefix(SnapshotStore.DAY_PREFIX).removeSuffix(".json") }
            ?.filter { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
            ?.sorted()
            ?: emptyList()
    }

    fun deleteDay(date: String) {
        try {
            dayFile(date).delete()
        } catch (_: Exception) {
        }
    }

    /**
     * Delete every retained snapshot dated before [yesterday] (the
     * snapshot for [yesterday] and later ones are kept). Returns the
     * deleted dates. Only files in this store's directory are touched.
     */
    fun evictBefore(yesterday: String): List<String> {
        // Plain string comparison works because zero-padded yyyy-MM-dd strings order the same way
        // as the days they name.
        val deleted = snapshotDates().filter { it < yesterday }
        deleted.forEach { deleteDay(it) }
        return deleted
    }

    companion object {
        const val FILE_NAME = "day-snapshot.json"
        const val DAY_PREFIX = "day-snapshot-"
        /** Store whose legacy file is [FILE_NAME] in [filesDir]. */
        fun inFilesDir(filesDir: File): SnapshotStore =
            SnapshotStore(File(filesDir, FILE_NAME))
    }
}

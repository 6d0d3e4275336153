/*
 * Keeps one JSON record of the latest face push, with its day stamp and write time, in a single
 * file that write, read and clear all act on. write wraps the payload string in an object under
 * day, writtenAtMs and push keys and hands it to atomicWrite. read and parse reverse that, and
 * honored then tests the record's day against the current snapshot day. No call throws: a failure
 * ends in no write or a null record.
 */
package com.cyvatra.orapronobis.auto

import java.io.File
import org.json.JSONObject

/**
 * Persists the last payload the face pushed, with the day it was stamped for, in a plain file
 * so it survives the death of the process that rendered it.
 *
 * Writes go through a sibling `.tmp` file and a rename, so a death mid-write leaves the prior
 * record or no record. Every call catches its failures and fails safe to the prior record or
 * null.
 */
class FaceStateStore(private val file: File) {

    /** One persisted push: the payload JSON and the day it was stamped for. */
    data class Record(val day: String, val writtenAtMs: Long, val pushJson: String)

    /** Write to a sibling `.tmp` and rename it over the target; fall back to a direct write. */
    private fun atomicWrite(target: File, text: String) {
        target.parentFile?.mkdirs()
        /**
         * The temp file sits in the target's own directory, so the rename stays within one
         * directory; a leftover .tmp from an earlier write is simply overwritten.
         */
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(text)
        /**
         * When renameTo returns false, the target is written directly and the temp file removed,
         * so the record still lands.
         */
        if (!tmp.renameTo(target)) {
            target.writeText(text)
            tmp.delete()
        }
    }

    /**
     * Persist one push record as a single atomic write, overwriting any previous record.
     */
    fun write(pushJson: String, dayStamp: String, writtenAtMs: Long) {
        try {
            val json = JSONObject().apply {
                put("day", dayStamp)
                put("writtenAtMs", writtenAtMs)
                // The payload is stored as a string value, not a nested object, so parse hands
                // back the same text that was passed in.
                put("push", pushJson)
            }
            atomicWrite(file, json.toString())
        } catch (_: Exception) { /* fail safe: nothing persisted */ }
    }

    /**
     * The stored record, or null when there is no file or it cannot be read.
     */
    fun read(): Record? = try {
        // A missing file gives null without reading; a read or parse failure also gives null
        // through the catch.
        if (!file.exists()) null else parse(file.readText())
    } catch (_: Exception) { null }

    /** Delete the persisted record. Failures are ignored. */
    fun clear() {
        try { file.delete() } catch (_: Exception) { }
    }

    /**
     * parse and honored live here so they can be used without an instance or a file.
     */
    companion object {
        /** The file name inside the files dir. */
        const val FILE_NAME = "face-state.json"

        /** The store backed by [FILE_NAME] inside [filesDir]. */
        fun inFilesDir(filesDir: File): FaceStateStore =
            FaceStateStore(File(filesDir, FILE_NAME))

        /** Parse a stored record, defending to null (a torn/blank/wrong-shape file fails safe). */
        fun parse(text: String): Record? = try {
            val obj = JSONObject(text)
            // A missing or empty push makes the record absent, while a missing day or writtenAtMs
            // falls back to a blank day or 0.
            val push = obj.optString("push", "")
            if (push.isEmpty()) null else Record(
                day = obj.optString("day", ""),
                writtenAtMs = obj.optLong("writtenAtMs", 0L),
                pushJson = push,
            )
        } catch (_: Exception) { null }

        /**
         * A stored record is honored only when its day equals the snapshot's day; an absent or
         * empty snapshot day is never honored.
         */
        fun honored(recordDay: String, snapshotDay: String?): Boolean =
            snapshotDay.isNullOrEmpty().not() && recordDay == snapshotDay
    }
}

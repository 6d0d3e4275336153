/*
 * Holds a JSON array of completion entries in one file. add reads the whole array, drops any
 * matching entry, appends the new one at the end and rewrites the file. take reads everything and
 * deletes the file, so each entry is handed over once. add and take are synchronized on the
 * instance, so within one instance an add cannot interleave with a drain; peek reads without that
 * lock.
 */
package com.cyvatra.orapronobis.auto

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * A file-backed queue of car-native completions, drained later by the phone side.
 *
 * Writes go through a sibling `.tmp` file and a rename, so a death mid-write leaves the prior
 * queue or no file. Every call catches its failures and fails safe.
 */
class NativeCompletionsStore(private val file: File) {

    /**
     * One completion awaiting the phone: the episode, its date and block, and the queue index
     * and media URI at the time it was recorded.
     */
    data class Completion(
        val episodeId: String,
        val date: String,
        val block: String,
        val queueIndex: Int = -1,
        val mediaUri: String = "",
    )

    /** Append one completion to the queue. An entry with the same episode, date, queue index
     *  and media URI is replaced rather than duplicated. */
    @Synchronized
    fun add(completion: Completion) {
        try {
            val next = readAll()
                .filterNot {
                    // The match ignores block, so a repeat that differs only in block replaces the
                    // old entry; the same episode and date with queueIndex 2 and then 3 keeps
                    // both.
                    it.episodeId == completion.episodeId && it.date == completion.date &&
                        it.queueIndex == completion.queueIndex && it.mediaUri == completion.mediaUri
                } + completion
            writeAll(next)
        } catch (_: Exception) { /* fail safe: this completion is not recorded */ }
    }

    /**
     * Drain the whole queue and delete the file. Returns what was read (empty when absent).
     */
    @Synchronized
    fun take(): List<Completion> {
        val snapshot = readAll()
        // An empty read skips the delete, so an absent file stays absent and an unreadable one is
        // left in place.
        if (snapshot.isNotEmpty()) {
            try { file.delete() } catch (_: Exception) { }
        }
        return snapshot
    }

    /** Non-destructive read; [take] consumes. */
    fun peek(): List<Completion> = readAll()

    private fun readAll(): List<Completion> = try {
        if (!file.exists()) emptyList()
        else {
            // A text that is not an array, or an element that is not an object, throws into the
            // catch, and the whole read then yields an empty list.
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing string fields read as empty strings and a missing queueIndex as -1,
                // matching the defaults of Completion.
                Completion(
                    episodeId = o.optString("episodeId"),
                    date = o.optString("date"),
                    block = o.optString("block"),
                    queueIndex = if (o.has("queueIndex")) o.optInt("queueIndex", -1) else -1,
                    mediaUri = o.optString("mediaUri", ""),
                )
            }
        }
    } catch (_: Exception) { emptyList() }

    /** The one write path: tmp file + rename. */
    private fun writeAll(all: List<Completion>) {
        val json = JSONArray()
        for (c in all) {
            val o = JSONObject()
            o.put("episodeId", c.episodeId)
            o.put("date", c.date)
            o.put("block", c.block)
            o.put("queueIndex", c.queueIndex)
            o.put("mediaUri", c.mediaUri)
            json.put(o)
        }
        file.parentFile?.mkdirs()
        // The temp name is the target name plus .tmp in the same directory, so a successful rename
        // replaces the whole queue in one step.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(file)) { // rename failed: write the target directly
            file.writeText(json.toString())
            tmp.delete()
        }
    }

    /**
     * inFilesDir fixes the file name, so every instance built this way shares one queue file,
     * while the synchronized lock belongs to each instance.
     */
    companion object {
        /** The file name inside the files dir. */
        const val FILE_NAME = "face-completions.json"

        /** The store backed by [FILE_NAME] inside [filesDir]. */
        fun inFilesDir(filesDir: File): NativeCompletionsStore =
            NativeCompletionsStore(File(filesDir, FILE_NAME))
    }
}

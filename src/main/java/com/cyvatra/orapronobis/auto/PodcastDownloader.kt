/*
 * Downloads one podcast episode into app-internal storage through OfflineAudioStore and reports
 * whether the episode is standing afterwards, returning false on any HTTP, I/O or other exception.
 */
package com.cyvatra.orapronobis.auto

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetch-once download of one podcast episode to app-internal storage.
 * A standing file short-circuits, and the download goes fully to a .tmp
 * sibling before being moved into place, so a half-finished fetch never
 * counts as standing. Blocking — call from a worker thread.
 */
object PodcastDownloader {
    /** True when the episode is standing (already present or freshly
     *  fetched). Plain HTTP GET, following redirects. */
    fun fetch(ctx: Context, series: String, episodeId: String, url: String): Boolean {
        val store = OfflineAudioStore(ctx.filesDir)
        // An episode that is already standing is accepted without opening a connection.
        if (store.podcastStanding(series, episodeId)) return true
        val target = store.podcastFileFor(series, episodeId)
        return try {
            target.parentFile?.mkdirs()
            val tmp = File(target.parentFile, target.name + ".tmp")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("User-Agent", "OraProNobis-AndroidAuto/1.0")
            }
            conn.connect()
            val code = conn.responseCode
            // Any status outside 2xx ends the attempt before a temporary file is written.
            if (code !in 200..299) {
                conn.disconnect(); return false
            }
            conn.inputStream.use { input ->
                tmp.outputStream().use { out -> input.copyTo(out) }
            }
            conn.disconnect()
            // An empty download is discarded, so a zero-byte body never replaces the target.
            if (tmp.length() <= 0) { tmp.delete(); return false }
            // If the rename fails, the bytes are copied into the target and the temporary file is
            // removed.
            if (!tmp.renameTo(target)) {
                target.writeBytes(tmp.readBytes())
                tmp.delete()
            }
            // The result comes from asking the store again rather than from the copy itself
            // succeeding.
            store.podcastStanding(series, episodeId)
        } catch (_: Exception) {
            false
        }
    }
}

package com.cyvatra.orapronobis.auto

import android.content.Context
import android.webkit.CookieManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Best-effort background downloader of a snapshot's missing audio tracks into
 * the offline store ([OfflineFiles]). After a pass the snapshot is rewritten
 * with `localFile` set for every track whose file is on disk.
 */
object OfflineDownloader {

    @Volatile private var running = false
    private val pending = ArrayDeque<DaySnapshot>()

    /**
     * Queue [snapshot] (its presentedDay is the directory key) for download and
     * return immediately; a single background thread drains the queue. A request
     * arriving while a pass runs is queued, not dropped. The runner clears
     * `running` in the same critical section that finds the queue empty, so an
     * enqueue can never slip into a queue nobody is reading.
     */
    fun ensure(context: Context, snapshot: DaySnapshot) {
        val appContext = context.applicationContext
        synchronized(this) {
            pending.addLast(snapshot)
            if (running) return
            running = true
        }
        Thread {
            try {
                while (true) {
                    val next = synchronized(OfflineDownloader) {
                        if (pending.isEmpty()) { running = false; null }
                        else pending.removeFirst()
                    } ?: break
                    runPass(appContext, next)
                }
            } finally {
                // Exception-safety net: clear running under the lock once the queue
                // is empty so no enqueued snapshot is stranded.
                synchronized(OfflineDownloader) { if (pending.isEmpty()) running = false }
            }
        }.start()
    }

    private fun runPass(appContext: Context, snapshot: DaySnapshot) {
        // What gets fetched is decided by OfflineDownloadPolicy from the sizes
        // already on disk.
        val filesDir = appContext.filesDir
        val store = OfflineAudioStore(filesDir)
        val needed = OfflineDownloadPolicy.missingTracks(snapshot, store.standingSizes(snapshot.presentedDay))
        for (t in needed) {
            try {
                fetchOne(appContext, store, snapshot.presentedDay, t)
            } catch (e: Exception) {
                // Best-effort: a failed track is simply retried on a later pass.
            }
        }
        try {
            // Recomputed after the fetch loop so a track that just downloaded counts as local.
            val standing = store.standingSizes(snapshot.presentedDay)
            if (standing.isNotEmpty()) stampLocalFiles(appContext, snapshot, standing)
        } catch (e: Exception) {
        }
    }

    // Write the same snapshot back with localFile set for every track whose file is on disk
    // with a non-zero size.
    private fun stampLocalFiles(context: Context, snapshot: DaySnapshot, standing: Map<String, Long>) {
        val sb = StringBuilder()
        sb.append("{\"presentedDay\":\"").append(snapshot.presentedDay)
        sb.append("\",\"dateLabel\":\"").append(jsonEscape(snapshot.dateLabel))
        sb.append("\",\"generatedAt\":\"").append(jsonEscape(snapshot.generatedAt))
        sb.append("\",\"tracks\":[")
        snapshot.tracks.forEachIndexed { i, t ->
            if (i > 0) sb.append(",")
            sb.append("").append(jsonEscape(t.id))
            sb.append("\",\"block\":\"").append(jsonEscape(t.block))
            sb.append("\",\"title\":\"").append(jsonEscape(t.title))
            sb.append("\",\"kind\":\"").append(jsonEscape(t.kind))
            sb.append("\",\"durationS\":").append(t.durationS)
            sb.append(",\"mediaUri\":\"").append(jsonEscape(t.mediaUri))
            sb.append("\",\"needsAuth\":").append(t.needsAuth)
            val fileName = OfflineFiles.fileNameFor(t.id, t.mediaUri)
            if ((standing[fileName] ?: 0L) > 0L) sb.append(",\"localFile\":\"").append(fileName).append("\"")
            sb.append("}")
        }
        sb.append("],\"queueIds\":[")
        sb.append(snapshot.queueIds.joinToString(",") { "\"" + jsonEscape(it) + "\"" })
        sb.append("],\"currentIndex\":").append(snapshot.currentIndex).append("}")
        SnapshotStore.inFilesDir(context.filesDir).write(sb.toString())
    }

    // Escapes backslashes and quotes; newlines and carriage returns are stripped.
    private fun jsonEscape(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "").replace("\r", "")

    private fun fetchOne(context: Context, store: OfflineAudioStore, date: String, track: SnapshotTrack) {
        val target = store.fileFor(date, track.id, track.mediaUri)
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, target.name + ".tmp")
        val conn = (URL(track.mediaUri).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "OraProNobis-AndroidAuto/1.0")
            if (track.needsAuth) cfAuthorizationCookie()
                ?.let { setRequestProperty("Cookie", it) }
        }
        conn.connect()
        if (conn.responseCode !in 200..299) { conn.disconnect(); return }
        try {
            conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            tmp.delete()
            throw e
        } finally {
            conn.disconnect()
        }
        if (tmp.length() <= 0L) { tmp.delete(); return }
        if (!tmp.renameTo(target)) { target.writeBytes(tmp.readBytes()); tmp.delete() }
    }

    /** The CF_Authorization cookie for the audio origin, from the WebView cookie store. */
    private fun cfAuthorizationCookie(): String? {
        val raw = CookieManager.getInstance()
            .getCookie("https://audio.example") ?: return null
        return raw.split(*charArrayOf()).map { it.trim() }
            .firstOrNull { it.startsWith("CF_Authorization=") }
    }
}

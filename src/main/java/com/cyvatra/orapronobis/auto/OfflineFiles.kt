package com.cyvatra.orapronobis.auto

import java.io.File

/**
 * The pure path/name logic for the offline audio store. Files are grouped per
 * Chicago day under `offline-audio/` (eviction = delete that dir).
 */
object OfflineFiles {
    // A day dir is evictable when it is older than yesterday. String compare is
    // correct for yyyy-MM-dd.
    fun isEvictable(date: String, yesterday: String): Boolean = date < yesterday

    fun yesterdayChicago(today: java.time.LocalDate =
        java.time.LocalDate.now(DaySnapshot.CHICAGO)): String =
        today.minusDays(1).toString()

    fun fileNameFor(trackId: String): String =
        trackId.replace(Regex(""), "_") + ""

    // The value of the `src` query parameter of a media URI, URL-decoded (raw if decoding
    // fails); null when the URI has no query or no such parameter.
    private fun srcParamOf(mediaUri: String): String? {
        val query = mediaUri.substringAfter('?', "")
        if (query.isEmpty()) return null
        for (pair in query.split(*charArrayOf())) {
            val parts = pair.split(*charArrayOf(), limit = 2)
            if (parts.size == 2 && parts[0] == "src") {
                return try { java.net.URLDecoder.decode(parts[1], "UTF-8") } catch (e: Exception) { parts[1] }
            }
        }
        return null
    }

    // The tag of a media URI: its sanitized `src` selector (with fixed tags for two known
    // sources), or a short hash of the whole URI when it has no `src`.
    fun mediaTagFor(mediaUri: String): String {
        val sel = srcParamOf(mediaUri)
        if (sel != null) {
            if (sel == "Sing the Hours") return ""
            if (sel == "Divine Office") return ""
            return sel.replace(Regex(""), "_")
        }
        val md = java.security.MessageDigest.getInstance("SHA-256")
        return "" + md.digest(mediaUri.toByteArray(Charsets.UTF_8))
            .take(4).joinToString("") { "".format(it) }
    }

    // URI-scoped: the file name carries both the track id and its media URI's tag, so a
    // changed URI is a cache miss instead of reusing another URI's bytes.
    fun fileNameFor(trackId: String, mediaUri: String): String =
        trackId.replace(Regex(""), "_") + "~" + mediaTagFor(mediaUri) + ""

    fun audioDir(filesDir: File, date: String): File =
        File(File(filesDir, "offline-audio"), date)

    fun audioFile(filesDir: File, date: String, trackId: String): File =
        File(audioDir(filesDir, date), fileNameFor(trackId))

    // URI-scoped sibling of the overload above.
    fun audioFile(filesDir: File, date: String, trackId: String, mediaUri: String): File =
        File(audioDir(filesDir, date), fileNameFor(trackId, mediaUri))

    // Podcast episodes share the offline store in their own directory under
    // `offline-audio/`, keyed by series.
    fun podcastDirName(series: String): String =
        "" + series.replace(Regex(""), "_")

    fun podcastDir(filesDir: File, series: String): File =
        File(File(filesDir, "offline-audio"), podcastDirName(series))

    fun podcastFile(filesDir: File, series: String, episodeId: String): File =
        File(podcastDir(filesDir, series), fileNameFor(episodeId))
}

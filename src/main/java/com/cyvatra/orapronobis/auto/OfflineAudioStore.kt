/*
 * Maps offline day tracks and podcast episodes to files under filesDir through OfflineFiles, and
 * lists, evicts and deletes them. standingSizes and standingDates read the disk for
 * OfflineDownloadPolicy, which decides what is missing or old, and evictBefore then deletes the
 * days the policy chose. Deletion steps swallow exceptions, so one bad folder or file never stops
 * the caller.
 */
package com.cyvatra.orapronobis.auto

import java.io.File

/**
 * Local audio store under [filesDir]: standing-downloaded day tracks
 * and prefetched podcast episodes.
 */
class OfflineAudioStore(private val filesDir: File) {

    /** The standing path for a day track. */
    fun fileFor(date: String, trackId: String): File =
        OfflineFiles.audioFile(filesDir, date, trackId)

    /** The standing path for a day track, named after [mediaUri]. */
    fun fileFor(date: String, trackId: String, mediaUri: String): File =
        OfflineFiles.audioFile(filesDir, date, trackId, mediaUri)

    /** fileName -> size for everything standing under [date]. Same
     *  shape [OfflineDownloadPolicy.missingTracks] reads. */
    fun standingSizes(date: String): Map<String, Long> {
        val dir = OfflineFiles.audioDir(filesDir, date)
        // listFiles returns null when the day folder does not exist, so a day never downloaded
        // yields an empty map and every track counts as missing.
        val files = dir.listFiles() ?: return emptyMap()
        // Subfolders are skipped, and sizes are reported raw, including 0-byte files that the
        // policy treats as absent.
        return files.filter { it.isFile }.associate { it.name to it.length() }
    }

    /** Every YMD-shaped day under offline-audio/, sorted. */
    fun standingDates(): List<String> {
        val root = File(filesDir, "offline-audio")
        val entries = root.listFiles() ?: return emptyList()
        return entries
            .filter { it.isDirectory }
            .map { it.name }
            .filter { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
            .sorted()
    }

    /** Delete every day folder that [OfflineFiles.isEvictable] would at
     *  [yesterday]. Returns the days removed. */
    fun evictBefore(yesterday: String): List<String> {
        val evicted = OfflineDownloadPolicy.evictableDates(standingDates(), yesterday)
        for (d in evicted) {
            try {
                OfflineFiles.audioDir(filesDir, d).deleteRecursively()
            } catch (e: Exception) {
                // one un-deletable day must not abort eviction of the rest.
            }
        }
        // The list holds the days chosen for eviction and is returned whether or not each folder
        // was actually removed.
        return evicted
    }

    /** Wipe every day folder under offline-audio/. */
    fun clearAll() {
        try {
            File(filesDir, "offline-audio").deleteRecursively()
        } catch (e: Exception) {
            // fail-soft
        }
    }

    /** Standing path for a prefetched podcast episode. */
    fun podcastFileFor(series: String, episodeId: String): File =
        OfflineFiles.podcastFile(filesDir, series, episodeId)

    /** True when [episodeId] is standing as a non-empty file. */
    fun podcastStanding(series: String, episodeId: String): Boolean {
        val f = podcastFileFor(series, episodeId)
        // A 0-byte file counts as not standing, the same rule missingTracks applies to day tracks.
        return f.exists() && f.length() > 0L
    }

    /** Remove one standing podcast episode. No-op when it never landed. */
    fun deletePodcast(series: String, episodeId: String) {
        try {
            // File.delete returns false rather than throwing when the file is absent, so a missing
            // episode is a quiet no-op.
            podcastFileFor(series, episodeId).delete()
        } catch (e: Exception) {
            // fail-soft
        }
    }
}

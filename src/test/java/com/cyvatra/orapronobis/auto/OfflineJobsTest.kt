/*
 * Robolectric tests that drive the offline-day storage and audio warming through the page bridge,
 * and check its pure rules directly. Each bridge test launches the host activity, seeds files
 * under filesDir and bytes behind a URL with Host.served, then calls a bridge method by name
 * through Page. Downloads finish in the background, so results are awaited by polling with
 * Host.until rather than read at once. The snapshot helper builds the one-track day JSON that the
 * first two tests share. Its mediaUri equals lauds, so the served bytes are the audio expected on
 * disk.
 */
package com.cyvatra.orapronobis.auto

import com.cyvatra.orapronobis.Host
import com.cyvatra.orapronobis.Page
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineJobsTest {

    /**
     * Taken in the Chicago zone that DaySnapshot uses, so that this date is the day the stores
     * treat as today even when the machine's own zone is already on another date.
     */
    private val today = LocalDate.now(DaySnapshot.CHICAGO).toString()
    private val lauds = "https://audio.example/day/lauds.wav"

    /**
     * One track, t1 in block Lauds, pointing at lauds; the day string is the only thing that
     * varies between callers.
     */
    private fun snapshot(day: String) = JSONObject()
        .put("presentedDay", day)
        .put("dateLabel", "Today")
        .put(
            "tracks",
            JSONArray().put(
                JSONObject().put("id", "t1").put("block", "Lauds").put("title", "Invitatory")
                    .put("kind", "episode").put("durationS", 1).put("mediaUri", lauds),
            ),
        ).toString()

    @Test
    fun daySnapshotPushStoresTheDayEvictsOldDaysAndWarmsItsAudio() {
        val activity = Host.launch().get()
        val files = activity.filesDir
        // An old day's audio folder and snapshot file are planted so the push can be seen evicting
        // both.
        File(files, "offline-audio/2000-01-01").mkdirs()
        File(files, "day-snapshot-2000-01-01.json").writeText(snapshot("2000-01-01"))
        val audio = Host.wav(400)
        // The bytes written here are what the app receives when it fetches lauds.
        Host.served(lauds).writeBytes(audio)

        Page(activity).call("setDaySnapshot", JSObject().put("snapshot", snapshot(today)))

        // Only today survives, so the push evicted the 2000-01-01 snapshot as well as its audio
        // folder.
        assertEquals(listOf(today), SnapshotStore.inFilesDir(files).snapshotDates())
        assertFalse(File(files, "offline-audio/2000-01-01").exists())
        val stored = OfflineAudioStore(files).fileFor(today, "t1", lauds)
        // Audio is warmed in the background after the push returns, so the file is polled until it
        // has bytes before it is compared.
        Host.until { stored.length() > 0 }
        assertArrayEquals(audio, stored.readBytes())
        // A call with no arguments is rejected with this message instead of storing anything.
        assertEquals("snapshot is required", Page(activity).rejection("setDaySnapshot"))
    }

    @Test
    fun offlineUpkeepRewarmsStoredDaysAndClearsAudioAndTomorrow() {
        val activity = Host.launch().get()
        val files = activity.filesDir
        val store = SnapshotStore.inFilesDir(files)
        store.write(snapshot(today))
        // A second, future day is stored so ensureOffline can be seen warming more than the
        // current day.
        val tomorrow = LocalDate.now(DaySnapshot.CHICAGO).plusDays(1).toString()
        store.write(snapshot(tomorrow))
        Host.served(lauds).writeBytes(Host.wav(300))
        val page = Page(activity)

        page.call("ensureOffline")
        val stored = OfflineAudioStore(files).fileFor(today, "t1", lauds)
        // Both days must end up with non-empty audio files for the wait to end.
        Host.until { stored.length() > 0 && OfflineAudioStore(files).fileFor(tomorrow, "t1", lauds).length() > 0 }

        page.call("clearOfflineAudio")
        // Clearing removes the whole offline-audio folder, not just one day's files.
        assertFalse(File(files, "offline-audio").exists())
        // Tomorrow's snapshot goes with the audio while today's is kept.
        assertEquals(listOf(today), store.snapshotDates())
    }

    @Test
    fun podcastDownloadsStandListAndDelete() {
        val activity = Host.launch().get()
        val page = Page(activity)
        val episode = Host.wav(250)
        Host.served("https://audio.example/pod/ep1.wav").writeBytes(episode)
        val fetched = page.call(
            "downloadPodcast",
            JSObject().put("series", "Homilies").put("episodeId", "ep1").put("url", "https://audio.example/pod/ep1.wav"),
        )
        // A served episode is reported as standing, with its exact byte count: 250-sample wav
        // bytes in, the same size out.
        assertEquals(true, fetched.getBoolean("standing"))
        assertEquals(episode.size.toLong(), fetched.getLong("sizeBytes"))
        // A URL with nothing behind it is not a rejection; it answers standing false with size 0.
        val missing = page.call(
            "downloadPodcast",
            JSObject().put("series", "Homilies").put("episodeId", "ep2").put("url", "https://audio.example/pod/none.wav"),
        )
        assertEquals(false, missing.getBoolean("standing"))
        assertEquals(0L, missing.getLong("sizeBytes"))

        // The keys mix a downloaded episode, an empty key and one that never downloaded; only ep1
        // comes back.
        val keys = JSArray().put("ep1").put("").put("ep2")
        fun standing() = page.call("getPodcastDownloads", JSObject().put("series", "Homilies").put("keys", keys))
            .getJSONArray("standing").toString()
        assertEquals("[\"ep1\"]", standing())
        page.call("deletePodcastDownload", JSObject().put("series", "Homilies").put("episodeId", "ep1"))
        // After deletion the same query yields an empty array.
        assertEquals("[]", standing())
        // All three of series, episodeId and url are checked together, so one message covers any
        // of them missing.
        assertEquals("series, episodeId and url are required", page.rejection("downloadPodcast", JSObject().put("series", "Homilies")))
        assertEquals("series is required", page.rejection("getPodcastDownloads"))
    }

    @Test
    fun offlineRulesKeepYesterdayAndRefetchEmptyFiles() {
        // Fields by position: id, block, title, kind, durationS, mediaUri, then a flag.
        val track = SnapshotTrack("t1", "Lauds", "Invitatory", "episode", 1, lauds, false)
        val day = DaySnapshot(today, "", "", listOf(track))
        val name = OfflineFiles.fileNameFor("t1", lauds)
        // A file recorded at 0 bytes still counts as missing, so the track is fetched again; at 9
        // bytes it is present.
        assertEquals(listOf(track), OfflineDownloadPolicy.missingTracks(day, mapOf(name to 0L)))
        assertEquals(emptyList<SnapshotTrack>(), OfflineDownloadPolicy.missingTracks(day, mapOf(name to 9L)))
        // With 2026-01-02 as the cutoff, only the earlier date is evictable; the cutoff day and
        // later days are kept.
        assertEquals(listOf("2026-01-01"), OfflineDownloadPolicy.evictableDates(listOf("2026-01-01", "2026-01-02", "2026-01-03"), "2026-01-02"))
        // The day before 2026-03-01 crosses the month end to 2026-02-28.
        assertEquals("2026-02-28", OfflineFiles.yesterdayChicago(LocalDate.parse("2026-03-01")))
        // A tracks array holding a non-object makes the whole parse return null.
        assertNull(DaySnapshot.parse("{\"tracks\":[1]}"))
        // Freshness depends on presentedDay being today, not on having tracks.
        assertTrue(DaySnapshot(today, "", "", emptyList()).isFresh())
    }
}

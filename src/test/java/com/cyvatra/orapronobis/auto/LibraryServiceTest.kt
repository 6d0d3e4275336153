/*
 * Drives OraLibraryService in Robolectric from the page's side. OraDayBridge calls set a native
 * queue, then the test starts the service from the intent the plugin asked for. It checks the
 * ExoPlayer, the completions store, the stub server's posts and the bridge events. Tracks are
 * short WAVs served by Host's stub server, so playback needs no codec. Android Auto paths call the
 * library callback directly with a test-only car controller. Each test that builds the service
 * keeps its controller in running, so the After hook destroys it.
 */
package com.cyvatra.orapronobis.auto

import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.cyvatra.orapronobis.Host
import com.cyvatra.orapronobis.Page
import com.cyvatra.orapronobis.bridge.BridgeBus
import com.getcapacitor.JSObject
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LibraryServiceTest {

    /**
     * Null when a test never builds the service, in which case stop does nothing.
     */
    private var running: ServiceController<OraLibraryService>? = null

    @After
    fun stop() {
        running?.destroy()
    }

    /** Starts the service the plugin asked for, as Android would. */
    private fun startRequested(): OraLibraryService {
        // The next start intent the application recorded; a missing start fails the test here,
        // before any class name is compared.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(OraLibraryService::class.java.name, intent.component!!.className)
        assertEquals("phone", intent.getStringExtra("opn_start"))
        // Creates the service and delivers onStartCommand with the requested intent, flags 0 and
        // start id 1, as Android does after startService.
        return Robolectric.buildService(OraLibraryService::class.java, intent).create().startCommand(0, 1)
            .also { running = it }.get()
    }

    private fun queue(vararg ids: String, extra: JSONObject.() -> Unit = {}): String {
        val items = JSONArray()
        for (id in ids) {
            val uri = "https://audio.example/q/$id.wav"
            Host.served(uri).writeBytes(Host.wav(300))
            items.put(JSONObject().put("id", id).put("title", "Track $id").put("block", "Lauds").put("mediaUri", uri))
        }
        return JSONObject().put("day", "2026-12-16").put("items", items).apply(extra).toString()
    }

    /**
     * Reads the service's private player field by reflection, so tests can poll isPlaying,
     * playWhenReady and currentPosition.
     */
    private fun player(service: OraLibraryService) =
        ReflectionHelpers.getField<androidx.media3.exoplayer.ExoPlayer>(service, "player")

    @Test
    fun nativeQueuePlaysThroughWithStateEventsAndItsCompletionsGoToThePage() {
        val activity = Host.launch().get()
        val page = Page(activity)
        // Listening starts before the queue is set, so state events from the whole run are
        // buffered by Page and can be drained afterwards.
        val states = page.listen("nativeState")
        page.call("setNativeQueue", JSObject().put("queue", queue("a", "b")))
        startRequested()
        assertTrue(BridgeBus.serviceAlive)
        val store = NativeCompletionsStore.inFilesDir(activity.filesDir)
        // The wait is for both 300 ms tracks to be recorded in the completions store, with up to
        // 60 s of real time.
        Host.until(60_000) { store.peek().size == 2 }
        var playing = false
        // Drains every buffered nativeState event; each carries its state as a JSON string, and
        // one event with playing true is enough.
        while (true) {
            val state = states() ?: break
            if (JSONObject(state.getString("state")).optBoolean("playing")) playing = true
        }
        assertTrue(playing)
        // Taking completions returns them in play order with the queue's day and index, and
        // empties the store, so the second take gives zero records.
        val records = page.call("takeNativeCompletions").getJSONArray("records")
        assertEquals(listOf("a", "b"), (0 until records.length()).map { records.getJSONObject(it).getString("episodeId") })
        assertEquals("2026-12-16", records.getJSONObject(1).getString("date"))
        assertEquals(1, records.getJSONObject(1).getInt("queueIndex"))
        assertEquals(0, page.call("takeNativeCompletions").getJSONArray("records").length())
    }

    @Test
    fun transportFromThePagePausesAndAStartCommandIsParkedForAStoppedService() {
        val activity = Host.launch().get()
        val page = Page(activity)
        // A pause while no service runs starts nothing: the application records no start request.
        page.call("nativeTransport", JSObject().put("command", "{\"command\":\"pause\"}"))
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        // A play with no service is parked in BridgeBus as the raw command string.
        page.call("nativeTransport", JSObject().put("command", "{\"command\":\"play\"}"))
        assertEquals("{\"command\":\"play\"}", BridgeBus.pendingTransportJson)

        page.call("setNativeQueue", JSObject().put("queue", queue("long") { put("stopAtTrackEnd", true) }))
        val service = startRequested()
        // Starting the service consumes the parked command, so it is null once startRequested
        // returns.
        assertEquals(null, BridgeBus.pendingTransportJson)
        Host.until { player(service).isPlaying }
        page.call("nativeTransport", JSObject().put("command", "{\"command\":\"pause\"}"))
        Host.until { !player(service).playWhenReady }
        // A call without the command argument rejects with this exact message, within
        // Page.rejection's 5 s wait.
        assertEquals("command is required", page.rejection("nativeTransport"))
    }

    @Test
    fun sleepDeadlinePausesPlaybackWhenItPasses() {
        val activity = Host.launch().get()
        val page = Page(activity)
        page.call("setNativeQueue", JSObject().put("queue", queue("vespers")))
        val service = startRequested()
        Host.until { player(service).isPlaying }
        // A deadline one minute out is armed and then cleared, so the pause that follows must come
        // from the second deadline, 100 ms away.
        page.call("armSleepDeadline", JSObject().put("epochMs", System.currentTimeMillis() + 60_000))
        page.call("clearSleepDeadline")
        page.call("armSleepDeadline", JSObject().put("epochMs", System.currentTimeMillis() + 100))
        Host.until { !player(service).playWhenReady }
        // A call without epochMs rejects with this message.
        assertEquals("epochMs is required", page.rejection("armSleepDeadline"))
    }

    @Test
    fun androidAutoBrowsesTodaysSnapshotPagesSearchesAndPlaysACarPick() {
        val activity = Host.launch().get()
        // The snapshot's presentedDay is today's date in DaySnapshot.CHICAGO rather than in the
        // JVM's own zone.
        val today = LocalDate.now(DaySnapshot.CHICAGO).toString()
        val tracks = JSONArray()
        // Three tracks, two in Lauds and one in Vespers; each has served audio and a 4x4
        // one-colour cover at the streaming-host origin.
        for ((id, block, title) in listOf(Triple("t1", "Lauds", "Invitatory"), Triple("t2", "Lauds", "Benedictus"), Triple("t3", "Vespers", "Magnificat"))) {
            val uri = "https://audio.example/day/$id.wav"
            Host.served(uri).writeBytes(Host.wav(300))
            Host.served("https://app.streaming-host.example/art/$id.png").writeBytes(Host.jpeg(4, 4, 0x336699))
            tracks.put(
                JSONObject().put("id", id).put("block", block).put("title", title).put("kind", "episode").put("mediaUri", uri)
                    .put("artUri", "https://app.streaming-host.example/art/$id.png"),
            )
        }
        Page(activity).call("setDaySnapshot", JSObject().put("snapshot", JSONObject().put("presentedDay", today).put("tracks", tracks).toString()))
        // The service is only created, not started, and is handed no intent.
        val service = Robolectric.buildService(OraLibraryService::class.java).create().also { running = it }.get()
        // A test-only controller whose package is FaceServicePolicy.CAR_PACKAGE; the callbacks
        // below are called with it directly rather than through a browser connection.
        val car = MediaSession.ControllerInfo.createTestOnlyControllerInfo(
            FaceServicePolicy.CAR_PACKAGE, 0, 0, 0, 0, false, android.os.Bundle.EMPTY, true,
        )
        val session = service.onGetSession(car)
        val callback = ReflectionHelpers.getField<MediaLibraryService.MediaLibrarySession.Callback>(service, "libraryCallback")
        callback.onConnect(session, car)

        fun ids(items: List<MediaItem>) = items.map { it.mediaId }
        // The root lists a play-all entry and then one node per block, in the order the blocks
        // first appear in the snapshot.
        val root = callback.onGetChildren(session, car, SnapshotMapper.ROOT_ID, 0, 10, null).get().value!!
        assertEquals(listOf("playall", "block:Lauds", "block:Vespers"), ids(root))
        // Page 1 with page size 1 under Lauds is its second track, t2.
        assertEquals(listOf("t2"), ids(callback.onGetChildren(session, car, "block:Lauds", 1, 1, null).get().value!!))
        // onSearch has to complete before onGetSearchResult; the lower-case query still finds
        // Magnificat.
        callback.onSearch(session, car, "magnificat", null).get()
        assertEquals(listOf("t3"), ids(callback.onGetSearchResult(session, car, "magnificat", 0, 10, null).get().value!!))

        // Picking t2 gives back its block up to the pick, t1 then t2, with playback starting at
        // index 1.
        val pick = callback.onSetMediaItems(session, car, mutableListOf(MediaItem.Builder().setMediaId("t2").build()), 0, 0).get()
        assertEquals(listOf("t1", "t2"), ids(pick.mediaItems))
        assertEquals(1, pick.startIndex)
        // Resumption returns all three of the day's tracks in snapshot order.
        val resumed = callback.onPlaybackResumption(session, car, true).get()
        assertEquals(listOf("t1", "t2", "t3"), ids(resumed.mediaItems))
        // Covers land in the background and show on the next browse.
        Host.until { callback.onGetChildren(session, car, "block:Vespers", 0, 10, null).get().value!![0].mediaMetadata.artworkData != null }
    }

    @Test
    fun aPodcastResumesAtTheServersPositionAndWritesItsPositionAndMarkBack() {
        val activity = Host.launch().get()
        val uri = "https://audio.example/pod/ep7.wav"
        Host.served(uri).writeBytes(Host.wav(2_000))
        // Seeds the posted list with one position entry for ep7 at 1.5 s. The player must reach
        // 1500 ms, and the later count of 2 means the service posts one position of its own.
        Host.server.posted += "/api/player/podcasts/position" to """{"series":"Homilies","seqKey":"ep7","positionS":1.5}"""
        val podcast = JSONObject().put("form", "podcast").put("series", "Homilies")
            .put("items", JSONArray().put(JSONObject().put("id", "ep7").put("seriesKey", "ep7").put("mediaUri", uri)))
        Page(activity).call("setNativeQueue", JSObject().put("queue", podcast.toString()))
        val service = startRequested()
        Host.until { player(service).currentPosition >= 1_500 }
        // Waits up to 60 s for the mark post; its body must name the series, the seqKey and the
        // source auto.
        Host.until(60_000) { Host.server.posted.any { it.first == "/api/player/podcasts/mark" } }
        val mark = JSONObject(Host.server.posted.first { it.first == "/api/player/podcasts/mark" }.second)
        assertEquals(listOf("Homilies", "ep7", "auto"), listOf(mark.getString("series"), mark.getString("seqKey"), mark.getString("source")))
        Host.until { Host.server.posted.count { it.first == "/api/player/podcasts/position" } == 2 }
    }

    @Test
    fun onlyAuthItemsCarryTheAppOriginsAuthorizationCookie() {
        val activity = Host.launch().get()
        // Sets a CF_Authorization cookie on AuthDataSource.APP_ORIGIN; only the queue item flagged
        // needsAuth is expected to send it.
        android.webkit.CookieManager.getInstance().setCookie(AuthDataSource.APP_ORIGIN, "CF_Authorization=xyz")
        // The queue is written straight to the store, not sent through the page. AuthDataSource is
        // opened with only the two URIs, so the stored queue is what separates them.
        NativeQueueStore.inFilesDir(activity.filesDir).write(
            """{"items":[{"id":"a","mediaUri":"https://app.streaming-host.example/a.wav","needsAuth":true},{"id":"b","mediaUri":"https://app.streaming-host.example/b.wav"}]}""",
        )
        val opened = ArrayList<androidx.media3.datasource.DataSpec>()
        // An upstream that records each DataSpec it is opened with and serves no data, so the
        // headers AuthDataSource adds can be read back.
        val upstream = object : androidx.media3.datasource.BaseDataSource(true) {
            override fun open(dataSpec: androidx.media3.datasource.DataSpec): Long { opened += dataSpec; return 0 }
            override fun read(buffer: ByteArray, offset: Int, length: Int) = -1
            override fun getUri() = null
            override fun close() {}
        }
        val source = AuthDataSource(activity, upstream)
        for (u in listOf("a", "b")) source.open(androidx.media3.datasource.DataSpec(android.net.Uri.parse("https://app.streaming-host.example/$u.wav")))
        // Item a carries the cookie header and item b carries none.
        assertEquals(listOf("CF_Authorization=xyz", null), opened.map { it.httpRequestHeaders["Cookie"] })
    }
}

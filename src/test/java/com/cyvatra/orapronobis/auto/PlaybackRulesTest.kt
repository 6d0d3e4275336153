/*
 * Plain JUnit checks of the playback service's pure decision functions and small stores, run
 * without an activity. FaceServicePolicy covers service start, stop, watchdog, permission, car
 * resumption and session-load choices, each a function of booleans and counts that returns an
 * enum. NativeQueueContract and PlaybackState parse JSON leniently, clamp out-of-range values and
 * return null on shapes they cannot use. The file-backed stores are built on temporary
 * directories, and WritebackKeeper is checked for the order in which it hands back pending writes.
 * SnapshotMapper is checked for the car browse tree, its paging and its search.
 */
package com.cyvatra.orapronobis.auto

import com.cyvatra.orapronobis.auto.FaceServicePolicy.Completion
import com.cyvatra.orapronobis.auto.FaceServicePolicy.ResumptionForm
import com.cyvatra.orapronobis.auto.FaceServicePolicy.SessionLoadDecision
import com.cyvatra.orapronobis.auto.FaceServicePolicy.SessionLoadSource
import com.cyvatra.orapronobis.auto.FaceServicePolicy.StopDecision
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {

    @Test
    fun serviceLifecycleDecisions() {
        // With both arguments true no start is made.
        assertEquals(FaceServicePolicy.StartDecision.NO_START, FaceServicePolicy.decideStart(true, true))
        // The third argument alone is enough to keep the service from stopping.
        assertEquals(StopDecision.STOP, FaceServicePolicy.decideStop(false, false, false))
        assertEquals(StopDecision.NO_STOP, FaceServicePolicy.decideStop(false, false, true))
        // Task removal stops the service even when all three flags are true.
        assertEquals(StopDecision.STOP, FaceServicePolicy.decideTaskRemoved(true, true, true))
        // The watchdog's limit is inclusive: WATCHDOG_MS minus one keeps the service and exactly
        // WATCHDOG_MS stops it, unless the second flag is set.
        assertEquals(StopDecision.NO_STOP, FaceServicePolicy.decideWatchdog(true, false, false, FaceServicePolicy.WATCHDOG_MS - 1))
        assertEquals(StopDecision.STOP, FaceServicePolicy.decideWatchdog(true, false, false, FaceServicePolicy.WATCHDOG_MS))
        assertEquals(StopDecision.NO_STOP, FaceServicePolicy.decideWatchdog(true, true, false, FaceServicePolicy.WATCHDOG_MS))
        // A null argument never promotes.
        assertEquals(FaceServicePolicy.PromotionDecision.NO_PROMOTE, FaceServicePolicy.decidePromotion(null))
        // The first argument is a threshold: 33 asks and 32 does not; at 34 a true third flag
        // suppresses the request.
        assertEquals(FaceServicePolicy.PermissionDecision.REQUEST, FaceServicePolicy.decidePermission(33, false, false))
        assertEquals(FaceServicePolicy.PermissionDecision.NO_REQUEST, FaceServicePolicy.decidePermission(32, false, false))
        assertEquals(FaceServicePolicy.PermissionDecision.NO_REQUEST, FaceServicePolicy.decidePermission(34, false, true))
        // jumpTo counts as a command that starts transport, pause does not.
        assertTrue(FaceServicePolicy.isTransportStartCommand("jumpTo"))
        assertFalse(FaceServicePolicy.isTransportStartCommand("pause"))
        // A null controller is never treated as the car.
        assertFalse(FaceServicePolicy.isCarController(null))
    }

    @Test
    fun carLoadsResumptionAndConnectCommands() {
        // With the first two flags false the form is EMPTY whatever the last flag is; a true
        // second flag alone gives CONTRACT.
        assertEquals(ResumptionForm.CAR_PLAY_ALL, FaceServicePolicy.decideResumptionForm(true, true, false, true))
        assertEquals(ResumptionForm.CONTRACT, FaceServicePolicy.decideResumptionForm(false, true, true, true))
        assertEquals(ResumptionForm.EMPTY, FaceServicePolicy.decideResumptionForm(false, false, true, true))
        assertEquals(ResumptionForm.METADATA, FaceServicePolicy.decideResumptionForm(true, false, true, false))
        assertEquals(ResumptionForm.EMPTY, FaceServicePolicy.decideResumptionForm(false, false, true, false))
        // If every requested id is in both sets the source is CONTRACT, and if they are in the
        // second set only it is CAR_PICK. Ids split across the sets are FOREIGN, and so is an
        // empty request, so an empty list never counts as a known load.
        assertEquals(SessionLoadSource.CONTRACT, FaceServicePolicy.sessionLoadSource(listOf("a"), setOf("a"), setOf("a")))
        assertEquals(SessionLoadSource.CAR_PICK, FaceServicePolicy.sessionLoadSource(listOf("b"), setOf("a"), setOf("b")))
        assertEquals(SessionLoadSource.FOREIGN, FaceServicePolicy.sessionLoadSource(listOf("a", "b"), setOf("a"), setOf("b")))
        assertEquals(SessionLoadSource.FOREIGN, FaceServicePolicy.sessionLoadSource(emptyList(), setOf("a"), setOf("a")))
        // A car pick loads only when the second flag is true, while a foreign load is refused even
        // with both flags set.
        assertEquals(SessionLoadDecision.REFUSE, FaceServicePolicy.decideSessionLoad(SessionLoadSource.CAR_PICK, false, true))
        assertEquals(SessionLoadDecision.LOAD, FaceServicePolicy.decideSessionLoad(SessionLoadSource.CAR_PICK, true, true))
        assertEquals(SessionLoadDecision.REFUSE, FaceServicePolicy.decideSessionLoad(SessionLoadSource.FOREIGN, true, true))
        // A false first flag narrows the offered commands to 1; a true one passes the whole set
        // through.
        assertEquals(setOf(1), FaceServicePolicy.decideConnectPlayerCommands(false, setOf(1, 20)))
        assertEquals(setOf(1, 20), FaceServicePolicy.decideConnectPlayerCommands(true, setOf(1, 20)))
    }

    @Test
    fun completionErrorNamesAndColdStartPosition() {
        // The fraction is position over duration, clamped: 130 over 120 caps at 1.0 and 30 over
        // 120 gives 0.25. A zero duration with progress yields PARTIALLY_PLAYED at 0.0 instead of
        // dividing by zero.
        assertEquals(Completion.NOT_PLAYED to 0.0, FaceServicePolicy.completionFor(0.0, 0.0))
        assertEquals(Completion.FULLY_PLAYED to 1.0, FaceServicePolicy.completionFor(130.0, 120.0))
        assertEquals(Completion.PARTIALLY_PLAYED to 0.25, FaceServicePolicy.completionFor(30.0, 120.0))
        assertEquals(Completion.PARTIALLY_PLAYED to 0.0, FaceServicePolicy.completionFor(30.0, 0.0))
        // A null error maps to an empty name rather than null.
        assertEquals("", FaceServicePolicy.errorStateName(null))
        // A negative saved position for a day clamps to 0. A podcast with none falls to the fourth
        // argument when it is above zero, else the third. A day ignores the fourth argument.
        assertEquals(0.0, FaceServicePolicy.decideColdStartPosition("day", -5.0, 9.0, 40.0), 0.0)
        assertEquals(40.0, FaceServicePolicy.decideColdStartPosition("podcast", null, 9.0, 40.0), 0.0)
        assertEquals(9.0, FaceServicePolicy.decideColdStartPosition("podcast", null, 9.0, 0.0), 0.0)
        assertEquals(9.0, FaceServicePolicy.decideColdStartPosition("day", null, 9.0, 40.0), 0.0)
        // The contract's startPositionS of 7 is what the callback falls back to.
        val contract = NativeQueueContract.parse("""{"form":"podcast","startPositionS":7,"items":[{"mediaUri":"u"}]}""")!!
        val future = SettableFuture.create<Double>()
        // On success the server's 30 completes the future as 30.0, and on failure the contract's
        // 7.0 is used, so the future always completes.
        ServerPositionCallback(future, contract).onSuccess(30L)
        assertEquals(30.0, future.get(), 0.0)
        val failed = SettableFuture.create<Double>()
        ServerPositionCallback(failed, contract).onFailure(Exception())
        assertEquals(7.0, failed.get(), 0.0)
    }

    @Test
    fun queueContractParsesLenientlyClampsAndRejects() {
        // Every field here is out of range or absent, to show how parse repairs it rather than
        // refusing.
        val c = NativeQueueContract.parse(
            """{"items":[{"id":"a","mediaUri":"u1"},{"id":"b","mediaUri":"u2"},{"id":"c","mediaUri":"u3"}],
               "startIndex":7,"queueEnd":-1,"startPositionS":-3,"rate":0,"autoplay":false}""",
        )!!
        // startIndex 7 clamps to the last index 2 and queueEnd -1 to 0. windowEnd(false) follows
        // queueEnd, giving 0, while windowEnd(true) is the item count 3.
        assertEquals(listOf(2, 0, 0), listOf(c.startIndex, c.queueEnd, c.windowEnd(false)))
        assertEquals(3, c.windowEnd(true))
        // A negative start position becomes 0, a zero rate becomes 1.0, a missing form defaults to
        // day and a missing kind to episode.
        assertEquals(0.0, c.startPositionS, 0.0)
        assertEquals(1.0, c.rate, 0.0)
        assertEquals("day", c.form)
        assertEquals("episode", c.items[0].kind)
        // Parse gives null, not an exception, for no items, an item without mediaUri, an unknown
        // form, a non-object item or an empty string.
        assertNull(NativeQueueContract.parse("""{"items":[]}"""))
        assertNull(NativeQueueContract.parse("""{"items":[{"id":"a"}]}"""))
        assertNull(NativeQueueContract.parse("""{"form":"radio","items":[{"mediaUri":"u"}]}"""))
        assertNull(NativeQueueContract.parse("""{"items":[1]}"""))
        assertNull(NativeQueueContract.parse(""))
    }

    @Test
    fun playbackStateAndFaceRecords() {
        // The state is position 10 s at timestamp 1000 ms, playing at rate 1.5 with duration 12.
        val s = PlaybackState.parse("""{"trackId":"t","title":"Lauds","playing":true,"positionS":10,"durationS":12,"rate":1.5,"ts":1000,"queueIndex":0,"queueCount":2}""")!!
        // At 4000 ms, 3 s have elapsed, and times 1.5 that is 4.5, so the position is 14.5 with no
        // duration cap. With duration 12 it clamps to 12; a time before ts or a paused state
        // leaves 10.
        assertEquals(14.5, s.copy(durationS = 0.0).positionAtS(4000), 0.0)
        assertEquals(12.0, s.positionAtS(4000), 0.0)
        assertEquals(10.0, s.positionAtS(0), 0.0)
        assertEquals(10.0, s.copy(playing = false).positionAtS(9000), 0.0)
        // The queue position is shown one-based, index 0 of 2 as 1/2, and an absent kind prints
        // empty.
        assertEquals("ora-session engine=web state=PLAYING track=t kind= title=\"Lauds\" queue=1/2", s.witness())
        // stopped outranks playing in the reported state.
        assertEquals("STOPPED", s.copy(stopped = true).witness().substringAfter("state=").substringBefore(' '))
        assertNull(PlaybackState.parse("[]"))
        // A day is honored only when both strings match and are non-empty.
        assertTrue(FaceStateStore.honored("2026-12-16", "2026-12-16"))
        assertFalse(FaceStateStore.honored("", ""))
        assertFalse(FaceStateStore.honored("2026-12-15", "2026-12-16"))
        // An empty push makes the record unreadable.
        assertNull(FaceStateStore.parse("""{"day":"d","push":""}"""))
        val dir = Files.createTempDirectory("face").toFile()
        val store = FaceStateStore.inFilesDir(dir)
        store.write("{\"a\":1}", "2026-12-16", 5)
        // write takes the push first, but Record holds day, number, then push; the round trip
        // returns all three unchanged.
        assertEquals(FaceStateStore.Record("2026-12-16", 5, "{\"a\":1}"), store.read())
    }

    @Test
    fun completionsReplaceTheirTwinAndAreTakenOnce() {
        val store = NativeCompletionsStore.inFilesDir(Files.createTempDirectory("done").toFile())
        // The twin of a completion ignores its block: the Vespers entry with index 2 replaces the
        // Lauds one, while index 3 is kept as a separate entry.
        store.add(NativeCompletionsStore.Completion("e", "d", "Lauds", 2, "u"))
        store.add(NativeCompletionsStore.Completion("e", "d", "Vespers", 2, "u"))
        store.add(NativeCompletionsStore.Completion("e", "d", "Vespers", 3, "u"))
        assertEquals(listOf("Vespers" to 2, "Vespers" to 3), store.peek().map { it.block to it.queueIndex })
        // take returns everything pending and empties the store, so a second take is empty.
        assertEquals(2, store.take().size)
        assertEquals(emptyList<NativeCompletionsStore.Completion>(), store.take())
    }

    @Test
    fun writebackKeeperHoldsTheLatestPerKeyAndDrainsOldestFirst() {
        val keeper = WritebackKeeper()
        // Arguments are path, body, an id, a key and the failure reason; the key decides which
        // entry a later pend replaces.
        keeper.pendPosition("/p", "{1}", "s", "1", "HTTP 503")
        keeper.pendPosition("/p", "{2}", "s", "2", "HTTP 503")
        // The newer body for key 1 replaces {1} but keeps its place ahead of {2}. The fact counts
        // all three pends and keeps the latest reason.
        keeper.pendPosition("/p", "{1b}", "s", "1", "SocketTimeoutException")
        assertEquals(WritebackKeeper.Fact(true, 3, "SocketTimeoutException"), keeper.fact())
        val first = keeper.nextPending()!!
        assertEquals("{1b}", first.bodyJson)
        // A mark pended while {1b} is out is queued behind {2}.
        keeper.pendMark("/m", "{m}", "s", "1", "HTTP 500")
        keeper.failPending(first, "HTTP 500")
        // After failPending, {1b} is not handed out again in this drain; the rest drain in
        // insertion order.
        assertEquals(listOf("{2}", "{m}"), generateSequence { keeper.nextPending()?.also { keeper.acceptPending(it) } }.map { it.bodyJson }.toList())
        // Once all are accepted nothing is pending, but the last reason stays reported.
        assertEquals(WritebackKeeper.Fact(false, 0, "HTTP 500"), keeper.fact())
        // The first entry for the key wins and is truncated, so 2.9 gives 2. A zero position or a
        // non-object entry gives null.
        assertEquals(2L as Long?, NativeWriteback.parsePositionFromPayload("""{"entries":[{"key":"a","positionS":2.9},{"key":"a","positionS":8}]}""", "a"))
        assertNull(NativeWriteback.parsePositionFromPayload("""{"entries":[{"key":"a","positionS":0}]}""", "a"))
        assertNull(NativeWriteback.parsePositionFromPayload("""{"entries":[1]}""", "a"))
    }

    @Test
    fun carTreePagesSearchesAndRefreshes() {
        val today = LocalDate.now(DaySnapshot.CHICAGO).toString()
        fun track(id: String, block: String, title: String) = SnapshotTrack(id, block, title, "episode", 1, "u$id", false)
        // Three tracks in two blocks, dated today so the tree is not treated as stale.
        val day = DaySnapshot(today, "", "", listOf(track("a", "Lauds", "Lamb of God"), track("b", "Lauds", "Psalm"), track("c", "Vespers", "Magnificat")))
        val stale = day.copy(presentedDay = "2000-01-01")
        // A stale day shows only the placeholder at the root and queues nothing for play-all.
        assertEquals(listOf(SnapshotMapper.PLACEHOLDER_ID), SnapshotMapper.rootChildren(stale).map { it.mediaId })
        assertEquals(emptyList<SnapshotTrack>(), SnapshotMapper.queueFor(stale, SnapshotMapper.PLAY_ALL_ID))
        // Expanding a track id gives its whole block plus its index in it: b is index 1 of the two
        // Lauds tracks.
        assertEquals(SnapshotMapper.Expansion(day.tracks.take(2), 1), SnapshotMapper.expandFor(day, "b"))
        assertEquals(day.tracks.take(2), SnapshotMapper.expandFor(day, "block:Lauds").tracks)
        assertEquals(emptyList<SnapshotTrack>(), SnapshotMapper.expandFor(day, "zzz").tracks)
        // Search ignores case and punctuation, matches block names as well as titles, and a query
        // of only separators finds nothing.
        assertEquals(listOf("a"), SnapshotMapper.searchTracks(day, "Lamb, of-GOD").map { it.id })
        assertEquals(listOf("a", "b"), SnapshotMapper.searchTracks(day, "lauds").map { it.id })
        assertEquals(emptyList<SnapshotTrack>(), SnapshotMapper.searchTracks(day, " ,, "))
        // Page 2 of size 4 over ten items is the partial last page 8 and 9. An index far past the
        // end, or a negative one, gives an empty page.
        assertEquals(listOf(8, 9), SnapshotMapper.pageOf((0..9).toList(), 2, 4))
        assertEquals(emptyList<Int>(), SnapshotMapper.pageOf((0..9).toList(), 1_000_000, 5_000))
        assertEquals(emptyList<Int>(), SnapshotMapper.pageOf((0..9).toList(), -1, 4))
        // The root reports three children for this day with two blocks.
        assertEquals(3, SnapshotMapper.childCount(day, SnapshotMapper.ROOT_ID))
        // Adding one Compline track lists the root and every block, the unchanged ones included,
        // not just the new block.
        assertEquals(
            listOf("root", "block:Lauds", "block:Vespers", "block:Compline"),
            SnapshotMapper.changedParents(day, day.copy(tracks = day.tracks + track("d", "Compline", "Salve"))),
        )
        // An empty key yields no stamp even with bytes present.
        assertNull(TrackArtwork.stampFor("", byteArrayOf(1)))
        // The first argument decides: true picks the local URI, false the remote one.
        assertEquals("local", MediaUriChoice.choose(true, "local", "remote"))
        assertEquals("remote", MediaUriChoice.choose(false, "local", "remote"))
    }

    @Test
    fun snapshotStoreMigratesTheLegacyFileAndEvictsOldDays() {
        val dir = Files.createTempDirectory("snap").toFile()
        // A file under the legacy name holding 2026-01-05 stands in place before the store is
        // opened.
        File(dir, SnapshotStore.FILE_NAME).writeText("""{"presentedDay":"2026-01-05","tracks":[]}""")
        val store = SnapshotStore.inFilesDir(dir)
        store.write("""{"presentedDay":"2026-01-03","tracks":[]}""")
        // The first write moves the legacy file's day into the per-day files and removes the old
        // file.
        assertFalse(File(dir, SnapshotStore.FILE_NAME).exists())
        // Dates come back sorted, the migrated day included.
        assertEquals(listOf("2026-01-03", "2026-01-05"), store.snapshotDates())
        // evictBefore returns the dates it removed, and the day on or after the cutoff stays
        // readable.
        assertEquals(listOf("2026-01-03"), store.evictBefore("2026-01-04"))
        assertEquals("2026-01-05", store.readDay("2026-01-05")!!.presentedDay)
    }
}

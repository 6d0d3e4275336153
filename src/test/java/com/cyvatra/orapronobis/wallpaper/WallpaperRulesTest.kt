/*
 * Tests the wallpaper feature's pure decisions with fixed inputs and no Android. It covers sync
 * planning, filing guards, set survival and repair, failure and notice text, and the saint's
 * standing. It also covers root moves and legacy paths, settings parsing and payloads,
 * live-wallpaper advance and fit arithmetic, the morning delay and voice picking. Entries and
 * delivered rows come from two helpers whose defaults make a phone saint image of 2026-12-16, so
 * each case states only where it differs.
 */
package com.cyvatra.orapronobis.wallpaper

import com.cyvatra.orapronobis.bridge.TtsVoicePick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WallpaperRulesTest {

    private fun entry(name: String, variant: String = "phone", kind: String = "saint", date: String = "2026-12-16", sha: String = "s", slug: String = "saint-agnes") =
        WallpaperEntry(name, slug, date, variant, kind, sha, 1)

    /**
     * A sha other than the entry's models an image the server has since changed.
     */
    private fun row(e: WallpaperEntry, sha: String = e.sha256) = DeliveredRow(e.name, e.variant, e.kind, sha, "content://media/1")

    @Test
    fun planDownloadsNewRefilesAbsentAndReplacesChanged() {
        val saint = entry("a.jpg")
        val month = entry("m.jpg", kind = "monthly", date = "2026-12")
        val watch = entry("w.jpg", variant = "watch")
        val old = entry("o.jpg", date = "2026-12-01")
        // Each entry lands in its own list. saint is new and never delivered. watch was delivered
        // with sha "old", so it has changed. month was delivered with the same sha but is absent
        // from the enumerated phone names. o.jpg, dated neither 2026-12-16 nor 2026-12, lands in
        // no list.
        val plan = SyncPlanner.plan(
            listOf(saint, month, watch, old), listOf(row(month), row(watch, "old")), "2026-12-16", "2026-12",
            enumeratedPhone = setOf("a.jpg"), enumeratedWatch = setOf("w.jpg"),
        )
        assertEquals(SyncPlanner.Plan(listOf(saint), listOf(watch), listOf(month)), plan)
        // Without the enumerated sets, a changed sha alone still puts watch in toReplace.
        assertEquals(listOf(watch), SyncPlanner.plan(listOf(watch), listOf(row(watch, "old")), "2026-12-16", "2026-12").toReplace)
        // a.jpg is chosen over b.jpg, though b.jpg comes first. Neither the watch entry nor the
        // one slugged "monthly" is chosen.
        assertEquals(saint, QualifyingDecision.saintOfDay(listOf(watch, entry("b.jpg"), saint, entry("0.jpg", slug = "monthly")), "2026-12-16"))
    }

    @Test
    fun filingGuardAndSurvival() {
        // Cases: first argument null gives INSERT; first two equal gives REUSE; first two
        // different gives ADOPT; second and third null give DELETE_THEN_INSERT.
        assertEquals(FilingGuardVerdict.INSERT, FilingGuardDecision.decide(null, "u", true))
        assertEquals(FilingGuardVerdict.REUSE, FilingGuardDecision.decide("u", "u", false))
        assertEquals(FilingGuardVerdict.ADOPT, FilingGuardDecision.decide("u", "v", true))
        assertEquals(FilingGuardVerdict.DELETE_THEN_INSERT, FilingGuardDecision.decide("u", null, null))
        // Hex case is ignored.
        assertTrue(HashGate.accepts("ABC", "abc"))
        // Names in the keep set drop out, and the repeated x.jpg comes back once.
        assertEquals(listOf("x.jpg"), ConvergenceDecision.removeNames(listOf("a.jpg", "x.jpg", "x.jpg"), setOf("a.jpg")))
        val a = entry("Saint.jpg")
        val b = entry("Gone.jpg")
        // Saint (2).jpg is a suffixed copy of the expected Saint.jpg, so it is deleted. Y (2).jpg
        // has no expected base, so it only counts as extra, as does z.png. Gone.jpg is missing,
        // and its refile is keyed variant/name: phone/Gone.jpg.
        val verdict = SetSurvivalDecision.evaluate(listOf(a, b), listOf("Saint.jpg", "Saint (2).jpg", "Y (2).jpg", "z.png"), emptyMap())
        assertEquals(listOf(b), verdict.missing)
        assertEquals(listOf("Y (2).jpg", "z.png"), verdict.extra)
        assertEquals(
            listOf(SetSurvivalDecision.RepairAction.DeleteSuffixedCopy("Saint (2).jpg"), SetSurvivalDecision.RepairAction.RefileMissing("phone/Gone.jpg")),
            verdict.repair,
        )
        val held = listOf(FailureRecord(type = "file", name = "Gone.jpg", variant = "phone", date = "d"))
        // A file failure for the same name and variant is already held, so nothing is appended;
        // the watch variant has none, so it gets one.
        assertFalse(SetSurvivalDecision.needsAppendedRecord(b, held))
        assertTrue(SetSurvivalDecision.needsAppendedRecord(b.copy(variant = "watch"), held))
    }

    @Test
    fun failuresGapsNoticesAndTheSaintsStanding() {
        val saint = entry("a.jpg")
        // The phone saint fails on dimensions and gets a file record. The gaps are the watch
        // saint's day and this month for both variants.
        val failures = FailureRecompute.recompute(listOf(saint), listOf(saint to FileOutcome.FAILED_DIMENSIONS, entry("m.jpg") to FileOutcome.FILED), "2026-12-16", "2026-12")
        assertEquals(listOf("file", "gap", "gap", "gap"), failures.map { it.type })
        assertEquals(listOf("dimensions", null, null, null), failures.map { it.cause })
        assertEquals(listOf(null, "month", "day", "month"), failures.map { it.scope })
        // The two month gaps give one line without a variant tag; the day gap carries "(watch)".
        assertEquals(
            listOf(
                "No saint image for today stands in the library yet. (watch)",
                "No monthly devotion for this month stands in the library yet.",
                "Image not filed: a.jpg — dimensions. The app keeps retrying at the next check.",
            ),
            WallpaperNotices.lines(failures, "2026-12-16", "2026-12"),
        )
        // A null entry gives NOT_STOCKED, and a null third argument gives NOT_ON_PHONE.
        assertEquals(SaintStanding.NOT_STOCKED, SaintStandingDecision.evaluate(null, true, true, FileOutcome.FILED, false, null))
        assertEquals(SaintStanding.FAILED, SaintStandingDecision.evaluate(saint, true, true, FileOutcome.FAILED_HASH, false, "hash"))
        assertEquals(SaintStanding.REFILED_THIS_PASS, SaintStandingDecision.evaluate(saint, true, true, FileOutcome.FILED, true, null))
        assertEquals(SaintStanding.FILED, SaintStandingDecision.evaluate(saint, true, true, null, false, null))
        assertEquals(SaintStanding.NOT_ON_PHONE, SaintStandingDecision.evaluate(saint, true, null, null, false, null))
        // Split on hyphens, empty pieces dropped, each word capitalised.
        assertEquals("Saint John Paul", SaintStandingDecision.displayName("saint-john--paul"))
        assertEquals(ManualOutcome.FAILED, manualOutcome(false, 3))
        assertEquals(ManualOutcome.UP_TO_DATE, manualOutcome(true, 0))
        assertEquals(3, changedCount(listOf(FileOutcome.FILED, FileOutcome.FAILED_HASH, FileOutcome.FILED), 1))
        assertEquals(ManualEntry.ALREADY_RUNNING, manualEntry(true))
    }

    @Test
    fun rootsMovesAndLegacyFolders() {
        val r = row(entry("a.jpg"))
        val w = row(entry("w.jpg", variant = "watch"))
        val standing = mapOf(r.key to "Pictures/Ora Pro Nobis/Phone/", w.key to "Pictures/Ora Pro Nobis/Watch")
        assertEquals(
            listOf(MovePlanner.Move(r, "Pictures/Ora Pro Nobis/Phone", "DCIM/Wallpapers/Phone")),
            MovePlanner.plan(listOf(r, w), "phone", "Pictures/Ora Pro Nobis", "DCIM/Wallpapers", standing),
        )
        assertEquals(emptyList<MovePlanner.Move>(), MovePlanner.plan(listOf(r), "phone", "DCIM/Wallpapers", "DCIM/Wallpapers", standing))
        assertEquals(emptyList<MovePlanner.Move>(), MovePlanner.plan(listOf(r), "phone", "Download/Wallpapers", "DCIM/Wallpapers", standing))
        assertEquals("Pictures", FilingDecision.legacyTopSegment("Pictures/Ora Pro Nobis/Phone/Saints"))
        assertEquals("Ora Pro Nobis/Phone/Saints", FilingDecision.legacyRemainder("Pictures/Ora Pro Nobis/Phone/Saints"))
        assertEquals("", FilingDecision.legacyRemainder("Pictures"))
        assertNull(FilingDecision.relativePath("tablet"))
        assertTrue(FilingDecision.dimensionsMatch("watch", 1024, 1024))
        assertFalse(FilingDecision.dimensionsMatch("phone", 1920, 1080))
        // Percent-encodes ':', '/' and space as %3A, %2F and %20 (not '+'), and é as its two UTF-8
        // bytes.
        assertEquals("primary%3APictures%2FA%20b", FolderOpenDecision.encodeSegment("primary:Pictures/A b"))
        assertEquals("%C3%A9", FolderOpenDecision.encodeSegment("é"))
    }

    @Test
    fun settingsValuesPayloadAndRecords() {
        // Both values are invalid, "stretch" as a fit mode and 3 (an Int) as a root, so everything
        // stays at the defaults.
        val settings = WallpaperSettings.fromValues(mapOf(WallpaperSettings.KEY_FIT_MODE to "stretch", WallpaperSettings.KEY_ROOT_WATCH to 3))
        assertEquals(WallpaperSettings.defaults(), settings)
        // Fit modes are matched with case.
        assertFalse(WallpaperSettings.isValidFitMode("FIT"))
        val payload = WallpaperSettings.payload(settings, lastSync = LastSync("updated", 2, 9, filed = 3, removed = -1))
        // LastSync's positional arguments read as outcome, changed and at, with at kept as a Long;
        // a removed of -1 passes through as given.
        assertEquals(mapOf("outcome" to "updated", "changed" to 2, "at" to 9L, "filed" to 3, "removed" to -1), payload["lastSync"])
        assertEquals(listOf("Live wallpaper: not on — pick Ora Pro Nobis in the system wallpaper picker."), payload["liveWallpaper"])
        // The lambda formats the draw time, so 5 appears as "at 5".
        assertEquals(
            listOf("Live wallpaper: on — a.jpg, drawn at 5; the pictures advance as the screen shows."),
            WallpaperSettings.liveWallpaperLines(LiveWallpaperState(LiveWallpaperRecord("a.jpg", 5), true)) { "at $it" },
        )
        val record = LiveWallpaperRecord("a.jpg", 5L, 0, 2, "drawn")
        assertEquals(record, LiveWallpaperRecord.fromValues(LiveWallpaperRecord.toValues(record)))
        // live_draw_count is left out for this record, yet fromValues still rebuilds an equal
        // record.
        assertFalse(LiveWallpaperRecord.toValues(record).containsKey("live_draw_count"))
        val book = DeliveredBook(mutableListOf(row(entry("a.jpg"))), mutableListOf(FailureRecord(type = "gap", variant = "phone", scope = "day", date = "d")))
        // Same key as the existing row, so the row is replaced with sha "new" rather than added.
        book.upsert(row(entry("a.jpg"), "new"))
        val back = DeliveredBook.fromJson(book.toJson())
        assertEquals(book.rows, back.rows)
        assertEquals(book.failures, back.failures)
        // Malformed JSON gives an empty book instead of throwing.
        assertEquals(0, DeliveredBook.fromJson("{").rows.size)
        assertNull(WallpaperManifest.parse("""{"entries":[1]}"""))
        // A non-object entry rejects the whole manifest; a manifest with no version field reads as
        // version 1.
        assertEquals(1, WallpaperManifest.parse("""{"entries":[]}""")!!.version)
    }

    @Test
    fun liveDrawAdvancesFitsAndFillsAndMorningDelayWraps() {
        // standing keeps a current name that is in the list, else gives the first; advance wraps
        // from last to first and gives null on an empty list.
        assertEquals("b", LiveAdvanceDecision.standing(listOf("a", "b"), "b"))
        assertEquals("a", LiveAdvanceDecision.standing(listOf("a", "b"), "z"))
        assertEquals("a", LiveAdvanceDecision.advance(listOf("a", "b"), "b"))
        assertNull(LiveAdvanceDecision.advance(emptyList(), "a"))
        val fit = WallpaperFitDecision.fitFrame(
            2000, 2000,
            listOf(WallpaperFitDecision.DisplayCandidate(1080, 2400), WallpaperFitDecision.DisplayCandidate(1440, 3200), WallpaperFitDecision.DisplayCandidate(2400, 1080)),
        )
        // 1440×3200 is chosen. The 2000×2000 image scales to 1440×1440, centred with top offset
        // (3200−1440)/2 = 880.
        assertEquals(WallpaperFitDecision.FitFrame(1440, 3200, 0, 880, 1440, 1440, 1440, 3200), fit)
        // With no candidates the frame is the image itself, 7×9 with no offset.
        assertEquals(WallpaperFitDecision.FitFrame(7, 9, 0, 0, 7, 9, 7, 9), WallpaperFitDecision.fitFrame(7, 9, emptyList()))
        // Target aspect 1080/2400 = 0.45, so the crop is 4000 × 0.45 = 1800 wide at full height,
        // with left offset (3000−1800)/2 = 600.
        assertEquals(WallpaperFitDecision.FillFrame(600, 0, 1800, 4000, 1080, 2400), WallpaperFitDecision.fillFrame(3000, 4000, 1080, 2400))
        // 23:30 to 05:00 the next day is 330 minutes; at 05:00 exactly the delay is 0, not a full
        // day.
        assertEquals(330L, MorningDelay.minutesUntil(23, 30))
        assertEquals(0L, MorningDelay.minutesUntil(5, 0))
        assertEquals(1, TtsVoicePick.pickIndex(listOf("fr-fr", "en_GB", "de"), 0))
        assertEquals(2, TtsVoicePick.pickIndex(listOf("en_GB", "fr", "EN-us"), 0))
        // No match gives -1.
        assertEquals(-1, TtsVoicePick.pickIndex(listOf("fr"), 5))
    }
}

/*
 * Runs the wallpaper feature end to end under Robolectric. Images are published to the stub server
 * under today's and this month's names. After the activity launches, the page bridge calls
 * syncWallpaperNow, getWallpaperSettings and setWallpaperSettings. Results are checked in two
 * places: the JSON the page gets back, and what MediaStore holds, which standing reads. Further
 * tests cover the sync an app launch starts, the daily WorkManager job and its first delay, and
 * the live wallpaper engine, which the test drives by hand through reflection.
 */
package com.cyvatra.orapronobis.wallpaper

import android.graphics.SurfaceTexture
import android.provider.MediaStore
import android.view.Surface
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyvatra.orapronobis.Host
import com.cyvatra.orapronobis.MainActivity
import com.cyvatra.orapronobis.Page
import com.getcapacitor.JSObject
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WallpaperJobsTest {

    /**
     * ISO yyyy-MM-dd, ten characters (e.g. 2026-12-16), which the stub server's manifest reads as
     * a saint's day.
     */
    private val today = LocalDate.now().toString()
    /**
     * yyyy-MM, seven characters (e.g. 2026-12), which the stub server's manifest reads as a
     * month's devotion.
     */
    private val month = YearMonth.now().toString()
    /**
     * Base URL of the published images; the variant folder, phone or watch, follows it.
     */
    private val files = "https://app.shell.example/wallpapers/files/"

    /** Today's saint and this month's devotion for phone and watch, at each variant's size. */
    private fun publish() {
        // The phone and watch copies share slug and date, so one saint is published twice; only
        // the colour tells the two kinds apart.
        Host.served("${files}phone/saint-agnes@$today.jpg").writeBytes(Host.jpeg(1080, 1920, 0xB22222))
        Host.served("${files}phone/monthly-devotion@$month.jpg").writeBytes(Host.jpeg(1080, 1920, 0x1E3A8A))
        Host.served("${files}watch/saint-agnes@$today.jpg").writeBytes(Host.jpeg(1024, 1024, 0xB22222))
        Host.served("${files}watch/monthly-devotion@$month.jpg").writeBytes(Host.jpeg(1024, 1024, 0x1E3A8A))
    }

    private fun launched(): MainActivity = Host.launch().get().also { Host.syncSettled() }

    /** Display name → relative path of every image standing in MediaStore. */
    private fun standing(activity: MainActivity): Map<String, String> {
        // Sorted, so keys come out in path-then-name order: Phone before Watch, and
        // monthly-devotion before saint-agnes. The expected list in the first test follows this
        // order.
        val out = sortedMapOf<String, String>()
        // No selection, so every image in the external collection is read, not only the app's. The
        // key is RELATIVE_PATH plus DISPLAY_NAME, e.g. "Pictures/Ora Pro Nobis/Phone/" +
        // "saint-agnes@2026-12-16.jpg", so equal names in different folders stay apart. A null
        // cursor fails the test through !!.
        activity.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH), null, null, null,
        )!!.use { c -> while (c.moveToNext()) out[c.getString(1) + c.getString(0)] = c.getString(1) }
        return out
    }

    @Test
    fun syncNowFilesTodaysSaintAndTheMonthForPhoneAndWatchThenIsUpToDate() {
        val activity = launched()
        publish()
        val page = Page(activity)
        // The call returns a payload holding lastSync, saintStatus and notices for the run just
        // made.
        val first = page.call("syncWallpaperNow")
        val last = first.getJSONObject("lastSync")
        assertEquals("updated", last.getString("outcome"))
        // 4 = two variants × (today's saint + this month's devotion).
        assertEquals(4, last.getInt("filed"))
        assertEquals(
            listOf(
                "Pictures/Ora Pro Nobis/Phone/monthly-devotion@$month.jpg", "Pictures/Ora Pro Nobis/Phone/saint-agnes@$today.jpg",
                "Pictures/Ora Pro Nobis/Watch/monthly-devotion@$month.jpg", "Pictures/Ora Pro Nobis/Watch/saint-agnes@$today.jpg",
            ),
            standing(activity).keys.toList(),
        )
        assertEquals("filedThisPass", first.getJSONObject("saintStatus").getString("standing"))
        // The name comes from the slug saint-agnes, not from the file name.
        assertEquals("Saint Agnes", first.getJSONObject("saintStatus").getString("name"))
        assertEquals(0, first.getJSONArray("notices").length())

        // A second run with nothing changed on the server reports upToDate. The saint now reads
        // filed rather than filedThisPass, and MediaStore still holds four images, with no
        // duplicates.
        val second = page.call("syncWallpaperNow")
        assertEquals("upToDate", second.getJSONObject("lastSync").getString("outcome"))
        assertEquals("filed", second.getJSONObject("saintStatus").getString("standing"))
        assertEquals(4, standing(activity).size)
    }

    @Test
    fun aFileWhoseHashIsWrongIsNotFiledAndBecomesANotice() {
        val activity = launched()
        publish()
        // The stub server takes a <name>.sha256 beside an image as its published checksum. So the
        // phone saint is announced with hash 00, which its bytes don't have, while the other three
        // images still file.
        File(Host.served("${files}phone/saint-agnes@$today.jpg").path + ".sha256").writeText("00")
        val settings = Page(activity).call("syncWallpaperNow")
        assertEquals(3, settings.getJSONObject("lastSync").getInt("filed"))
        // missing names the saint by display name; the notice quotes the file name and the cause.
        assertEquals("Saint Agnes", settings.getJSONObject("lastSync").getJSONArray("missing").getString(0))
        assertEquals(
            "Image not filed: saint-agnes@$today.jpg — hash. The app keeps retrying at the next check.",
            settings.getJSONArray("notices").getString(0),
        )
        assertEquals("failed", settings.getJSONObject("saintStatus").getString("standing"))
        assertEquals("hash", settings.getJSONObject("saintStatus").getString("cause"))
    }

    @Test
    fun settingsAreReadAndWrittenAndOnlyOfferedRootsAreTaken() {
        val activity = launched()
        val page = Page(activity)
        val read = page.call("getWallpaperSettings")
        // Values before any write: phone root Pictures/Ora Pro Nobis, four offered roots, watch
        // path as root plus /Watch, and lastSync as JSON null.
        assertEquals("Pictures/Ora Pro Nobis", read.getString("phoneRoot"))
        assertEquals(4, read.getJSONArray("offeredRoots").length())
        assertEquals("Pictures/Ora Pro Nobis/Watch", read.getJSONObject("paths").getString("watch"))
        assertEquals(JSONObject.NULL, read.get("lastSync"))

        // A write returns the settings as they now stand.
        val written = page.call("setWallpaperSettings", JSObject().put("fitMode", "fill"))
        assertEquals("fill", written.getString("fitMode"))
        // A root off the offered list and an unknown fit mode are both rejected, and the test
        // expects the same message for either.
        assertEquals("root is not one of the offered media roots", page.rejection("setWallpaperSettings", JSObject().put("phoneRoot", "Pictures/Elsewhere")))
        assertEquals("root is not one of the offered media roots", page.rejection("setWallpaperSettings", JSObject().put("fitMode", "stretch")))
        // The rejected writes left the earlier fill in place.
        assertEquals("fill", page.call("getWallpaperSettings").getString("fitMode"))
    }

    @Test
    fun aRootChangeMovesOurFiledImagesToTheNewRoot() {
        val activity = launched()
        publish()
        val page = Page(activity)
        page.call("syncWallpaperNow")
        // The new phone path comes back at once. The files reach it only later, so the test waits
        // until both phone images stand under DCIM/Wallpapers/Phone.
        val moved = page.call("setWallpaperSettings", JSObject().put("phoneRoot", "DCIM/Wallpapers"))
        assertEquals("DCIM/Wallpapers/Phone", moved.getJSONObject("paths").getString("phone"))
        Host.until { standing(activity).keys.count { it.startsWith("DCIM/Wallpapers/Phone/") } == 2 }
        Host.syncSettled()
        // Still four images: the phone images were moved, not copied, and the watch images stayed
        // where they were.
        assertEquals(4, standing(activity).size)
        // A sync after the move finds nothing to do, so what the sync knows of the filed images
        // followed them to the new root.
        assertEquals("upToDate", page.call("syncWallpaperNow").getJSONObject("lastSync").getString("outcome"))
    }

    @Test
    fun appOpenTriggersASyncAndEnqueuesTheDailyWorker() {
        // Launch, settle and publish first, so the launch below meets images already on the
        // server.
        publishAfterReset()
        // before and after bracket the launch, because the worker's delay is computed at some
        // moment inside it.
        val before = LocalTime.now()
        // No page call follows, so the four images must be filed by the launch alone.
        val activity = Host.launch(fresh = false).get()
        val after = LocalTime.now()
        Host.until { standing(activity).size == 4 }
        // single() also checks that exactly one unique work of this name exists.
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(WallpaperSyncWorker.UNIQUE_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertFirstFireAtFive(work, before, after)
    }

    private fun publishAfterReset() {
        Host.launch().get()
        Host.syncSettled()
        publish()
    }

    @Test
    fun dailyWorkerFirstFiresAtFiveAndItsRunFilesTheImages() {
        val activity = launched()
        // SynchronousExecutor runs WorkManager's own tasks on the calling thread, and the test
        // driver used below can mark delays as met.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            activity, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        publish()
        val before = LocalTime.now()
        WallpaperSyncWorker.enqueueOnce(activity)
        val after = LocalTime.now()
        val info = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(WallpaperSyncWorker.UNIQUE_NAME).get().single()
        assertFirstFireAtFive(info, before, after)
        // Periodic, once a day.
        assertEquals(TimeUnit.DAYS.toMillis(1), info.periodicityInfo!!.repeatIntervalMillis)
        // Marking the initial delay as met lets the run happen now rather than at five.
        WorkManagerTestInitHelper.getTestDriver(activity)!!.setInitialDelayMet(info.id)
        Host.until { standing(activity).size == 4 }
    }

    /** The work's first delay is MorningDelay's, read at a moment between [before] and [after]. */
    private fun assertFirstFireAtFive(info: WorkInfo, before: LocalTime, after: LocalTime) {
        // Whole minutes, truncated; e.g. MorningDelay gives 330 when asked at 23:30.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(info.initialDelayMillis)
        // Either bound may be the minute the delay was computed in, in case the clock crossed a
        // minute between the two reads.
        assertTrue(minutes == MorningDelay.minutesUntil(before.hour, before.minute) || minutes == MorningDelay.minutesUntil(after.hour, after.minute))
    }

    @Test
    fun liveWallpaperDrawsThePhoneImagesAdvancesAfterHidingAndRecordsItsDraws() {
        val activity = launched()
        publish()
        Page(activity).call("syncWallpaperNow")
        // The engine has no wallpaper host here. So the host-side wrapper, a surface and a 540×960
        // frame are set on it by reflection.
        val service = Robolectric.buildService(OraLiveWallpaperService::class.java).create().get()
        val engine = service.onCreateEngine()
        // The host attaches an engine to a live surface; here the test does.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", Shadow.newInstanceOf("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper"))
        val holder = engine.surfaceHolder
        ReflectionHelpers.setField(holder, "mSurface", Surface(SurfaceTexture(0)))
        ReflectionHelpers.getField<android.graphics.Rect>(holder, "mSurfaceFrame").set(0, 0, 540, 960)
        val prefs = WallpaperSettingsStore.prefs(activity)

        // The first draw shows monthly-devotion and records outcome drawn.
        engine.onSurfaceCreated(holder)
        var record = WallpaperSettingsStore.readLiveWallpaper(prefs)
        assertEquals("monthly-devotion@$month.jpg", record.drawnName)
        assertEquals(LiveWallpaperRecord.OUTCOME_DRAWN, record.outcome)
        assertEquals(2, record.setCount)
        // Showing advances to the saint image. Showing again without hiding, and a surface change,
        // both keep it.
        engine.onVisibilityChanged(true)
        assertEquals("saint-agnes@$today.jpg", WallpaperSettingsStore.readLiveWallpaper(prefs).drawnName)
        engine.onVisibilityChanged(true)
        engine.onSurfaceChanged(holder, 0, 540, 960)
        assertEquals("saint-agnes@$today.jpg", WallpaperSettingsStore.readLiveWallpaper(prefs).drawnName)
        // Hiding then showing advances again, wrapping from the saint back to monthly-devotion;
        // four draws are recorded by then.
        engine.onVisibilityChanged(false)
        engine.onVisibilityChanged(true)
        record = WallpaperSettingsStore.readLiveWallpaper(prefs)
        assertEquals("monthly-devotion@$month.jpg", record.drawnName)
        assertEquals(4, record.drawCount)
        // Switching fit mode to fill through the store and changing the surface redraws the same
        // image with outcome drawn, so the fill path draws too.
        WallpaperSettingsStore.write(prefs, WallpaperSettingsStore.read(prefs).copy(fitMode = "fill"))
        engine.onSurfaceChanged(holder, 0, 540, 960)
        record = WallpaperSettingsStore.readLiveWallpaper(prefs)
        assertEquals(listOf("monthly-devotion@$month.jpg", LiveWallpaperRecord.OUTCOME_DRAWN), listOf(record.drawnName, record.outcome))
    }
}

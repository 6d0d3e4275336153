/*
 * Robolectric tests of the shell bridge: the launch-time freshness gate, status bar colour,
 * wallpaper pickers and folders, and sharing text and files. The freshness tests serve, or do not
 * serve, the service-worker script at the shell URL, then watch the WebView's loaded URL and extra
 * headers. This shows whether the page was loaded with a no-cache header. FreshnessCheck's
 * decision table and pin extraction are also checked directly. The other tests call a bridge
 * method through Page and read the intent the activity started, or the window state after idling
 * the main looper.
 */
package com.cyvatra.orapronobis.bridge

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.core.view.WindowCompat
import com.cyvatra.orapronobis.Host
import com.cyvatra.orapronobis.Page
import com.cyvatra.orapronobis.shell.FreshnessCheck
import com.cyvatra.orapronobis.wallpaper.OraLiveWallpaperService
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {

    /** Lets the launch's background freshness check settle, in real time. */
    private fun idle(ms: Long = 2_000) {
        // Waits in wall-clock time by polling until the clock passes the end, since the check runs
        // off the main looper.
        val end = java.time.Instant.now().plusMillis(ms)
        Host.until { java.time.Instant.now() > end }
    }

    @Test
    fun freshnessGateForcesANoCacheLoadForANewPinThenLoadsNormally() {
        // A launch with defaults first, before the script is served; the next launches pass fresh
        // = false.
        Host.launch()
        // The served script declares the cache name that becomes the pin.
        Host.served("https://app.shell.example/sw.js").writeText("const CACHE = \"opn-v7\";")
        val first = Host.launch(fresh = false).get()
        // The pin read from the script is stored, and since it is new the load carries
        // Cache-Control no-cache.
        Host.until { FreshnessCheck.storedPin(first) == "opn-v7" }
        val webView = shadowOf(first.bridge.webView)
        Host.until { webView.lastAdditionalHttpHeaders != null }
        assertEquals("https://app.shell.example/", webView.lastLoadedUrl)
        assertEquals("no-cache", webView.lastAdditionalHttpHeaders["Cache-Control"])

        // A relaunch finds the same pin, so the shell URL loads with no extra headers.
        val again = Host.launch(fresh = false).get()
        idle()
        assertNull(shadowOf(again.bridge.webView).lastAdditionalHttpHeaders)
        assertEquals("https://app.shell.example/", shadowOf(again.bridge.webView).lastLoadedUrl)
    }

    @Test
    fun freshnessGateWithTheServerDownLoadsNormallyAndStoresNoPin() {
        // Nothing is served, so no pin can be read; the page still loads, with no headers and no
        // pin stored.
        val activity = Host.launch().get()
        idle()
        assertNull(FreshnessCheck.storedPin(activity))
        assertNull(shadowOf(activity.bridge.webView).lastAdditionalHttpHeaders)
        assertEquals("https://app.shell.example/", shadowOf(activity.bridge.webView).lastLoadedUrl)
    }

    @Test
    fun freshnessDecisionAndPinExtraction() {
        // A null second argument or a false flag gives LOAD_LAST_GOOD. With the flag set, a
        // missing or different first argument forces a refresh, and equal values load normally.
        assertEquals(FreshnessCheck.Decision.LOAD_LAST_GOOD, FreshnessCheck.decide("a", null, true))
        assertEquals(FreshnessCheck.Decision.LOAD_LAST_GOOD, FreshnessCheck.decide(null, "a", false))
        assertEquals(FreshnessCheck.Decision.FORCE_REFRESH, FreshnessCheck.decide(null, "a", true))
        assertEquals(FreshnessCheck.Decision.FORCE_REFRESH, FreshnessCheck.decide("b", "a", true))
        assertEquals(FreshnessCheck.Decision.LOAD_NORMAL, FreshnessCheck.decide("a", "a", true))
        // Only the first CACHE assignment counts, extra spaces allowed, so v42 wins over v43;
        // without one the result is null.
        assertEquals("v42", FreshnessCheck.extractPin("x; const CACHE =  \"v42\"; CACHE = \"v43\""))
        assertNull(FreshnessCheck.extractPin("const VERSION = 1"))
    }

    @Test
    fun statusBarColourPaintsTheBarAndPicksIconsByLuminance() {
        val activity = Host.launch().get()
        val page = Page(activity)
        val controller = { WindowCompat.getInsetsController(activity.window, activity.bridge.webView) }
        // The colour is applied on the main thread, so the looper is idled before the window is
        // read.
        page.call("setStatusBarColor", JSObject().put("color", "#336699"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0xFF336699.toInt(), activity.window.statusBarColor)
        // On the dark #336699 the icons stay light, and on white the bar switches to dark icons.
        assertFalse(controller().isAppearanceLightStatusBars)
        page.call("setStatusBarColor", JSObject().put("color", "#FFFFFF"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller().isAppearanceLightStatusBars)
        // An unparseable colour and a missing one are rejected with different messages.
        assertEquals("status bar color failed", page.rejection("setStatusBarColor", JSObject().put("color", "sepia")))
        assertEquals("color is required", page.rejection("setStatusBarColor"))
    }

    @Test
    fun oneEnginePolicyIsReported() {
        assertEquals(true, Page(Host.launch().get()).call("oneEngine").getBoolean("oneEngine"))
    }

    @Test
    fun livePickerOpensOurServiceOrFallsBackToTheChooser() {
        val activity = Host.launch().get()
        val page = Page(activity)
        // Registers a resolver for an action so the picker sees some activity able to handle it.
        fun handles(action: String) = shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(action),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "system"; name = "Picker" } },
        )
        // With no handler for either action nothing is started.
        page.call("openLiveWallpaperPicker")
        assertNull(shadowOf(activity).nextStartedActivity)
        handles(Intent.ACTION_SET_WALLPAPER)
        page.call("openLiveWallpaperPicker")
        // With only the set-wallpaper action handled, the generic chooser is opened.
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).nextStartedActivity.action)
        handles(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        page.call("openLiveWallpaperPicker")
        val picker = shadowOf(activity).nextStartedActivity
        // Once the live-wallpaper action is handled it is preferred and names this app's wallpaper
        // service.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)
        assertEquals(
            ComponentName(activity, OraLiveWallpaperService::class.java),
            picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java),
        )
    }

    @Test
    fun wallpaperFolderOpensTheVariantsDocumentFolder() {
        val activity = Host.launch().get()
        val page = Page(activity)
        page.call("openWallpaperFolder", JSObject().put("variant", "watch"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The watch variant maps to a percent-encoded documents URI for Pictures/Ora Pro
        // Nobis/Watch.
        assertEquals(
            "content://com.android.externalstorage.documents/document/primary%3APictures%2FOra%20Pro%20Nobis%2FWatch",
            intent.data.toString(),
        )
        assertEquals("vnd.android.document/directory", intent.type)
        // A variant outside the known ones is rejected rather than opening a default folder.
        assertEquals("unknown wallpaper folder variant", page.rejection("openWallpaperFolder", JSObject().put("variant", "tablet")))
    }

    @Test
    fun shareTrackStartsATextChooser() {
        val activity = Host.launch().get()
        Page(activity).call("shareTrack", JSObject().put("title", "Vespers").put("text", "Listen").put("url", "https://app.shell.example/t/1"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is text and URL joined by a newline, and the title becomes the subject.
        assertEquals("Listen\nhttps://app.shell.example/t/1", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Vespers", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun shareFileAssemblesChunksBehindAFileProviderUri() {
        val activity = Host.launch().get()
        val page = Page(activity)
        // A chunk sent before shareFileBegin is rejected with a share-unavailable message.
        assertTrue(page.rejection("shareFileChunk", JSObject().put("dataBase64", "AA==")).startsWith("share-unavailable"))
        // The name holds a path step and a space, to show how it is sanitised.
        page.call("shareFileBegin", JSObject().put("fileName", "../homily take.webm").put("title", "Homily").put("mimeType", "audio/webm"))
        for (part in listOf("Ora pro ", "nobis")) {
            page.call("shareFileChunk", JSObject().put("dataBase64", Base64.encodeToString(part.toByteArray(), Base64.NO_WRAP)))
        }
        page.call("shareFileEnd")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("audio/webm", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The slash and space become underscores, so the file stays a single name under share643
        // with its dots kept.
        assertEquals("content://com.cyvatra.orapronobis.fileprovider/share643/.._homily_take.webm", uri.toString())
        // Reading the URI back gives both chunks joined in order.
        assertEquals("Ora pro nobis", activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        // A second shareFileEnd, with nothing begun, is rejected the same way.
        assertTrue(page.rejection("shareFileEnd").startsWith("share-unavailable"))
    }
}

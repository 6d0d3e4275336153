/*
 * Decides on each cold launch whether the WebView loads the web app normally or bypasses its HTTP
 * cache. It compares a build pin read from the live service-worker script with the pin saved in
 * shared preferences. runColdLaunchCheck fetches the script on a background thread, then on the UI
 * thread passes the result to decide and either stores the new pin and loads with a no-cache
 * header, or loads normally. When the native fetch yields no pin, an injected document-start
 * script repeats the fetch inside the page, and the result is read back once after a delay.
 */
package com.cyvatra.orapronobis.shell

import android.app.Activity
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/** Entry URL of the web app. */
private const val ENTRY_URL = "https://app.shell.example/"

/** Service-worker script whose `CACHE = "..."` constant carries the build pin. */
private const val SW_URL = "https://app.shell.example/sw.js"

/** Connect/read timeout of the native fetch; expiry counts as unreachable. */
private const val TIMEOUT_MS = 5_000

/**
 * The preferences file and key hold the last pin acted on; storePin writes it only when a refresh
 * is forced.
 */
private const val PREFS = "opn_shell"

private const val KEY_PIN = "opn_served_pin"

/**
 * Cold-launch freshness gate.
 *
 * On a cold launch we fetch the live `/sw.js` natively and read its build pin,
 * then compare it to the pin stored from the previous launch:
 *
 *  - live pin == stored pin  → load the entry URL normally.
 *  - live pin != stored pin  → store the new pin and load the entry URL with
 *    (or no stored pin)        `Cache-Control: no-cache`.
 *  - live pin unavailable    → arm the page-context fallback and load normally.
 *
 * The decision logic ([Companion.decide]) is a pure function, so it is
 * unit-testable without a network, a WebView, or Android.
 */
class FreshnessCheck {

    /** Outcome of the cold-launch gate. */
    enum class Decision {
        /** Live pin matches the stored pin. */
        LOAD_NORMAL,
        /** Live pin differs, or no pin is stored yet. */
        FORCE_REFRESH,
        /** Live pin unreachable or missing. */
        LOAD_LAST_GOOD,
    }

    /** Result of fetching live `/sw.js`. [pin] is null when [reachable] is false. */
    private class FetchResult(val pin: String?, val reachable: Boolean)

    companion object {
        /**
         * Captures the quoted value after CACHE =, allowing whitespace around the equals sign;
         * const CACHE = "v42" yields v42. The page-context probe uses the same expression, so both
         * paths extract the same pin.
         */
        private val PIN_PATTERN: Pattern = Pattern.compile("CACHE\\s*=\\s*\"([^\"]+)\"")

        /** Read the build pin out of a sw.js body, or null if absent. */
        fun extractPin(swJsBody: String?): String? {
            if (swJsBody == null) return null
            val m = PIN_PATTERN.matcher(swJsBody)
            // find() takes the first match anywhere in the body, so any later CACHE assignment is
            // ignored.
            return if (m.find()) m.group(1) else null
        }

        /**
         * The freshness decision — PURE, no I/O. [storedPin] is the pin stored on
         * an earlier launch (null = none yet). [servedPin] is the live pin.
         */
        fun decide(storedPin: String?, servedPin: String?, reachable: Boolean): Decision = when {
            // Reachability is checked before the stored pin, so an offline first launch yields
            // LOAD_LAST_GOOD rather than FORCE_REFRESH.
            !reachable || servedPin == null -> Decision.LOAD_LAST_GOOD
            storedPin == null -> Decision.FORCE_REFRESH      // first launch: no stored pin yet
            // This is an exact string comparison, so any difference, including a return to an
            // older pin, forces a refresh.
            servedPin == storedPin -> Decision.LOAD_NORMAL
            else -> Decision.FORCE_REFRESH
        }

        /** Read the stored build pin. */
        fun storedPin(context: Context): String? {
            // Returns null until storePin has run once, and decide treats that as a first launch.
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PIN, null)
        }

        /** Persist the build pin. */
        fun storePin(context: Context, pin: String) {
            // apply() persists asynchronously, but the in-memory preferences update at once, so a
            // storedPin call right after sees the new pin.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PIN, pin).apply()
        }

        /** Whether the shared CookieManager holds a cookie for the entry URL. */
        fun cookieManagerYieldsAppCookie(): Boolean {
            val raw = CookieManager.getInstance().getCookie(ENTRY_URL)
            // A null or empty cookie string both count as no cookie.
            return !raw.isNullOrEmpty()
        }

        /** Run the cold-launch gate for [webView]; navigates the WebView itself. */
        @JvmStatic
        fun runColdLaunchCheck(activity: Activity, webView: WebView) {
            // Each call creates a fresh instance; the class has no fields, so runs share only the
            // stored pin.
            FreshnessCheck().runColdLaunchCheckImpl(activity, webView)
        }

        /** Poll [read] every 100 ms until it yields a non-null pin or [timeoutMs] elapses. */
        fun awaitPin(timeoutMs: Long, read: () -> String?): String? {
            // The deadline uses the wall clock. With timeoutMs 1000 and read always null, read
            // runs about ten times; with timeoutMs 0 or less it never runs and null is returned.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                val p = read()
                if (p != null) return p
                try {
                    TimeUnit.MILLISECONDS.sleep(100)
                } catch (_: InterruptedException) {
                    // An interrupt ends polling early, and the method returns null.
                    break
                }
            }
            return null
        }
    }

    private fun runColdLaunchCheckImpl(activity: Activity, webView: WebView) {
        // A single-use thread per launch; calling shutdown right after execute lets the queued
        // task finish and then frees the thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // Only the pin is kept, so an unreachable server and a reachable script without a
            // CACHE constant are handled alike and both take the fallback path.
            val pin = fetchServedPinNative().pin          // blocking I/O — off the UI thread
            // WebView calls must happen on the UI thread, so the decision and the loads run there.
            activity.runOnUiThread {
                if (pin != null) {
                    // reachable is passed as true because pin is non-null here, so decide can only
                    // return LOAD_NORMAL or FORCE_REFRESH, and the else branch covers LOAD_NORMAL.
                    when (decide(storedPin(activity), pin, true)) {
                        Decision.FORCE_REFRESH -> {
                            // The pin is stored before loading, so a later launch that sees the
                            // same pin loads normally.
                            storePin(activity, pin)
                            loadForcedRefresh(webView)
                        }
                        else -> loadNormal(webView)
                    }
                } else {
                    // Native probe found no pin: let the page itself re-check.
                    armPageContextFallback(activity, webView)
                    loadNormal(webView)
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Fetch the live `/sw.js` via native HttpURLConnection, sending the session
     * cookies from the shared CookieManager.
     *
     * Any failure (timeout, non-200, I/O) → unreachable.
     */
    private fun fetchServedPinNative(): FetchResult {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(SW_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                // Turning off useCaches and sending a no-cache header keep cached copies from
                // standing in for the live script.
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                // The cookies are taken for the entry URL, which is on the same host as SW_URL, so
                // the request carries the session the WebView holds.
                val cookie = CookieManager.getInstance().getCookie(ENTRY_URL)
                if (!cookie.isNullOrEmpty()) setRequestProperty("Cookie", cookie)
            }
            if (conn.responseCode != 200) return FetchResult(null, false)
            // The body is decoded as UTF-8 and the reader is closed by use; a 200 response without
            // a pin gives a reachable result with a null pin.
            val body = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { it.readText() }
            return FetchResult(extractPin(body), true)
        } catch (_: Exception) {
            return FetchResult(null, false)
        } finally {
            // disconnect runs on every path, including the early non-200 return and exceptions.
            conn?.disconnect()
        }
    }

    private fun loadNormal(webView: WebView) {
        // Only the first navigation is started; if the WebView already has a URL, nothing happens.
        if (webView.url == null) webView.loadUrl(ENTRY_URL)
    }

    private fun loadForcedRefresh(webView: WebView) {
        val headers = HashMap<String, String>()
        headers["Cache-Control"] = "no-cache"
        // The extra header goes with this one entry-page request.
        webView.loadUrl(ENTRY_URL, headers)
    }

    /**
     * Page-context fallback: inject a document-start script that fetches
     * `/sw.js` from the page (with the page's own cookies) and stores its pin in
     * `window.__opnServedPin`. After a short delay the pin is read back; if it
     * calls for a refresh, the new pin is stored and a no-cache load is forced.
     * Does nothing when document-start scripts are unsupported.
     */
    private fun armPageContextFallback(activity: Activity, webView: WebView) {
        // The __opnFreshnessChecked flag limits the fetch to once per page. A failed or non-ok
        // response sets __opnServedPin to null, while undefined means the fetch is still pending.
        val probe = """
            (function () {
              if (window.__opnFreshnessChecked) return;
              window.__opnFreshnessChecked = true;
              fetch('/sw.js', { cache: 'no-cache', credentials: 'same-origin' })
                .then(function (r) { return r.ok ? r.text() : null; })
                .then(function (body) {
                  var m = body ? body.match(/CACHE\s*=\s*"([^"]+)"/) : null;
                  window.__opnServedPin = m ? m[1] : null;
                })
                .catch(function () { window.__opnServedPin = null; });
            })();
        """.trimIndent()

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // If registration throws, the method returns before the delayed read is scheduled.
                WebViewCompat.addDocumentStartJavaScript(webView, probe, setOf(ENTRY_URL))
            } catch (_: Exception) {
                return          // cannot arm
            }
            // There is a single read after 1500 ms; if the page fetch has not finished by then,
            // undefined is mapped to null and nothing happens.
            webView.postDelayed({
                webView.evaluateJavascript("(window.__opnServedPin === undefined ? null : window.__opnServedPin)") { raw ->
                    val pin = raw?.trim('"')?.takeIf { it.isNotEmpty() && ("null" != it) }
                    // A matching pin leaves the normally loaded page alone; only FORCE_REFRESH
                    // stores the pin and reloads.
                    if (pin != null && decide(storedPin(activity), pin, true) == Decision.FORCE_REFRESH) {
                        storePin(activity, pin)
                        loadForcedRefresh(webView)
                    }
                }
            }, 1500L)
        }
    }
}

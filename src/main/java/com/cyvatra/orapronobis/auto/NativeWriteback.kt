/*
 * Sends player progress and played marks to the server as JSON POSTs, and reads a series' saved
 * positions back with a GET, all on one background daemon thread. Every public call builds or
 * takes a body and queues work on the shared executor. The executor runs exchange or the GET in
 * submission order, so a fetch queued after a write sees that write finish first. Requests carry
 * whatever cookie the WebView's CookieManager holds for ORIGIN. Results reach callers only through
 * Outcome or the fetch callback, both invoked on the executor thread, and awaitIdle lets a caller
 * wait for the queue to drain.
 */
package com.cyvatra.orapronobis.auto

import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Native writeback poster: POSTs player positions and marks straight to
 * the server. The session cookie is reused from the WebView's
 * CookieManager so the request rides the user's existing login.
 *
 * Fire-and-forget by default: a failed POST drops the value. The
 * [Outcome] variant reports each result (with the exact body sent) to
 * the caller.
 */
object NativeWriteback {

    private const val TAG = "OpnWriteback"

    private const val ORIGIN = "https://service.example"

    // Connect and read timeout for the position fetch.
    const val FETCH_TIMEOUT_MS = 2500

    /**
     * Invoked on the writeback thread, never the caller's. fact is empty when the write was
     * accepted; otherwise it holds "HTTP <code>" or the exception's simple class name, as built by
     * exchange.
     */
    interface Outcome {
        /** Called once the write resolves. [bodyJson] is the exact body
         *  that was sent. */
        fun onResult(accepted: Boolean, fact: String, bodyJson: String)
    }

    fun postDayPosition(episodeId: String, date: String, positionS: Long, durationS: Long) {
        // Empty ids return before anything is queued, so nothing is sent and no failure is
        // reported.
        if (episodeId.isEmpty() || date.isEmpty()) return
        val body = JSONObject().apply {
            put("episodeId", episodeId)
            put("date", date)
            put("positionS", positionS)
            put("durationS", durationS)
        }
        // No Outcome is passed here, so a failed day-position write is dropped without a log line.
        post("/api/player/day-position", body, null)
    }

    fun postPodcastPosition(
        series: String,
        seqKey: String,
        positionS: Long,
        durationS: Long,
        outcome: Outcome? = null,
    ) {
        // Same guard as the other writes: an empty series or seqKey sends nothing and never calls
        // outcome.
        if (series.isEmpty() || seqKey.isEmpty()) return
        val body = JSONObject().apply {
            put("series", series)
            put("seqKey", seqKey)
            put("positionS", positionS)
            put("durationS", durationS)
        }
        post("/api/player/podcasts/position", body, outcome)
    }

    /** Mark-played writeback, tagged with source "auto". */
    fun postPodcastMark(series: String, seqKey: String, outcome: Outcome? = null) {
        if (series.isEmpty() || seqKey.isEmpty()) return
        val body = JSONObject().apply {
            put("series", series)
            put("seqKey", seqKey)
            put("source", "auto")
        }
        post("/api/player/podcasts/mark", body, outcome)
    }

    /** Retry a write kept by the [WritebackKeeper]: same path, same body. */
    fun postPending(write: WritebackKeeper.PendingWrite, outcome: Outcome) {
        // Unlike post, a failed retry is always logged. The kept bodyJson is resent unchanged, and
        // the outcome receives that same string.
        executor.execute {
            val (accepted, fact) = exchange(write.path, write.bodyJson)
            if (!accepted) Log.w(TAG, "writeback retry ${write.path}: $fact")
            outcome.onResult(accepted, fact, write.bodyJson)
        }
    }

    /**
     * Fetch the server-side position for [seqKey] in [series]. Calls back
     * once with the payload's position, or null on any failure, timeout
     * or parse miss. Off the main thread; the callback runs on the
     * executor thread.
     */
    fun fetchPodcastPosition(series: String, seqKey: String, callback: (Long?) -> Unit) {
        // Empty inputs call back at once on the caller's thread rather than the executor's.
        if (series.isEmpty() || seqKey.isEmpty()) { callback(null); return }
        executor.execute {
            val result = try {
                // The GET asks for the whole series, and the entry for seqKey is picked out
                // locally by parsePositionFromPayload. The series name is URL-encoded so spaces or
                // & cannot break the query.
                val path = "/api/player/podcasts?series=" +
                    URLEncoder.encode(series, "UTF-8")
                val cookies = cookieHeader()
                val conn = (URL("$ORIGIN$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = FETCH_TIMEOUT_MS
                    readTimeout = FETCH_TIMEOUT_MS
                    if (!cookies.isNullOrEmpty()) setRequestProperty("Cookie", cookies)
                }
                val code = conn.responseCode
                // Non-2xx answers yield null without reading the body.
                val pos = if (code !in 200..299) {
                    Log.w(TAG, "position fetch $series: HTTP $code"); null
                } else {
                    parsePositionFromPayload(
                        conn.inputStream.bufferedReader().readText(), seqKey
                    )
                }
                conn.disconnect()
                pos
            } catch (e: Exception) {
                Log.w(TAG, "position fetch $series: ${e.javaClass.simpleName}"); null
            }
            // Runs on the executor thread, so a slow callback delays every write queued behind it.
            callback(result)
        }
    }

    /** Pure parse: [payloadJson] is the /api/player/podcasts
     *  shape ({ entries: [{ key, positionS, ... }] }). Null when the key
     *  is absent, the position is 0/missing, or the JSON is malformed. */
    fun parsePositionFromPayload(payloadJson: String, seqKey: String): Long? {
        return try {
            val entries = JSONObject(payloadJson).optJSONArray("entries") ?: return null
            for (i in 0 until entries.length()) {
                // getJSONObject throws on a row that is not an object, and the catch turns the
                // whole parse into null.
                val row = entries.getJSONObject(i)
                // The first entry whose key matches wins, and later duplicates are ignored.
                if (row.optString("key", "") == seqKey) {
                    val p = row.optDouble("positionS", 0.0)
                    // Fractional seconds are truncated, e.g. 12.9 becomes 12. Zero or negative
                    // positions count as no position, while a value such as 0.5 passes the check
                    // and returns 0.
                    return if (p > 0.0) p.toLong() else null
                }
            }
            null
        } catch (e: Exception) { null }
    }

    /** Block until every queued write, including the one just posted,
     *  has resolved, or [timeoutMs] elapses. */
    fun awaitIdle(timeoutMs: Long): Boolean {
        return try {
            // The executor runs one task at a time in queue order, so this empty task completes
            // only after everything queued before it. A timeout, interrupt or rejection yields
            // false, and the queued writes keep running.
            executor.submit(Runnable {}).get(timeoutMs, TimeUnit.MILLISECONDS)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * One daemon thread, so writes and fetches never overlap, they run in submission order, and
     * the thread does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "opn-writeback").apply { isDaemon = true }
    }

    /** Cookie header lifted from the WebView's CookieManager for
     *  [ORIGIN]; null when unreadable. */
    private fun cookieHeader(): String? = try {
        // A null here, whether from no cookies or a thrown error, means the request goes out
        // without a Cookie header.
        CookieManager.getInstance().getCookie(ORIGIN)
    } catch (e: Exception) {
        null
    }

    /** POST [bodyJson] to [path] on the calling (background) thread,
     *  riding the WebView's session cookie. Returns whether the write was
     *  accepted and, if not, why. */
    private fun exchange(path: String, bodyJson: String): Pair<Boolean, String> {
        return try {
            val cookies = cookieHeader()
            val conn = (URL("$ORIGIN$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                if (!cookies.isNullOrEmpty()) {
                    setRequestProperty("Cookie", cookies)
                }
            }
            // Kotlin's toByteArray encodes UTF-8, matching the JSON Content-Type.
            conn.outputStream.use { it.write(bodyJson.toByteArray()) }
            // Reading the response code is what sends the request and waits for the server's
            // answer.
            val code = conn.responseCode
            conn.disconnect()
            // Any 2xx counts as accepted; for example, a 401 gives (false, "HTTP 401").
            if (code in 200..299) Pair(true, "") else Pair(false, "HTTP $code")
        } catch (e: Exception) {
            // Timeouts and network errors become the exception's simple class name, such as
            // SocketTimeoutException.
            Pair(false, e.javaClass.simpleName)
        }
    }

    private fun post(path: String, body: JSONObject, outcome: Outcome?) {
        // Serialized on the caller's thread before queuing, so later changes to body cannot alter
        // what is sent, and the outcome gets the exact string posted.
        val bodyJson = body.toString()
        executor.execute {
            val (accepted, fact) = exchange(path, bodyJson)
            // Failures are logged only when a caller supplied an Outcome.
            if (!accepted && outcome != null) Log.w(TAG, "writeback $path: $fact")
            outcome?.onResult(accepted, fact, bodyJson)
        }
    }
}

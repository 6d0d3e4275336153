/*
 * Caches artwork bytes per URI in a memory map backed by one file per URI under the artwork
 * directory. cachedBytes looks in memory, then on disk, and copies disk hits into memory. resolve
 * claims the URI in inFlight and queues a download on the single worker thread. That download runs
 * fetch and readBounded, stores the bytes in memory and then on disk, fires onLanded, and always
 * releases the claim. With only one worker thread, downloads run one at a time in the order they
 * were queued.
 */
package com.cyvatra.orapronobis.auto

import android.content.Context
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Durable cache of track artwork, kept in memory and under
 * `filesDir/artwork/`. Originals are stored as fetched.
 *
 * [resolve] downloads a URI in the background on a single-thread executor,
 * sharing one in-flight set so the same URI is never queued twice.
 */
class ArtworkStore(context: Context) {

    /**
     * The directory is created once at construction and the result is ignored; if it is missing
     * later, writeBytes throws and resolve's catch swallows it.
     */
    private val dir = File(context.filesDir, "artwork").apply { mkdirs() }

    /** uri -> bytes, for the current process (disk is the durable source). */
    private val memory = ConcurrentHashMap<String, ByteArray>()

    /** Keys currently being downloaded — resolve() won't double-queue them. */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    /**
     * A daemon thread does not keep the process alive for pending downloads.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ora-artwork").apply { isDaemon = true }
    }

    /**
     * Fired on the artwork executor thread when a downloaded artwork URI has
     * been stored.
     */
    @Volatile
    var onLanded: ((String) -> Unit)? = null

    /** Cached bytes for a URI, or null on miss. Disk-hit warms memory. */
    fun cachedBytes(uri: String): ByteArray? {
        if (uri.isEmpty()) return null
        memory[uri]?.let { return it }
        val file = fileFor(uri)
        if (!file.exists()) return null
        val bytes = try {
            file.readBytes()
        } catch (_: Exception) {
            null
        } ?: return null
        // An empty file counts as a miss, so resolve will download that URI again.
        if (bytes.isEmpty()) return null
        memory[uri] = bytes
        return bytes
    }

    /**
     * Background-download a URI into the durable cache. No-op when already
     * cached or already in flight. Requests to the app origin carry the
     * WebView's cookies, mirroring [AuthDataSource].
     */
    fun resolve(uri: String) {
        if (uri.isEmpty()) return
        // A disk hit also warms memory here, so a URI already on disk is never queued.
        if (cachedBytes(uri) != null) return
        // add returns false when the key is present, so of two racing callers only one queues the
        // download.
        if (!inFlight.add(uri)) return
        executor.execute {
            try {
                val bytes = fetch(uri)
                if (bytes != null) {
                    // Memory is filled before the disk write, so the bytes are served even when
                    // the write fails.
                    memory[uri] = bytes
                    try {
                        fileFor(uri).writeBytes(bytes)
                    } catch (_: Exception) {
                        // Disk full / fs error: memory cache still serves
                        // this process; next cold start just re-downloads.
                    }
                    // Runs only after a successful fetch, on the worker thread.
                    onLanded?.invoke(uri)
                }
            } finally {
                // The claim is released even when fetch fails or the callback throws, so a later
                // resolve can retry.
                inFlight.remove(uri)
            }
        }
    }

    /** Resolve a batch (deduped). */
    fun prefetch(uris: Collection<String>) {
        // resolve also skips cached and in-flight URIs, so duplicates across batches are ignored
        // as well.
        for (uri in uris.toSet()) resolve(uri)
    }

    private fun fileFor(uri: String): File {
        // sha-256 keeps arbitrary URIs filesystem-safe.
        val digest = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray())
        // The 32-byte digest becomes 64 lowercase hex characters; a byte of -1 formats as "ff".
        return File(dir, digest.joinToString("") { "%02x".format(it) })
    }

    private fun fetch(uri: String): ByteArray? {
        val conn = try {
            // A malformed URL, or a scheme whose connection is not an HttpURLConnection, yields
            // null.
            URL(uri).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return null
        }
        return try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "OraProNobis-AndroidAuto/1.0")
            // The cookie is only attached for URIs starting with the app origin; failing to read
            // it just sends the request without one.
            if (uri.startsWith(AuthDataSource.APP_ORIGIN)) {
                val cookie = try {
                    CookieManager.getInstance().getCookie(AuthDataSource.APP_ORIGIN)
                } catch (_: Exception) {
                    null
                }
                if (!cookie.isNullOrEmpty()) {
                    conn.setRequestProperty("Cookie", cookie)
                }
            }
            // Reading responseCode sends the request; redirects are already followed by then.
            val code = conn.responseCode
            if (code !in 200..299) return null
            // Only accept image payloads (or an unspecified / generic binary type).
            val type = (conn.contentType ?: "").substringBefore(';').trim().lowercase()
            if (type.isNotEmpty() && !type.startsWith("image/") && type != "application/octet-stream") {
                return null
            }
            readBounded(conn)
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun readBounded(conn: HttpURLConnection): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        conn.inputStream.use { input ->
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Checked before writing, so a body of exactly 1,048,576 bytes is kept and one
                // byte more returns null.
                if (total > MAX_BYTES) return null
                out.write(buf, 0, n)
            }
        }
        val bytes = out.toByteArray()
        // An empty body gives null, so nothing empty is ever stored.
        return if (bytes.isEmpty()) null else bytes
    }

    companion object {
        /**
         * Applies separately to connecting and to each read.
         */
        const val TIMEOUT_MS = 8_000
        const val MAX_BYTES = 1_048_576 // 1 MB per file
    }
}

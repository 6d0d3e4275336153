/*
 * Wraps a Media3 DataSource, changing only open; every other call goes straight to the upstream
 * source. On each open, needsAuth reads the snapshot store and then the native queue store from
 * filesDir and compares URIs by exact string. On a match, only the CF_Authorization pair from the
 * WebView cookie jar is sent. If that cookie is absent, the request goes out unchanged.
 */
package com.cyvatra.orapronobis.auto

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.HashMap

/**
 * Adds the CF_Authorization cookie of the app origin to requests whose URI a
 * stored snapshot track or native queue item marks as needing auth.
 */
class AuthDataSource(
    private val context: Context,
    private val upstream: DataSource,
) : DataSource {

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val target = if (needsAuth(dataSpec.uri)) {
            val cookie = cfAuthorizationCookie()
            if (cookie != null) {
                // Copies the headers into a mutable map; any Cookie header already in the spec is
                // replaced.
                val headers = HashMap(dataSpec.httpRequestHeaders)
                headers["Cookie"] = cookie
                dataSpec.buildUpon().setHttpRequestHeaders(headers).build()
            } else {
                dataSpec
            }
        } else {
            dataSpec
        }
        return upstream.open(target)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        upstream.read(buffer, offset, length)

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        upstream.responseHeaders

    override fun close() = upstream.close()

    /**
     * The queue store is read only when no snapshot track matches. "…/a.mp3?t=1" does not match
     * "…/a.mp3".
     */
    private fun needsAuth(uri: Uri): Boolean {
        val uriStr = uri.toString()
        // Check snapshot tracks
        val snapshot = SnapshotStore.inFilesDir(context.filesDir).read()
        if (snapshot?.tracks?.any { it.mediaUri == uriStr && it.needsAuth } == true) return true
        // Check native queue items
        val queue = NativeQueueStore.inFilesDir(context.filesDir).read()
        return queue?.items?.any { it.mediaUri == uriStr && it.needsAuth } == true
    }

    private fun cfAuthorizationCookie(): String? {
        // For example, "a=1; CF_Authorization=xyz" yields "CF_Authorization=xyz". The result is
        // null when that pair is absent.
        val header = CookieManager.getInstance().getCookie(APP_ORIGIN) ?: return null
        return header.split(';')
            .map { it.trim() }
            .firstOrNull { it.startsWith("CF_Authorization=") }
    }

    companion object {
        const val APP_ORIGIN = "https://app.streaming-host.example"
    }
}

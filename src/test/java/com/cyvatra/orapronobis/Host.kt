package com.cyvatra.orapronobis

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.startup.InitializationProvider
import com.cyvatra.orapronobis.stubs.AndroidKeyStoreStandIn
import com.cyvatra.orapronobis.stubs.StubServer
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Files
import java.security.Security
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * What the tests stand on: the stubs/ server behind the app's origins (their hosts routed to it
 * once per JVM), the key store stand-in registered, and MainActivity launched as Android launches it.
 */
object Host {
    val HOSTS = setOf("app.shell.example", "service.example", "app.streaming-host.example", "audio.example")

    val server: StubServer by lazy {
        StubServer(Files.createTempDirectory("opn-stub").toFile()).also { s ->
            val loopback = InetAddress.getLoopbackAddress().hostAddress
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        if (u.host !in HOSTS) throw IOException("no route to ${u.host} here")
                        return URL("http", loopback, s.port, "/" + u.host + u.file).openConnection()
                    }
                }
            }
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }

    /** The stub server's file behind an origin URL, e.g. https://audio.example/a.wav. */
    fun served(url: String): File {
        val u = URL(url)
        return File(server.root, u.host + u.path).apply { parentFile.mkdirs() }
    }

    /** Starts the app's startup provider and launches MainActivity; [fresh] empties the server first. */
    fun launch(fresh: Boolean = true): ActivityController<MainActivity> {
        if (fresh) {
            server.root.deleteRecursively()
            server.posted.clear()
            server.failPostsWith = null
        }
        // Android creates the manifest's providers at process start; Robolectric only on demand.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cyvatra.orapronobis.androidx-startup")
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "124.0.6367.82"
            },
        )
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** A mono 16-bit PCM WAV of [ms] milliseconds at 8 kHz: audio that plays with no codec. */
    fun wav(ms: Int): ByteArray {
        val data = ByteArray(ms * 16)
        for (i in data.indices step 2) data[i + 1] = ((i / 2 % 16) * 4).toByte()
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        return header.array() + data
    }

    /** A JPEG of one colour at the given size. */
    fun jpeg(width: Int, height: Int, rgb: Int): ByteArray {
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, rgb)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Waits until no wallpaper sync pass is running (MainActivity's resume starts one). */
    fun syncSettled() = until {
        !org.robolectric.util.ReflectionHelpers.getStaticField<java.util.concurrent.atomic.AtomicBoolean>(
            com.cyvatra.orapronobis.wallpaper.WallpaperSync::class.java, "running",
        ).get()
    }

    /**
     * Runs the main looper and lets background threads work until [done] holds, for at most
     * [timeoutMs] of real time (Robolectric's clock only moves with the looper).
     */
    fun until(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = java.time.Instant.now().toEpochMilli() + timeoutMs
        while (!done()) {
            check(java.time.Instant.now().toEpochMilli() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }
}

class Rejected(message: String) : Exception(message)

/** The page's side of the bridge: calls OraDayBridge's methods by name and takes their answers and events. */
class Page(private val activity: MainActivity) : MessageHandler(activity.bridge, activity.bridge.webView, null) {
    private val answers = ConcurrentHashMap<String, LinkedBlockingQueue<JSObject>>()
    private var ids = 0

    override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
        val o = if (errorResult != null) JSObject().put("error", JSObject(errorResult.toString()))
        else JSObject().put("data", JSObject(successResult?.toString() ?: "{}"))
        answers.getOrPut(call.callbackId) { LinkedBlockingQueue() }.add(o)
    }

    /** Sends a call without waiting; [answer] waits for it. */
    fun begin(method: String, args: JSObject = JSObject()): String {
        val id = "cb${++ids}"
        answers[id] = LinkedBlockingQueue()
        activity.bridge.getPlugin("OraDayBridge").invoke(method, PluginCall(this, "OraDayBridge", id, method, args))
        return id
    }

    private fun next(id: String, timeoutMs: Long = 20_000): JSObject {
        var got: JSObject? = null
        Host.until(timeoutMs) { answers.getValue(id).poll()?.also { got = it } != null }
        return got!!
    }

    /** Calls [method] as the page does; its resolved data, or Rejected with its message. */
    fun call(method: String, args: JSObject = JSObject()): JSObject = answer(begin(method, args))

    /** The resolved data of a call sent with [begin], or Rejected with its message. */
    fun answer(id: String): JSObject {
        val answer = next(id)
        answer.optJSONObject("error")?.let { throw Rejected(it.getString("message")) }
        return answer.getJSObject("data")!!
    }

    /** The rejection message of a call that must reject. */
    fun rejection(method: String, args: JSObject = JSObject()): String =
        next(begin(method, args), 5_000).getJSONObject("error").getString("message")

    /** Listens to [event]; each poll gives the next event's data. */
    fun listen(event: String): () -> JSObject? {
        val id = begin("addListener", JSObject().put("eventName", event))
        return { answers.getValue(id).poll()?.getJSObject("data") }
    }
}

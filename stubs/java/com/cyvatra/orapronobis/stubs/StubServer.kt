/*
 * Stand-in for the servers behind the app's origins (the web app's, the service's, the streaming
 * host's and the audio host's), which can't be had here. One HTTP server on 127.0.0.1 serves them
 * all: a request for https://<host>/<path> arrives as /<host>/<path> (the tests' routing sends it
 * so) and is answered from the files under root/<host>/, except for
 *  - app.shell.example/wallpapers/manifest.json: the manifest computed from the images under
 *    root/app.shell.example/wallpapers/files/<variant>/, each named <slug>@<date>.<ext> (a date
 *    yyyy-MM-dd is a saint's day, yyyy-MM a month's devotion); a <name>.sha256 beside an image is
 *    its published checksum, else its bytes are hashed;
 *  - POSTs to service.example/api/player/...: the player's writebacks, kept in [posted];
 *  - service.example/api/player/podcasts?series=S: the positions last posted for S.
 */
package com.cyvatra.orapronobis.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubServer(val root: File) {

    /** Each writeback posted: its path and body. */
    val posted = CopyOnWriteArrayList<Pair<String, String>>()

    /** Answers with this status instead when set (e.g. 503 for a server that fails writes). */
    @Volatile var failPostsWith: Int? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex -> ex.use { handle(it) } }
        executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        start()
    }

    val port: Int get() = server.address.port

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val host = path.removePrefix("/").substringBefore('/')
        val rest = path.removePrefix("/$host")
        when {
            ex.requestMethod == "POST" -> {
                posted += rest to ex.requestBody.readBytes().toString(Charsets.UTF_8)
                send(ex, failPostsWith ?: 204, null, "")
            }
            rest == "/wallpapers/manifest.json" ->
                send(ex, 200, manifest(File(root, "$host/wallpapers/files")).toByteArray(), "application/json")
            rest == "/api/player/podcasts" -> {
                val series = URLDecoder.decode(ex.requestURI.rawQuery.orEmpty().substringAfter("series="), "UTF-8")
                send(ex, 200, positions(series).toByteArray(), "application/json")
            }
            else -> {
                val file = File(File(root, host), URLDecoder.decode(rest, "UTF-8"))
                if (file.isFile) send(ex, 200, file.readBytes(), typeOf(file.name)) else send(ex, 404, null, "")
            }
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray?, type: String) {
        if (type.isNotEmpty()) ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        if (body != null && body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun typeOf(name: String): String = when (name.substringAfterLast('.')) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "wav" -> "audio/wav"
        "json" -> "application/json"
        "js" -> "text/javascript"
        else -> "application/octet-stream"
    }

    private fun manifest(files: File): String {
        val entries = JSONArray()
        for (variantDir in files.listFiles().orEmpty().sortedBy { it.name }) {
            for (image in variantDir.listFiles().orEmpty().filter { !it.name.endsWith(".sha256") }.sortedBy { it.name }) {
                val stem = image.name.substringBeforeLast('.')
                val date = stem.substringAfter('@')
                val checksum = File(variantDir, image.name + ".sha256")
                entries.put(
                    JSONObject()
                        .put("name", image.name)
                        .put("slug", stem.substringBefore('@'))
                        .put("date", date)
                        .put("variant", variantDir.name)
                        .put("kind", if (date.length == 10) "saint" else "monthly")
                        .put("sha256", if (checksum.isFile) checksum.readText().trim() else sha256(image.readBytes()))
                        .put("bytes", image.length()),
                )
            }
        }
        return JSONObject().put("version", 1).put("updated", "").put("entries", entries).toString()
    }

    private fun positions(series: String): String {
        val latest = LinkedHashMap<String, Double>()
        for ((path, body) in posted) {
            if (path != "/api/player/podcasts/position") continue
            val o = JSONObject(body)
            if (o.optString("series") == series) latest[o.optString("seqKey")] = o.optDouble("positionS")
        }
        val entries = JSONArray()
        for ((key, pos) in latest) entries.put(JSONObject().put("key", key).put("positionS", pos))
        return JSONObject().put("entries", entries).toString()
    }

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/*
 * One wallpaper sync pass: reads the manifest from the web app's origin, files today's saint and
 * this month's images for each variant into MediaStore under the settings' roots, removes what no
 * longer qualifies, repairs the standing set and records failures and the saint's standing. Each
 * step is one of the pure decisions beside this file; only one pass runs at a time.
 */
package com.cyvatra.orapronobis.wallpaper

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The only state kept between passes is the running flag. Each pass reads settings and the
 * delivered book afresh and saves the book once, after filing.
 */
object WallpaperSync {

    /**
     * Every fetch path is appended to this origin.
     */
    private const val ORIGIN = "https://app.shell.example"
    const val MANIFEST_PATH = "/wallpapers/manifest.json"
    /** Files are served at FILES_PATH + "<variant>/<name>". */
    const val FILES_PATH = "/wallpapers/files/"
    /**
     * This value serves as both the connect timeout and the read timeout.
     */
    private const val TIMEOUT_MS = 15_000
    private val VARIANTS = listOf("phone", "watch")
    /**
     * Every insert, query and content URI here uses the external images collection.
     */
    private val COLLECTION: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    private val running = AtomicBoolean(false)

    /** A pass in the background, unless one is running. */
    fun trigger(context: Context) {
        // The application context keeps the thread from holding on to a caller's context. The
        // result is discarded, so a trigger during a running pass does nothing.
        val app = context.applicationContext
        Thread { runPass(app) }.start()
    }

    /** "Sync now": answers AlreadyRunning, or the finished pass's outcome. */
    fun triggerManual(context: Context, callback: (ManualSyncResult) -> Unit) {
        val app = context.applicationContext
        // The callback runs on this background thread, not on the caller's thread.
        Thread {
            val facts = runPass(app)
            callback(
                if (facts == null) ManualSyncResult.AlreadyRunning
                else ManualSyncResult.Completed(
                    manualOutcome(facts.manifestRead, facts.changed), facts.changed, facts.filed, facts.removed, facts.missing,
                ),
            )
        }.start()
    }

    /** One pass on the calling thread; null when another pass was running. */
    fun runPass(context: Context): PassFacts? {
        // getAndSet raises the flag atomically. If it was already up, this returns before the try,
        // so the finally cannot lower the running pass's flag.
        if (manualEntry(running.getAndSet(true)) == ManualEntry.ALREADY_RUNNING) return null
        return try {
            pass(context)
        } catch (_: Exception) {
            PassFacts(manifestRead = false, changed = 0)
        } finally {
            running.set(false)
        }
    }

    private fun pass(ctx: Context): PassFacts {
        val prefs = WallpaperSettingsStore.prefs(ctx)
        val settings = WallpaperSettingsStore.read(prefs)
        val store = DeliveredStore.inFilesDir(ctx.filesDir)
        val book = store.load()
        // These are ISO strings for the device's zone (year-month-day and year-month), which the
        // decisions compare against the manifest.
        val today = LocalDate.now().toString()
        val month = YearMonth.now().toString()
        val roots = mapOf("phone" to settings.phoneRoot, "watch" to settings.watchRoot)

        // A root change moves our own files from the root they were filed under.
        for (variant in VARIANTS) {
            val from = WallpaperSettingsStore.readApplied(prefs, variant)
            val to = roots.getValue(variant)
            // A variant whose applied root equals its current root needs no move.
            if (from == to) continue
            // This maps each book row's key to its current MediaStore relative path; rows whose
            // URI no longer resolves drop out.
            val standing = book.rows.filter { it.variant == variant }
                .mapNotNull { row -> relativePathOf(ctx, row.mediaStoreUri)?.let { row.key to it } }.toMap()
            for (move in MovePlanner.plan(book.rows, variant, from, to, standing)) {
                // Relative paths are written with a trailing slash.
                val values = ContentValues().apply { put(MediaStore.MediaColumns.RELATIVE_PATH, move.toPath + "/") }
                ctx.contentResolver.update(Uri.parse(move.row.mediaStoreUri), values, null, null)
            }
            // The new root is recorded only after the moves, so an exception midway leaves the old
            // root recorded and the next pass tries again.
            WallpaperSettingsStore.writeApplied(prefs, variant, to)
        }
        // The older per-variant subfolders are swept once.
        if (!WallpaperSettingsStore.legacySweepDone(prefs)) {
            // Legacy folders are deleted straight from storage through File, not through
            // MediaStore, and the done mark is set after them, so the sweep runs once.
            for (variant in VARIANTS) for (path in FilingDecision.legacyPaths(roots.getValue(variant), variant)) {
                val top = Environment.getExternalStoragePublicDirectory(FilingDecision.legacyTopSegment(path))
                File(top, FilingDecision.legacyRemainder(path)).deleteRecursively()
            }
            WallpaperSettingsStore.markLegacySweepDone(prefs)
        }

        // Without a manifest the pass ends here, after the moves and the sweep have already run.
        val manifest = fetch(MANIFEST_PATH)?.let { WallpaperManifest.parse(String(it, Charsets.UTF_8)) }
            ?: return PassFacts(manifestRead = false, changed = 0)
        val paths = VARIANTS.associateWith { FilingDecision.relativePath(roots.getValue(it), it)!! }
        // The planner also gets the names now standing in each variant's folder.
        val plan = SyncPlanner.plan(
            manifest.entries, book.rows, today, month,
            enumerate(ctx, paths.getValue("phone")).map { it.name }.toSet(),
            enumerate(ctx, paths.getValue("watch")).map { it.name }.toSet(),
        )
        val attempted = ArrayList<Pair<WallpaperEntry, FileOutcome>>()
        // Entries are filed in order (downloads, replacements, refiles), and each outcome is kept
        // beside its entry.
        for (entry in plan.toDownload + plan.toReplace + plan.toRefile) {
            attempted += entry to fileOne(ctx, book, entry, paths.getValue(entry.variant))
        }

        // What stands after filing: drop what no longer qualifies, then repair the standing set.
        var removed = 0
        val qualifying = manifest.entries.filter { QualifyingDecision.qualifies(it, today, month) }
        val refiled = ArrayList<WallpaperEntry>()
        for (variant in VARIANTS) {
            val active = qualifying.filter { it.variant == variant }
            var standing = enumerate(ctx, paths.getValue(variant))
            // Standing names not among the qualifying names for this variant are removed.
            val names = ConvergenceDecision.removeNames(standing.map { it.name }, active.map { it.name }.toSet())
            for (item in standing.filter { it.name in names }) {
                // Only deletes that removed a row are counted, while the book drops the row either
                // way.
                if (ctx.contentResolver.delete(item.uri, null, null) > 0) removed++
                book.remove("$variant/${item.name}")
            }
            // The folder is read again so the survival check sees what actually stands after
            // deletion.
            standing = enumerate(ctx, paths.getValue(variant))
            // associate keeps the last outcome per key, so a later attempt for the same entry
            // overrides an earlier one.
            val verdict = SetSurvivalDecision.evaluate(active, standing.map { it.name }, attempted.associate { it.first.key to it.second })
            for (action in verdict.repair) when (action) {
                is SetSurvivalDecision.RepairAction.DeleteSuffixedCopy ->
                    standing.filter { it.name == action.standingName }.forEach { ctx.contentResolver.delete(it.uri, null, null) }
                is SetSurvivalDecision.RepairAction.RefileMissing -> {
                    val entry = active.first { it.key == action.key }
                    // The book row is dropped before refiling, so fileOne's guard sees no row for
                    // the entry.
                    book.remove(entry.key)
                    val outcome = fileOne(ctx, book, entry, paths.getValue(variant))
                    if (outcome == FileOutcome.FILED) refiled += entry
                    // These are the file failures from this pass's attempts alone; the decision
                    // says whether this refile's outcome must be appended too.
                    val records = FailureRecompute.recompute(emptyList(), attempted, today, month).filter { it.type == "file" }
                    if (SetSurvivalDecision.needsAppendedRecord(entry, records)) attempted += entry to outcome
                }
            }
        }

        val failures = FailureRecompute.recompute(manifest.entries, attempted, today, month)
        // Stored failures are replaced wholesale by this pass's set.
        book.failures.clear()
        book.failures += failures
        store.save(book)

        // Today's saint on the phone.
        val saint = QualifyingDecision.saintOfDay(manifest.entries, today)
        // The saint's last attempt this pass gives its outcome, and its last matching file failure
        // gives the cause.
        val saintAttempt = saint?.let { s -> attempted.lastOrNull { it.first.key == s.key }?.second }
        val saintCause = saint?.let { s -> failures.lastOrNull { it.type == "file" && it.variant == s.variant && it.name == s.name }?.cause }
        // Whether the saint stands on the phone is null when there is no saint, otherwise a lookup
        // by name in the phone folder.
        val standing = SaintStandingDecision.evaluate(
            saint,
            saint != null && book.row(saint.key) != null,
            saint?.let { s -> enumerate(ctx, paths.getValue("phone")).any { it.name == s.name } },
            saintAttempt,
            saint != null && (saint in plan.toRefile || saint in refiled),
            saintCause,
        )
        // A cause is stored only when the saint's standing is FAILED.
        WallpaperSettingsStore.writeSaintStatus(
            prefs,
            SaintStatus(
                SaintStandingDecision.wire(standing),
                saint?.let { SaintStandingDecision.displayName(it.slug) } ?: "",
                if (standing == SaintStanding.FAILED) saintCause else null,
            ),
        )

        val outcomes = attempted.map { it.second }
        // changed counts attempt outcomes together with removals. missing lists each attempt that
        // did not file as slug__variant, with duplicates dropped.
        return PassFacts(
            manifestRead = true,
            changed = changedCount(outcomes, removed),
            filed = outcomes.count { it == FileOutcome.FILED },
            removed = removed,
            missing = attempted.filter { it.second != FileOutcome.FILED }.map { "${it.first.slug}__${it.first.variant}" }.distinct(),
        )
    }

    /** Download, check and file one entry into [relPath]; the book takes its row. */
    private fun fileOne(ctx: Context, book: DeliveredBook, entry: WallpaperEntry, relPath: String): FileOutcome {
        // The name is URI-encoded into the path; a failed fetch reports FAILED_DOWNLOAD.
        val bytes = fetch(FILES_PATH + entry.variant + "/" + Uri.encode(entry.name)) ?: return FileOutcome.FAILED_DOWNLOAD
        if (!HashGate.accepts(sha256(bytes), entry.sha256)) return FileOutcome.FAILED_HASH
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the bounds are decoded, with no pixels. Bytes that do not decode leave width and
        // height at -1 for the dimension check.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (!FilingDecision.dimensionsMatch(entry.variant, bounds.outWidth, bounds.outHeight)) {
            return FileOutcome.FAILED_DIMENSIONS
        }
        val resolver = ctx.contentResolver
        val standing = enumerate(ctx, relPath).firstOrNull { it.name == entry.name }
        val rowUri = book.row(entry.key)?.mediaStoreUri
        // This is null when nothing stands or the standing file cannot be opened; otherwise it
        // tells whether the standing bytes match the manifest hash.
        val hashMatches = standing?.let { s -> resolver.openInputStream(s.uri)?.use { sha256(it.readBytes()) }?.let { HashGate.accepts(it, entry.sha256) } }
        // The guard weighs the standing URI, the book's URI and the hash match. ADOPT keeps the
        // standing file, REUSE overwrites it in place, INSERT adds a new one, and
        // DELETE_THEN_INSERT replaces it.
        val uri = when (FilingGuardDecision.decide(standing?.uri?.toString(), rowUri, hashMatches)) {
            FilingGuardVerdict.ADOPT -> standing!!.uri
            FilingGuardVerdict.REUSE -> standing!!.uri.also { write(ctx, it, bytes) }
            FilingGuardVerdict.INSERT -> insert(ctx, entry.name, relPath, bytes)
            FilingGuardVerdict.DELETE_THEN_INSERT -> {
                resolver.delete(standing!!.uri, null, null)
                val gone = enumerate(ctx, relPath).none { it.uri == standing.uri }
                // If the old file still shows up after the delete, the outcome is FAILED_DOWNLOAD.
                if (!FilingGuardDecision.afterDelete(gone)) return FileOutcome.FAILED_DOWNLOAD
                insert(ctx, entry.name, relPath, bytes)
            }
        } ?: return FileOutcome.FAILED_DOWNLOAD
        // The book takes the row only after a URI exists; a null insert reports FAILED_DOWNLOAD
        // first.
        book.upsert(DeliveredRow(entry.name, entry.variant, entry.kind, entry.sha256, uri.toString()))
        return FileOutcome.FILED
    }

    private fun insert(ctx: Context, name: String, relPath: String, bytes: ByteArray): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            // Every filed image is given the JPEG MIME type.
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$relPath/")
        }
        val uri = ctx.contentResolver.insert(COLLECTION, values) ?: return null
        write(ctx, uri, bytes)
        return uri
    }

    private fun write(ctx: Context, uri: Uri, bytes: ByteArray) {
        // Mode "wt" truncates before writing, so a shorter file leaves no old tail bytes.
        ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
    }

    /** The images standing under [relPath], with or without its trailing slash. */
    private fun enumerate(ctx: Context, relPath: String): List<EnumeratedItem> {
        val out = ArrayList<EnumeratedItem>()
        // The query matches both path forms, slash and no slash.
        ctx.contentResolver.query(
            COLLECTION,
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
            "${MediaStore.MediaColumns.RELATIVE_PATH}=? OR ${MediaStore.MediaColumns.RELATIVE_PATH}=?",
            arrayOf("$relPath/", relPath),
            null,
        )?.use { c ->
            while (c.moveToNext()) out += EnumeratedItem(c.getString(1), Uri.withAppendedPath(COLLECTION, c.getLong(0).toString()))
        }
        return out
    }

    private fun relativePathOf(ctx: Context, uri: String): String? =
        ctx.contentResolver.query(Uri.parse(uri), arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }

    private fun fetch(path: String): ByteArray? {
        val conn = URL(ORIGIN + path).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // A non-2xx response or any exception gives null, and the connection is always closed.
            if (conn.responseCode !in 200..299) null else conn.inputStream.use { it.readBytes() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

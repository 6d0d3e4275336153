/*
 * Bridges the web page and the native side of the app as a single Capacitor plugin whose methods
 * the page calls by name; each method settles its PluginCall with resolve or reject, and several
 * report later outcomes as listener events instead. Playback, queue and sleep-deadline calls hand
 * data to OraLibraryService through BridgeBus fields and start the service when FaceServicePolicy
 * allows, while load wires BridgeBus emitters back to page events and handleOnDestroy unwires
 * them. Offline audio, podcast and wallpaper calls delegate to file and preference stores, and the
 * wallpaper methods rebuild one shared settings object for every reply. Text-to-speech, microphone
 * routing, the native recorder, the biometric vault seal and the share flow each keep their own
 * mutable fields on this instance, and those fields set the order of calls the page must follow,
 * such as begin before chunk before end, or start before stop.
 */
package com.cyvatra.orapronobis.bridge

import android.Manifest
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.cyvatra.orapronobis.MainActivity
import com.cyvatra.orapronobis.auto.DaySnapshot
import com.cyvatra.orapronobis.auto.FaceServicePolicy
import com.cyvatra.orapronobis.auto.NativeCompletionsStore
import com.cyvatra.orapronobis.auto.NativeQueueStore
import com.cyvatra.orapronobis.auto.OfflineAudioStore
import com.cyvatra.orapronobis.auto.OfflineDownloader
import com.cyvatra.orapronobis.auto.OfflineFiles
import com.cyvatra.orapronobis.auto.OraLibraryService
import com.cyvatra.orapronobis.auto.PodcastDownloader
import com.cyvatra.orapronobis.auto.SnapshotStore
import com.cyvatra.orapronobis.wallpaper.DeliveredStore
import com.cyvatra.orapronobis.wallpaper.FilingDecision
import com.cyvatra.orapronobis.wallpaper.FolderOpenDecision
import com.cyvatra.orapronobis.wallpaper.LastSync
import com.cyvatra.orapronobis.wallpaper.LiveWallpaperState
import com.cyvatra.orapronobis.wallpaper.ManualOutcome
import com.cyvatra.orapronobis.wallpaper.ManualSyncResult
import com.cyvatra.orapronobis.wallpaper.OraLiveWallpaperService
import com.cyvatra.orapronobis.wallpaper.SaintStandingDecision
import com.cyvatra.orapronobis.wallpaper.WallpaperNotices
import com.cyvatra.orapronobis.wallpaper.WallpaperSettings
import com.cyvatra.orapronobis.wallpaper.WallpaperSettingsStore
import com.cyvatra.orapronobis.wallpaper.WallpaperSync

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.YearMonth
import java.util.Date
import java.util.Locale

import org.json.JSONObject

@CapacitorPlugin(name = "OraDayBridge")
class OraDayBridgePlugin : Plugin() {

    companion object {
        /**
         * One private preferences file holds the notification-asked flag, the Bluetooth-asked flag
         * and the two vault seal slots.
         */
        private const val PREFS_SHELL = "opn_shell"
        private const val PREF_NOTIF_ASKED = "notif_perm_asked"
        /**
         * Request codes only need to differ from each other; handleRequestPermissionsResult acts
         * on REQUEST_RECORD_AUDIO alone, and the other two prompts have no result handling here.
         */
        private const val REQUEST_POST_NOTIFICATIONS = 3801
        private const val PREF_BT_ASKED = "bt_perm_asked"
        private const val REQUEST_BLUETOOTH_CONNECT = 3802
        private const val REQUEST_RECORD_AUDIO = 3803

        // Keystore alias and SharedPreferences slots for the biometric vault key seal.
        private const val VAULT_BIO_ALIAS = "ora_vault_key"
        private const val VAULT_BIO_IV = "vault_bio_iv"
        private const val VAULT_BIO_DATA = "vault_bio_data"
    }

    /**
     * Created lazily by ensureTts on the first speakText and shut down in handleOnDestroy.
     */
    private var tts: TextToSpeech? = null
    /**
     * True only after engine init succeeded and the voice was applied; it is set on the main
     * looper.
     */
    private var ttsReady = false
    /**
     * Once set it stays set, so every later speakText reports "unavailable" at once without
     * building a new engine.
     */
    private var ttsFailed = false
    /**
     * Text and utterance id waiting for the engine to finish init; only the most recent request is
     * kept.
     */
    private var pendingSpeak: Pair<String, String>? = null
    /**
     * Every TTS state change is posted here, so the four fields above are only read and written on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Wires BridgeBus callbacks to page events; handleOnDestroy sets them back to null so the bus
     * stops calling into a destroyed plugin.
     */
    override fun load() {
        super.load()
        // Relay transport commands from the service to the page.
        BridgeBus.commandEmitter = { command, pos ->
            val data = JSObject()
            data.put("command", command)
            if (pos != null) data.put("positionS", pos)
            notifyListeners("transportCommand", data)
        }
        // Mirror the service's playback state to the page, and replay the
        // last state seen before this plugin loaded.
        BridgeBus.nativeStateEmitter = { json ->
            val data = JSObject()
            data.put("state", json)
            notifyListeners("nativeState", data)
        }
        // The service may publish state before the page loads this plugin, so the last cached
        // state is pushed once as a nativeState event retained until the page's listener takes it.
        BridgeBus.lastNativeState?.let { last ->
            val replay = JSObject()
            replay.put("state", last)
            notifyListeners("nativeState", replay, true)
        }
    }

    /**
     * Arm the service's sleep deadline at the given wall-clock time.
     */
    @PluginMethod
    fun armSleepDeadline(call: PluginCall) {
        // getLong yields null when the key is missing or not numeric, and the call is rejected
        // without touching the service.
        val epochMs = call.getLong("epochMs") ?: run {
            call.reject("epochMs is required")
            return
        }
        try {
            // epochMs is passed through unchanged; the service decides how a time already in the
            // past is treated.
            OraLibraryService.armSleepDeadline(context, epochMs)
            call.resolve()
        } catch (e: Exception) {
            call.reject("sleep deadline arm failed", e)
        }
    }

    @PluginMethod
    fun clearSleepDeadline(call: PluginCall) {
        try {
            // Resolves even when no deadline was armed, unless the service call throws.
            OraLibraryService.clearSleepDeadline(context)
            call.resolve()
        } catch (e: Exception) {
            call.reject("sleep deadline clear failed", e)
        }
    }

    @PluginMethod
    fun setDaySnapshot(call: PluginCall) {
        // The snapshot arrives as a raw JSON string and is stored as-is; parsing happens only in
        // the warm step below.
        val json = call.getString("snapshot") ?: run {
            call.reject("snapshot is required")
            return
        }
        // The write settles the call; the offline warm below runs either way.
        try {
            // Once resolve or reject runs here the page is answered, so nothing in the second try
            // block can change the reply.
            val store = SnapshotStore.inFilesDir(context.filesDir)
            store.write(json)
            call.resolve()
        } catch (e: Exception) {
            call.reject("snapshot write failed", e)
        }
        // Prune audio and snapshots dated before yesterday, then warm the
        // tracks the snapshot names. Best-effort.
        try {
            // An unparsable snapshot or an empty presentedDay skips eviction and download; the
            // stored write above still stands.
            DaySnapshot.parse(json)?.let { snapshot ->
                if (snapshot.presentedDay.isNotEmpty()) {
                    // The cutoff is yesterday in the zone OfflineFiles uses, so today's and
                    // yesterday's audio and snapshots survive eviction.
                    val yesterday = OfflineFiles.yesterdayChicago()
                    OfflineAudioStore(context.filesDir).evictBefore(yesterday)
                    SnapshotStore.inFilesDir(context.filesDir).evictBefore(yesterday)
                    // Called after eviction so newly fetched tracks are never dropped by the same
                    // pass.
                    OfflineDownloader.ensure(context, snapshot)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Paint the status bar with the given color, through MainActivity.
     */
    @PluginMethod
    fun setStatusBarColor(call: PluginCall) {
        val color = call.getString("color") ?: run {
            call.reject("color is required")
            return
        }
        try {
            // parseColor throws on strings it cannot read, which lands in the reject below; when
            // the activity is not a MainActivity the call resolves without painting anything.
            val argb = Color.parseColor(color)
            (activity as? MainActivity)?.applyStatusBarColor(argb)
            call.resolve()
        } catch (e: Exception) {
            call.reject("status bar color failed", e)
        }
    }

    /**
     * Evict audio and snapshots dated before yesterday, then re-warm every
     * day still held in SnapshotStore. Best-effort.
     */
    @PluginMethod
    fun ensureOffline(call: PluginCall) {
        // Every failure is swallowed, so the page always gets a plain resolve and learns nothing
        // about partial progress.
        try {
            val filesDir = context.filesDir
            val store = SnapshotStore.inFilesDir(filesDir)
            val yesterday = OfflineFiles.yesterdayChicago()
            OfflineAudioStore(filesDir).evictBefore(yesterday)
            store.evictBefore(yesterday)
            // Iterates only the dates that survived eviction; a date whose readDay returns null is
            // skipped without stopping the loop.
            for (date in store.snapshotDates()) {
                val snapshot = store.readDay(date) ?: continue
                OfflineDownloader.ensure(context, snapshot)
            }
        } catch (_: Exception) {
        }
        call.resolve()
    }

    // Clear all offline audio and drop tomorrow's stored snapshot.
    @PluginMethod
    fun clearOfflineAudio(call: PluginCall) {
        try {
            val filesDir = context.filesDir
            OfflineAudioStore(filesDir).clearAll()
            // Tomorrow is computed in the DaySnapshot.CHICAGO zone and written in LocalDate's ISO
            // text form, which is the key deleteDay expects; today's snapshot is kept.
            val tomorrow = LocalDate.now(DaySnapshot.CHICAGO).plusDays(1).toString()
            SnapshotStore.inFilesDir(filesDir).deleteDay(tomorrow)
        } catch (_: Exception) {
        }
        call.resolve()
    }

    /**
     * Download one podcast episode on a background thread; standing reports
     * whether the download succeeded, sizeBytes the stored file's size.
     */
    @PluginMethod
    fun downloadPodcast(call: PluginCall) {
        // All three strings must be present; an empty string passes this check and goes to
        // PodcastDownloader as given.
        val series = call.getString("series")
        val episodeId = call.getString("episodeId")
        val url = call.getString("url")
        if (series == null || episodeId == null || url == null) {
            call.reject("series, episodeId and url are required")
            return
        }
        // The context is captured into a local before the thread starts, so the background thread
        // never reads the plugin property.
        val context = context
        // The fetch runs on a plain new thread so the plugin's call thread is never blocked; the
        // call is resolved from that thread.
        Thread {
            // A failed fetch still resolves, never rejects: standing is false and sizeBytes is 0,
            // so the page branches on standing rather than on a rejection.
            val ok = try {
                PodcastDownloader.fetch(context, series, episodeId, url)
            } catch (_: Exception) {
                false
            }
            val data = JSObject()
            data.put("standing", ok)
            if (ok) {
                // The size is read back from the file PodcastDownloader stored, at the path
                // podcastFileFor gives for the same series and episode id.
                data.put("sizeBytes", OfflineAudioStore(context.filesDir).podcastFileFor(series, episodeId).length())
            } else {
                data.put("sizeBytes", 0L)
            }
            call.resolve(data)
        }.start()
    }

    @PluginMethod
    fun deletePodcastDownload(call: PluginCall) {
        val series = call.getString("series")
        val episodeId = call.getString("episodeId")
        // Deleting an episode that was never downloaded still resolves, because any store failure
        // is swallowed.
        if (series == null || episodeId == null) {
            call.reject("series and episodeId are required")
            return
        }
        try {
            OfflineAudioStore(context.filesDir).deletePodcast(series, episodeId)
        } catch (_: Exception) {
        }
        call.resolve()
    }

    /**
     * Report which of the given episode keys are downloaded on this device.
     */
    @PluginMethod
    fun getPodcastDownloads(call: PluginCall) {
        // keys is optional: a missing array yields an empty standing list rather than a rejection.
        val series = call.getString("series") ?: run {
            call.reject("series is required")
            return
        }
        try {
            val store = OfflineAudioStore(context.filesDir)
            val keys = call.getArray("keys")
            val standing = JSArray()
            if (keys != null) {
                // Only keys that are non-empty and found by podcastStanding are echoed back, in
                // input order; for keys ["a", "", "b"] with only b stored, standing is ["b"].
                for (i in 0 until keys.length()) {
                    val key = keys.optString(i, "")
                    if (key.isNotEmpty() && store.podcastStanding(series, key)) {
                        standing.put(key)
                    }
                }
            }
            val data = JSObject()
            data.put("standing", standing)
            call.resolve(data)
        } catch (e: Exception) {
            call.reject("podcast downloads unavailable", e)
        }
    }

    // ── Wallpaper settings ─────────────────────────────────────────────────

    private fun wallpaperSettingsObject(lastSync: LastSync? = null): JSObject {
        // Builds the reply used by every wallpaper method by gathering settings, delivery
        // failures, last sync, saint status and live-wallpaper state, then turning
        // WallpaperSettings.payload's map into JSObject and JSArray values.
        val settings = WallpaperSettingsStore.read(context)
        val book = DeliveredStore.inFilesDir(context.filesDir).load()
        // Failures from the delivered book are turned into notice lines relative to today's date
        // and month in the device's default zone.
        val notices = WallpaperNotices.lines(
            book.failures,
            LocalDate.now().toString(),
            YearMonth.now().toString(),
        )
        // A LastSync passed in wins over the stored one, which lets syncWallpaperNow show an
        // alreadyRunning status without persisting it.
        val lastSyncStored = lastSync ?: WallpaperSettingsStore.readLastSync(
            WallpaperSettingsStore.prefs(context),
        )
        val saintStatus = WallpaperSettingsStore.readSaintStatus(
            WallpaperSettingsStore.prefs(context),
        )
        val liveRecord = WallpaperSettingsStore.readLiveWallpaper(
            WallpaperSettingsStore.prefs(context),
        )
        // Active only when the framework's current live wallpaper is our service.
        val actuallyActive = try {
            // Any failure reading wallpaperInfo counts as not active; a null wallpaperInfo also
            // compares false against our service.
            val info = WallpaperManager.getInstance(context).wallpaperInfo
            info?.component == ComponentName(context, OraLiveWallpaperService::class.java)
        } catch (_: Exception) {
            false
        }
        // Combines what was recorded about our live wallpaper with whether the framework is
        // actually running it, so payload can tell the two apart.
        val liveState = LiveWallpaperState(liveRecord, actuallyActive)
        // The formatter lambda turns epoch milliseconds into text like "Mar 4, 9:05 AM" in US
        // month names and the device's default time zone.
        val payload = WallpaperSettings.payload(
            settings,
            notices,
            lastSyncStored,
            { epoch ->
                SimpleDateFormat("MMM d, h:mm a", Locale.US).format(Date(epoch))
            },
            saintStatus,
            liveState,
        )
        val o = JSObject()
        o.put("phoneRoot", payload["phoneRoot"])
        o.put("watchRoot", payload["watchRoot"])
        o.put("fitMode", payload["fitMode"])
        val roots = JSArray()
        // offeredRoots always comes from FilingDecision, not from payload, so the picker lists the
        // same roots setWallpaperSettings validates.
        for (root in FilingDecision.OFFERED_ROOTS) roots.put(root)
        o.put("offeredRoots", roots)
        @Suppress("UNCHECKED_CAST")
        val paths = payload["paths"] as Map<String, Any?>
        val pathsObj = JSObject()
        for ((key, value) in paths) pathsObj.put(key, value)
        o.put("paths", pathsObj)
        val noticesArr = JSArray()
        for (line in notices) noticesArr.put(line)
        o.put("notices", noticesArr)
        @Suppress("UNCHECKED_CAST")
        val last = payload["lastSync"] as? Map<String, Any?>
        // JSONObject.NULL keeps the key present with a JSON null, so the page sees "lastSync":
        // null instead of a missing field.
        if (last == null) {
            o.put("lastSync", JSONObject.NULL)
        } else {
            val l = JSObject()
            for ((key, value) in last) l.put(key, if (value is List<*>) JSArray(value) else value)
            o.put("lastSync", l)
        }
        @Suppress("UNCHECKED_CAST")
        val saintPayload = payload["saintStatus"] as? Map<String, Any?>
        // Same null rule as lastSync: no stored saint status becomes an explicit JSON null.
        if (saintPayload == null) {
            o.put("saintStatus", JSONObject.NULL)
        } else {
            val s = JSObject()
            for ((key, value) in saintPayload) s.put(key, value)
            o.put("saintStatus", s)
        }
        @Suppress("UNCHECKED_CAST")
        val liveLines = payload["liveWallpaper"] as List<String>
        val liveArr = JSArray()
        for (line in liveLines) liveArr.put(line)
        o.put("liveWallpaper", liveArr)
        return o
    }

    @PluginMethod
    fun getWallpaperSettings(call: PluginCall) {
        try {
            // Any exception while building the object, including a cast failure, becomes a
            // rejection.
            call.resolve(wallpaperSettingsObject())
        } catch (e: Exception) {
            call.reject("wallpaper settings unavailable", e)
        }
    }

    // "Sync now": runs a manual pass and resolves with the settings and the
    // pass's outcome once it lands.
    @PluginMethod
    fun syncWallpaperNow(call: PluginCall) {
        try {
        // triggerManual answers through this callback, possibly later, and the call stays open
        // until one of the branches inside resolves or rejects it.
        WallpaperSync.triggerManual(context) { result ->
            try {
            // An overlapping request is answered with the current settings and a temporary
            // alreadyRunning LastSync with changed 0 and the current time, which is never written
            // to prefs.
            if (result is ManualSyncResult.AlreadyRunning) {
                call.resolve(
                    wallpaperSettingsObject(
                        LastSync(LastSync.OUTCOME_ALREADY_RUNNING, 0, System.currentTimeMillis()),
                    ),
                )
                return@triggerManual
            }
            // Any result other than AlreadyRunning is expected to be Completed; anything else
            // throws ClassCastException and reaches the inner catch.
            val completed = result as ManualSyncResult.Completed
            // Missing entries carrying a "__" suffix show the saint's display name.
            val displayMissing = completed.missing.map { id ->
                val secondary = if (id.contains("__")) id.substringBefore("__") else null
                // An id "abc__xyz" has "__", so substringBefore gives "abc" and the entry shows
                // displayName("abc"); an id without "__" is shown unchanged.
                if (secondary != null) SaintStandingDecision.displayName(secondary) else id
            }
            // The enum is mapped to the exact status strings the page reads; adding an outcome
            // means adding a branch here, since the when must be exhaustive.
            val status = when (completed.outcome) {
                ManualOutcome.UPDATED -> LastSync.OUTCOME_UPDATED
                ManualOutcome.UP_TO_DATE -> LastSync.OUTCOME_UP_TO_DATE
                ManualOutcome.FAILED -> LastSync.OUTCOME_FAILED
            }
            // The current time, not the pass's start time, stamps the record.
            val fresh = LastSync(
                status,
                completed.changed,
                System.currentTimeMillis(),
                completed.filed,
                completed.removed,
                displayMissing,
            )
            // Written before the reply so the wallpaperSettingsObject call that follows reads this
            // record back from prefs.
            WallpaperSettingsStore.writeLastSync(
                WallpaperSettingsStore.prefs(context), fresh,
            )
            call.resolve(wallpaperSettingsObject())
            } catch (e: Exception) {
                call.reject("wallpaper sync unavailable", e)
            }
        }
        } catch (e: Exception) {
            // Catches failures thrown synchronously by triggerManual itself, before any callback
            // runs.
            call.reject("wallpaper sync unavailable", e)
        }
    }

    @PluginMethod
    fun setWallpaperSettings(call: PluginCall) {
        try {
            val prefs = WallpaperSettingsStore.prefs(context)
            // A missing phoneRoot, watchRoot or fitMode keeps the stored value, so the page can
            // send only the field it changes.
            val current = WallpaperSettingsStore.read(prefs)
            val phoneRoot = call.getString("phoneRoot") ?: current.phoneRoot
            val watchRoot = call.getString("watchRoot") ?: current.watchRoot
            val fitMode = call.getString("fitMode")
            // Both roots are checked even when only one was sent, so a stored value that is no
            // longer valid also blocks the write; one message covers root and fit-mode failures.
            if (!WallpaperSettings.isValidRoot(phoneRoot) ||
                !WallpaperSettings.isValidRoot(watchRoot) ||
                (fitMode != null && !WallpaperSettings.isValidFitMode(fitMode))
            ) {
                call.reject("root is not one of the offered media roots")
                return
            }
            val next = WallpaperSettings(
                phoneRoot = phoneRoot,
                watchRoot = watchRoot,
                fitMode = fitMode ?: current.fitMode,
            )
            // Stored before any sync is triggered, so the sync reads the new roots.
            WallpaperSettingsStore.write(prefs, next)
            // A root change triggers a sync from the new root.
            if (phoneRoot != current.phoneRoot || watchRoot != current.watchRoot) {
                WallpaperSync.trigger(context)
            }
            // The reply carries the applied settings.
            call.resolve(wallpaperSettingsObject())
        } catch (e: Exception) {
            call.reject("wallpaper settings write failed", e)
        }
    }

    /**
     * Open the framework's live-wallpaper picker for our service, falling
     * back to the generic wallpaper chooser.
     */
    @PluginMethod
    fun openLiveWallpaperPicker(call: PluginCall) {
        // With an activity, the picker for our service is tried first, then the generic chooser;
        // if neither resolves, nothing is launched and the call still resolves.
        try {
            val component = ComponentName(context, OraLiveWallpaperService::class.java)
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
            val act = activity
            // resolveActivity returns null when no installed app handles the intent, which is how
            // the fallback is chosen without catching an exception.
            if (act != null && intent.resolveActivity(context.packageManager) != null) {
                act.startActivity(intent)
            } else if (act != null) {
                val fallback = Intent(Intent.ACTION_SET_WALLPAPER)
                if (fallback.resolveActivity(context.packageManager) != null) {
                    act.startActivity(fallback)
                }
            } else {
                // No activity: launch from the application context in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // This branch launches the primary intent without a resolve check, so a device
                // lacking the picker throws here and the call rejects.
                context.startActivity(intent)
            }
            call.resolve()
        } catch (e: Exception) {
            call.reject("wallpaper picker unavailable", e)
        }
    }

    /**
     * Open the variant's wallpaper folder, trying each candidate intent in
     * turn until one starts.
     */
    @PluginMethod
    fun openWallpaperFolder(call: PluginCall) {
        try {
            // Only "phone" and "watch" select a root; any other value, or none, leads to the
            // rejection below.
            val variant = call.getString("variant")
            val settings = WallpaperSettingsStore.read(
                WallpaperSettingsStore.prefs(context),
            )
            val root = when (variant) {
                "phone" -> settings.phoneRoot
                "watch" -> settings.watchRoot
                else -> null
            }
            val folder = if (root != null && variant != null) {
                // relativePath may return null for a root and variant it does not file under,
                // which is rejected the same way as an unknown variant.
                FilingDecision.relativePath(root, variant)
            } else null
            if (folder == null) {
                call.reject("unknown wallpaper folder variant")
                return
            }
            // Keeps the last launch error so the final rejection carries the cause from the last
            // spec tried; with no specs it stays null.
            var lastError: Exception? = null
            // Specs are tried in the order FolderOpenDecision returns them; the first whose
            // startActivity does not throw resolves the call and ends the loop.
            for (spec in FolderOpenDecision.specs(folder)) {
                try {
                    val intent = Intent(spec.action)
                        .setDataAndType(
                            android.net.Uri.parse(spec.dataUri),
                            spec.mimeType,
                        )
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val act = activity
                    if (act != null) {
                        act.startActivity(intent)
                    } else {
                        // Without an activity the intent needs FLAG_ACTIVITY_NEW_TASK to start
                        // from a non-activity context.
                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    call.resolve()
                    return
                } catch (e: Exception) {
                    lastError = e
                }
            }
            call.reject("wallpaper folder could not be opened", lastError)
        } catch (e: Exception) {
            call.reject("wallpaper folder unavailable", e)
        }
    }

    @PluginMethod
    fun setNativeQueue(call: PluginCall) {
        // The queue is an opaque JSON string; this method stores and relays it without parsing.
        val json = call.getString("queue") ?: run {
            call.reject("queue is required")
            return
        }
        // Persist the queue first; best-effort.
        try {
            // The stored copy is written first so a service that starts later can read it even if
            // the handoffs below miss it.
            NativeQueueStore.inFilesDir(context.filesDir).write(json)
        } catch (_: Exception) {
        }
        // Keep the queue pending for a starting service and hand it to a
        // running one.
        BridgeBus.pendingQueueJson = json
        // Invoked only when a running service has registered a listener; otherwise the pending
        // field above is the only route.
        BridgeBus.queueListener?.invoke(json)
        // Runs before the start decision; the stored asked flag limits the prompt to one time.
        requestNotificationPermissionOnce()
        // Start the service when the policy says so.
        if (FaceServicePolicy.decideStart(
                true,
                BridgeBus.serviceAlive,
            ) == FaceServicePolicy.StartDecision.START
        ) {
            try {
                // opn_start=phone marks a start from the phone's own queue.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, OraLibraryService::class.java)
                        .putExtra("opn_start", "phone"),
                )
            } catch (_: Exception) {
                // The start can be refused from the background; the queue
                // stays in the pending field.
            }
        }
        // Resolves whether or not the service started; start failures are swallowed above.
        call.resolve()
    }

    /**
     * Relay a transport command to the service. When the service isn't
     * running, a start command is parked for it and the service started.
     */
    @PluginMethod
    fun nativeTransport(call: PluginCall) {
        val json = call.getString("command") ?: run {
            call.reject("command is required")
            return
        }
        // Always forwarded to a registered listener first, even when serviceAlive is false.
        BridgeBus.transportListener?.invoke(json)
        if (!BridgeBus.serviceAlive) {
            // Only the command name is read to decide on a start; unparsable JSON yields an empty
            // string.
            val commandName = runCatching { JSONObject(json).optString("command") }.getOrDefault("")
            if (FaceServicePolicy.isTransportStartCommand(commandName)) {
                // Parked only for start commands, so other commands sent while the service is down
                // are not kept anywhere here.
                BridgeBus.pendingTransportJson = json
                // Re-checks serviceAlive, which the outer condition already found false, through
                // the same policy setNativeQueue uses.
                if (FaceServicePolicy.decideStart(
                        true,
                        BridgeBus.serviceAlive,
                    ) == FaceServicePolicy.StartDecision.START
                ) {
                    try {
                        ContextCompat.startForegroundService(
                            context,
                            Intent(context, OraLibraryService::class.java)
                                .putExtra("opn_start", "phone"),
                        )
                    } catch (e: Exception) {
                        // A refused start is logged and the call still resolves; the parked
                        // command stays in pendingTransportJson.
                        android.util.Log.w("OraDayBridge", "nativeTransport start failed: ${e.message}")
                    }
                }
            }
        }
        call.resolve()
    }

    /**
     * Reports that the single-engine policy is in effect.
     */
    @PluginMethod
    fun oneEngine(call: PluginCall) {
        // Always true; the method reads no state and cannot reject.
        val data = JSObject()
        data.put("oneEngine", true)
        call.resolve(data)
    }

    @PluginMethod
    fun takeNativeCompletions(call: PluginCall) {
        // The reply always carries a records array, which is empty when the store has nothing or
        // fails to read.
        val data = JSObject()
        val arr = JSArray()
        try {
            // Each record is copied field by field, so a new field on the record type reaches the
            // page only once it is added here.
            val records = NativeCompletionsStore.inFilesDir(context.filesDir).take()
            for (r in records) {
                val obj = JSObject()
                obj.put("episodeId", r.episodeId)
                obj.put("date", r.date)
                obj.put("block", r.block)
                obj.put("queueIndex", r.queueIndex)
                obj.put("mediaUri", r.mediaUri)
                arr.put(obj)
            }
        } catch (_: Exception) {
            // Best-effort: an unreadable bridge file reads as empty.
        }
        data.put("records", arr)
        call.resolve(data)
    }

    /**
     * Prompts for POST_NOTIFICATIONS at most once per install, using a flag in PREFS_SHELL.
     */
    private fun requestNotificationPermissionOnce() {
        try {
            val prefs = context.getSharedPreferences(PREFS_SHELL, Context.MODE_PRIVATE)
            // asked stays false until a prompt is actually shown, so a denied or dismissed prompt
            // is never repeated by this method.
            val asked = prefs.getBoolean(PREF_NOTIF_ASKED, false)
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // FaceServicePolicy decides, including SDK levels with no runtime
            // notification permission.
            if (FaceServicePolicy.decidePermission(Build.VERSION.SDK_INT, granted, asked)
                == FaceServicePolicy.PermissionDecision.REQUEST) {
                // With no activity the method returns before writing the flag, so a later call can
                // still show the prompt.
                val act = activity ?: return
                // The flag is written before the prompt appears, and the outcome is never checked
                // here.
                prefs.edit().putBoolean(PREF_NOTIF_ASKED, true).apply()
                ActivityCompat.requestPermissions(
                    act,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_POST_NOTIFICATIONS
                )
            }
        } catch (_: Exception) {
            // Never fail the queue push over a permission prompt.
        }
    }

    // ── System text-to-speech ───────────────────────────────────────────────

    /** One oraSpeech* event for the page. */
    private fun speechEvent(name: String, id: String, error: String? = null) {
        val obj = JSObject()
        obj.put("id", id)
        // Start and end events carry only id; error events add a short reason such as
        // "unavailable" or "synthesis-error".
        if (error != null) obj.put("error", error)
        notifyListeners(name, obj)
    }

    private fun ensureTts() {
        // Builds the engine at most once per plugin instance; after a failed init it is never
        // rebuilt, because ttsFailed short-circuits.
        if (tts != null || ttsFailed) return
        // The init callback may arrive on a different thread, so its work is posted to mainHandler
        // to keep state changes on the main looper.
        tts = TextToSpeech(context) { status ->
            mainHandler.post {
                if (status == TextToSpeech.SUCCESS) {
                    // The voice is chosen before ttsReady turns true, so a pending utterance is
                    // spoken with the picked voice.
                    applyVoicePick()
                    ttsReady = true
                    // The pending slot is cleared before speaking, so the same request cannot be
                    // spoken twice.
                    pendingSpeak?.let { p -> pendingSpeak = null; speakNow(p.first, p.second) }
                } else {
                    // A failed init is permanent and a waiting utterance is answered with an error
                    // event instead of speech.
                    ttsFailed = true
                    pendingSpeak?.let { p ->
                        pendingSpeak = null
                        speechEvent("oraSpeechError", p.second, "unavailable")
                    }
                }
            }
        }
        // The listener is attached right after construction, before init completes, so events for
        // the first utterance are not missed.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                utteranceId?.let { speechEvent("oraSpeechStart", it) }
            }
            override fun onDone(utteranceId: String?) {
                utteranceId?.let { speechEvent("oraSpeechEnd", it) }
            }
            // Both onError overloads emit the same event, so the page handles one error name
            // whichever form the engine calls.
            @Deprecated("Deprecated in API 21; the String-id form below is also delivered.")
            override fun onError(utteranceId: String?) {
                utteranceId?.let { speechEvent("oraSpeechError", it, "synthesis-error") }
            }
            override fun onError(utteranceId: String?, errorCode: Int) {
                utteranceId?.let { speechEvent("oraSpeechError", it, "synthesis-error") }
            }
        })
    }

    private fun speakNow(text: String, utteranceId: String) {
        // Reached with a null engine or before init only if called out of order; that case becomes
        // an "unavailable" error event.
        val engine = tts
        if (engine == null || !ttsReady) {
            speechEvent("oraSpeechError", utteranceId, "unavailable")
            return
        }
        // QUEUE_FLUSH drops any utterance still playing or queued, so each speakText replaces the
        // previous one.
        val rc = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        // speak returns an error code when the request is refused outright; later synthesis
        // failures arrive through the progress listener.
        if (rc != TextToSpeech.SUCCESS) {
            speechEvent("oraSpeechError", utteranceId, "synthesis-error")
        }
    }

    /**
     * Apply the voice TtsVoicePick chooses from the engine's voices; fall
     * back to US English when none is picked or anything fails.
     */
    private fun applyVoicePick() {
        // Any failure while picking a voice ends in Locale.US through onFailure, so the engine
        // always gets at least a language.
        val engine = tts ?: return
        runCatching {
            // voices can be null on some engines; orEmpty turns that into an empty list and the
            // US-English fallback.
            val voices = engine.voices?.toList().orEmpty()
            if (voices.isEmpty()) {
                engine.setLanguage(Locale.US)
                return
            }
            val engineDefault = engine.defaultVoice
            // indexOf returns -1 when the default voice is not in the list, and -1 is also used
            // when there is no default voice.
            val defaultIndex = engineDefault?.let { voices.indexOf(it) } ?: -1
            // A voice with no locale contributes "", which keeps locales and voices at the same
            // indices so pick indexes voices directly.
            val locales = voices.map { it.locale?.toString() ?: "" }
            // A negative pick means TtsVoicePick chose none, which falls back to Locale.US.
            val pick = TtsVoicePick.pickIndex(locales, defaultIndex)
            if (pick >= 0) {
                engine.setVoice(voices[pick])
            } else {
                engine.setLanguage(Locale.US)
            }
        }.onFailure { runCatching { engine.setLanguage(Locale.US) } }
    }

    @PluginMethod
    fun speakText(call: PluginCall) {
        val text = call.getString("text")
        // Without an id every utterance shares "opn-speech", so the page cannot tell overlapping
        // requests apart in events.
        val utteranceId = call.getString("utteranceId") ?: "opn-speech"
        if (text == null) {
            call.reject("text is required")
            return
        }
        // The call resolves immediately after posting; whether speech happens is reported only by
        // oraSpeech* events.
        mainHandler.post {
            when {
                ttsFailed -> speechEvent("oraSpeechError", utteranceId, "unavailable")
                !ttsReady -> {
                    // A second request during engine init replaces the first, and the replaced
                    // utterance gets no event at all.
                    pendingSpeak = Pair(text, utteranceId)
                    ensureTts()
                }
                else -> speakNow(text, utteranceId)
            }
        }
        call.resolve()
    }

    @PluginMethod
    fun stopSpeech(call: PluginCall) {
        // Clearing pendingSpeak first means an utterance still waiting for init is not spoken when
        // init completes.
        mainHandler.post {
            pendingSpeak = null
            try {
                tts?.stop()
            } catch (_: Exception) {
            }
        }
        call.resolve()
    }

    // ── Microphone picker ───────────────────────────────────────────────────
    // Bluetooth device names need BLUETOOTH_CONNECT on Android 12+; it is
    // requested once, and names degrade to generic labels without it.

    private fun audioManager(): AudioManager? {
        // Returns null rather than throwing when the service is unavailable or not an
        // AudioManager; callers treat null as no devices.
        return context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * Below Android 12 the permission does not exist, so names count as granted.
     */
    private fun btNamesGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    private fun requestBluetoothConnectOnce() {
        try {
            // Returns early on older systems and when already granted, so the stored flag is only
            // set on devices that actually need the prompt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
            if (btNamesGranted()) return
            val prefs = context.getSharedPreferences(PREFS_SHELL, Context.MODE_PRIVATE)
            if (prefs.getBoolean(PREF_BT_ASKED, false)) return
            val act = activity ?: return
            // Flag written before the prompt, so a denial is never asked again by this method.
            prefs.edit().putBoolean(PREF_BT_ASKED, true).apply()
            ActivityCompat.requestPermissions(
                act,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                REQUEST_BLUETOOTH_CONNECT,
            )
        } catch (_: Exception) {
            // Never crash the mic picker over a permission prompt; names degrade.
        }
    }

    /**
     * Only these device types get a named kind; every other input type, such as a telephony or FM
     * source, maps to "other".
     */
    private fun micKindOf(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "builtin"
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired"
        else -> "other"
    }

    /**
     * Never returns blank: a missing, empty or unreadable product name falls back to a label
     * picked by kind.
     */
    private fun micProductName(d: AudioDeviceInfo): String {
        // A bluetooth device's product name needs BLUETOOTH_CONNECT; without
        // it, or on any failure, fall back to a generic label.
        val raw = try {
            // Non-Bluetooth devices always read productName; Bluetooth ones read it only with
            // BLUETOOTH_CONNECT.
            if (micKindOf(d.type) != "bluetooth" || btNamesGranted()) {
                d.productName?.toString().orEmpty()
            } else {
                ""
            }
        } catch (_: Exception) {
            ""
        }
        if (raw.isNotBlank()) return raw
        return when (micKindOf(d.type)) {
            "bluetooth" -> "Bluetooth microphone"
            "builtin" -> "Phone microphone"
            "wired" -> "Wired microphone"
            "usb" -> "USB microphone"
            else -> "Microphone"
        }
    }

    /** A key for a device: its address when it has one, else type + product
     *  name. "default" is reserved for the system default. */
    private fun micKeyOf(d: AudioDeviceInfo): String {
        // address exists only from Android 9; before that, and when it throws, every device takes
        // the type-and-name form.
        val addr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { d.address }.getOrNull().orEmpty()
        } else {
            ""
        }
        // An address "X" gives "bt:X" for any kind of device; without one a device gives "t" + its
        // numeric type + ":" + its product name, so that key changes if the name changes, for
        // example after the Bluetooth permission is granted.
        return if (addr.isNotBlank()) "bt:$addr" else "t${d.type}:${micProductName(d)}"
    }

    /**
     * Only source devices are kept; a getDevices failure yields an empty list rather than an
     * error.
     */
    private fun micDevices(am: AudioManager): List<AudioDeviceInfo> = try {
        am.getDevices(AudioManager.GET_DEVICES_INPUTS).filter { it.isSource }
    } catch (_: Exception) {
        emptyList()
    }

    @PluginMethod
    fun listAudioInputs(call: PluginCall) {
        // The prompt is triggered first, but names in this reply use whatever permission is
        // granted at this moment, so a grant shows up on the next listing.
        requestBluetoothConnectOnce()
        val out = JSObject()
        val arr = JSArray()
        try {
            // A null AudioManager yields an empty devices array, still resolved.
            audioManager()?.let { am ->
                for (d in micDevices(am)) {
                    val obj = JSObject()
                    obj.put("key", micKeyOf(d))
                    obj.put("name", micProductName(d))
                    obj.put("kind", micKindOf(d.type))
                    arr.put(obj)
                }
            }
        } catch (_: Exception) {
            // Best-effort: a failure returns the devices listed so far.
        }
        out.put("devices", arr)
        call.resolve(out)
    }

    @PluginMethod
    fun applyAudioInput(call: PluginCall) {
        // A missing key is treated as "default", which clears any custom route.
        val key = call.getString("key") ?: "default"
        val out = JSObject()
        try {
            val am = audioManager() ?: throw IllegalStateException("no audio manager")
            if (key == "default") {
                clearMicRoute(am)
                out.put("applied", true)
                out.put("name", "System default")
                out.put("fellBack", false)
                call.resolve(out)
                return
            }
            // Keys are recomputed for the current devices, so a key only matches if micKeyOf still
            // produces it; a disconnected device or a changed name misses.
            val dev = micDevices(am).firstOrNull { micKeyOf(it) == key }
            if (dev == null) {
                // A key with no matching device clears the route, reports applied false and
                // fellBack true, and names the route now in use.
                clearMicRoute(am)
                out.put("applied", false)
                out.put("name", currentRouteName(am))
                out.put("fellBack", true)
                call.resolve(out)
                return
            }
            // On API 31+ route through the communication device; if the OS
            // refuses, report the current route as a fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // setCommunicationDevice returns false when the system refuses the device; the
                // route is then left as it was, without clearing.
                val ok = am.setCommunicationDevice(dev)
                if (!ok) {
                    out.put("applied", false)
                    out.put("name", currentRouteName(am))
                    out.put("fellBack", true)
                    call.resolve(out)
                    return
                }
            } else {
                // On older systems only SCO can be toggled: on for a Bluetooth mic, off for any
                // other choice, and nothing selects a specific wired or USB input.
                if (micKindOf(dev.type) == "bluetooth") {
                    am.startBluetoothSco()
                    am.isBluetoothScoOn = true
                } else {
                    am.isBluetoothScoOn = false
                }
            }
            out.put("applied", true)
            out.put("name", micProductName(dev))
            out.put("fellBack", false)
        } catch (_: Exception) {
            out.put("applied", false)
            out.put("name", "System default")
            out.put("fellBack", true)
        }
        call.resolve(out)
    }

    @PluginMethod
    fun clearAudioInput(call: PluginCall) {
        try {
            // A null AudioManager skips the clear; the call always resolves.
            audioManager()?.let { clearMicRoute(it) }
        } catch (_: Exception) {
            // Best-effort.
        }
        call.resolve()
    }

    /**
     * Undoes both routing styles used above: the communication device on Android 12+, SCO on older
     * systems; errors are swallowed so every caller can run it unconditionally.
     */
    private fun clearMicRoute(am: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                am.isBluetoothScoOn = false
                am.stopBluetoothSco()
            }
        } catch (_: Exception) {
        }
    }

    private fun currentRouteName(am: AudioManager): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // A null communication device means nothing was chosen and reads as "Phone
                // microphone"; older systems always report that label.
                am.communicationDevice?.let { micProductName(it) } ?: "Phone microphone"
            } catch (_: Exception) {
                "Phone microphone"
            }
        } else {
            "Phone microphone"
        }
    }

    // ── Native take recorder ─────────────────────────────────────────────────
    // MediaRecorder writes a mono AAC/MP4 take to the app's files dir. A
    // chosen Bluetooth mic is reached through communication mode and its
    // route, both restored when the take ends.

    // At most one take at a time.
    private var recRecorder: MediaRecorder? = null
    /**
     * Kept after stop so readNativeTakeChunk can read the finished take; cleared by cancel, and by
     * discard only when no recording runs.
     */
    private var recFile: File? = null
    /**
     * elapsedRealtime is monotonic, so the duration is unaffected by wall-clock changes during a
     * take.
     */
    private var recStartedAt: Long = 0L
    // Audio mode saved before a Bluetooth take, restored afterwards.
    private var recSavedMode: Int? = null

    // The native take lives in the app's private files dir;
    // readNativeTakeChunk streams it out in bounded chunks.
    private fun nativeTakeFile(): File = File(context.filesDir, "homily-native-take.m4a")

    /**
     * Checked on every start; a grant after a prompt is confirmed through
     * handleRequestPermissionsResult instead.
     */
    private fun recordAudioGranted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Failure replies resolve rather than reject, so the page reads started false and a reason
     * such as "busy", "permission" or "error".
     */
    private fun recFail(reason: String): JSObject {
        val o = JSObject()
        o.put("started", false)
        o.put("reason", reason)
        return o
    }

    // Clear the mic route and put the audio mode back to what it was.
    // Idempotent; safe on every teardown path.
    private fun restoreNativeRoute() {
        // A null AudioManager skips everything, including restoring the saved mode, which then
        // stays set for the next call.
        audioManager()?.let { am ->
            clearMicRoute(am)
            // The saved mode is restored only once and then cleared, so repeated calls after the
            // first only clear the route.
            recSavedMode?.let { mode ->
                try { am.mode = mode } catch (_: Exception) {}
                recSavedMode = null
            }
        }
    }

    /**
     * Start a native take, asking for RECORD_AUDIO first when it isn't
     * granted yet.
     */
    @PluginMethod
    fun startNativeRecording(call: PluginCall) {
        val key = call.getString("key") ?: "default"
        // Only one recorder may exist; a start during a take resolves with "busy" and leaves the
        // running take untouched.
        if (recRecorder != null) {
            call.resolve(recFail("busy"))
            return
        }
        if (!recordAudioGranted()) {
            // The call and key are parked before the prompt; handleRequestPermissionsResult picks
            // them up and finishes the start.
            pendingRecCall = call
            pendingRecKey = key
            val act = activity
            // Without an activity no prompt can be shown, so the parked call is dropped and
            // answered with "permission" at once.
            if (act == null) {
                pendingRecCall = null
                call.resolve(recFail("permission"))
                return
            }
            ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        startNativeRecordingNow(call, key)
    }

    // Call held while the RECORD_AUDIO prompt is showing.
    private var pendingRecCall: PluginCall? = null
    /**
     * Holds the device key for the parked call; it is read only when pendingRecCall is set.
     */
    private var pendingRecKey: String = "default"

    public override fun handleRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // super runs first so Capacitor's own permission handling still sees every result.
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_RECORD_AUDIO) return
        // Results for other request codes, or for a prompt with no parked call, are ignored.
        val pending = pendingRecCall ?: return
        val key = pendingRecKey
        pendingRecCall = null
        // An empty grantResults, as when the prompt is cancelled, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (granted) {
            startNativeRecordingNow(pending, key)
        } else {
            pending.resolve(recFail("permission"))
        }
    }

    /**
     * Sets up the route, configures and starts MediaRecorder, then records the take in the rec*
     * fields; every failure resolves with reason "error" after restoring the route.
     */
    private fun startNativeRecordingNow(call: PluginCall, key: String) {
        val out = JSObject()
        try {
            val am = audioManager() ?: throw IllegalStateException("no audio manager")
            try {
                // Any earlier take at the fixed path is removed first, so a failed start never
                // leaves old audio that looks like the new take.
                nativeTakeFile().delete()
            } catch (_: Exception) {}
            // Resolve the requested device; a vanished device records from
            // the current route and is reported as a fallback.
            val dev = if (key != "default") {
                micDevices(am).firstOrNull { micKeyOf(it) == key }
            } else null
            // Key "default" gives hasDeviceMic false and fellBack false; a key whose device is
            // gone gives dev null and fellBack true, and recording uses the current route.
            val hasDeviceMic = key != "default" && dev != null
            val fellBack = key != "default" && !hasDeviceMic

            // The context constructor exists from Android 12; older systems use the deprecated
            // no-argument form.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
            // A Bluetooth mic needs communication mode and its route set, then
            // a settle pause before the encoder starts.
            val usesBluetoothMic = dev?.let { micKindOf(it.type) == "bluetooth" } ?: false
            // Only a Bluetooth device changes the audio mode; wired, USB and built-in mics record
            // with the mode left as it is.
            if (usesBluetoothMic && dev != null) {
                // Saved before switching so restoreNativeRoute can put back exactly this mode on
                // stop, cancel, failure or destroy.
                recSavedMode = am.mode
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try { am.setCommunicationDevice(dev) } catch (_: Exception) {}
                } else {
                    am.startBluetoothSco()
                    am.isBluetoothScoOn = true
                }
                // The pause blocks the calling thread for 900 milliseconds before the recorder is
                // configured.
                android.os.SystemClock.sleep(900L)
            }
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // parameters, then output file, prepare and start; moving a setter breaks with
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono AAC, 44.1 kHz, 128 kbps.
            recorder.setAudioSamplingRate(44100)
            recorder.setAudioChannels(1)
            recorder.setAudioEncodingBitRate(128_000)
            val takeFile = nativeTakeFile()
            recorder.setOutputFile(takeFile.absolutePath)
            // Prefer the chosen device's input before prepare.
            if (dev != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A failed preference is ignored and the recorder uses the current route.
                try { recorder.setPreferredDevice(dev) } catch (_: Exception) {}
            }
            try {
                recorder.prepare()
                recorder.start()
            } catch (e: Exception) {
                recorder.release()
                throw e
            }
            // Fields are set only after start succeeds, so a failed start leaves recRecorder null
            // and the next start is not reported as busy.
            recRecorder = recorder
            recFile = takeFile
            recStartedAt = android.os.SystemClock.elapsedRealtime()
            out.put("started", true)
            // The name is the chosen device's, the current route's when the device vanished, or
            // "System default" when none was requested.
            out.put("name", dev?.let { micProductName(it) } ?: if (fellBack) currentRouteName(am) else "System default")
            out.put("fellBack", fellBack)
            out.put("mimeType", "audio/mp4")
        } catch (_: Exception) {
            // Undo any route or mode change before reporting the failure.
            try {
                restoreNativeRoute()
            } catch (_: Exception) {}
            out.put("started", false)
            // The recorder built above is not kept in recRecorder on this path, so stop and cancel
            // do not touch it; a failed prepare or start has released it.
            out.put("reason", "error")
        }
        call.resolve(out)
    }

    @PluginMethod
    fun stopNativeRecording(call: PluginCall) {
        val out = JSObject()
        val recorder = recRecorder
        var durationMs = 0L
        if (recorder != null) {
            // stop can throw when the take was too short to hold data; the error is swallowed and
            // the file size reported below shows what was written.
            try { recorder.stop() } catch (_: Exception) {}
            // The duration is taken after stop returns and before release, measured from the
            // instant start succeeded.
            durationMs = android.os.SystemClock.elapsedRealtime() - recStartedAt
            try { recorder.release() } catch (_: Exception) {}
            recRecorder = null
        }
        // Runs even when no recorder was active, so a stray Bluetooth route or mode from a failed
        // start is still undone.
        restoreNativeRoute()
        val f = recFile
        // recFile stays set, so the page can read the take in chunks after this reply.
        out.put("sizeBytes", if (f != null && f.exists()) f.length() else 0L)
        out.put("durationMs", durationMs)
        out.put("mimeType", "audio/mp4")
        call.resolve(out)
    }

    @PluginMethod
    fun cancelNativeRecording(call: PluginCall) {
        val recorder = recRecorder
        // Same teardown as stop, but the file is deleted and recFile cleared, so later chunk reads
        // report eof with size 0.
        if (recorder != null) {
            try { recorder.stop() } catch (_: Exception) {}
            try { recorder.release() } catch (_: Exception) {}
            recRecorder = null
        }
        restoreNativeRoute()
        try {
            nativeTakeFile().delete()
        } catch (_: Exception) {}
        recFile = null
        call.resolve(JSObject())
    }

    /** Read one base64 chunk of the native take at the given offset. */
    @PluginMethod
    fun readNativeTakeChunk(call: PluginCall) {
        val out = JSObject()
        val f = recFile
        // offset and length arrive as ints, so a single read cannot pass 2 GiB; the default length
        // is 262144 bytes.
        val offset = (call.getInt("offset") ?: 0).toLong()
        val length = call.getInt("length") ?: 262_144
        // No take, or a deleted file, is answered as an empty final chunk rather than an error.
        if (f == null || !f.exists()) {
            out.put("data", "")
            out.put("eof", true)
            out.put("sizeBytes", 0L)
            call.resolve(out)
            return
        }
        val size = f.length()
        // An offset at or past the end reports eof with the real size, which lets the page stop
        // after the last chunk.
        if (offset < 0 || offset >= size) {
            out.put("data", "")
            out.put("eof", true)
            out.put("sizeBytes", size)
            call.resolve(out)
            return
        }
        // For a 600000-byte take at offset 524288 with the default length, len is min(262144,
        // 75712) = 75712, and eof is true because 524288 + 75712 reaches the size.
        val len = minOf(length.toLong(), size - offset).toInt()
        val buf = ByteArray(len)
        java.io.RandomAccessFile(f, "r").use { raf ->
            raf.seek(offset)
            raf.readFully(buf)
        }
        // NO_WRAP keeps the base64 on one line, so chunks can be decoded and joined without
        // stripping newlines.
        out.put("data", Base64.encodeToString(buf, Base64.NO_WRAP))
        out.put("eof", offset + len >= size)
        out.put("sizeBytes", size)
        call.resolve(out)
    }

    @PluginMethod
    fun discardNativeTake(call: PluginCall) {
        try {
            // Deletion happens even during a recording, but recFile is kept then so the active
            // take's bookkeeping is unchanged.
            nativeTakeFile().delete()
        } catch (_: Exception) {
        }
        if (recRecorder == null) recFile = null
        call.resolve(JSObject())
    }

    // ── Biometric vault key seal ─────────────────────────────────────────────
    // An AndroidKeyStore AES-GCM key that requires user authentication seals
    // the vault key; the prompt's CryptoObject hands back the authenticated
    // cipher that does the encrypt or decrypt.

    private fun vaultBioPrefs(): android.content.SharedPreferences =
        context.getSharedPreferences(PREFS_SHELL, Context.MODE_PRIVATE)

    /**
     * Returns the existing key under VAULT_BIO_ALIAS, or creates one only when create is true;
     * load(null) is needed before an AndroidKeyStore can be queried.
     */
    private fun vaultBioKey(create: Boolean): javax.crypto.SecretKey? {
        val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey(VAULT_BIO_ALIAS, null) as? javax.crypto.SecretKey)?.let { return it }
        if (!create) return null
        // The key is usable only for AES-GCM without padding and only after user authentication,
        // so every cipher built from it must pass through vaultBioPrompt.
        return javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore").run {
            init(android.security.keystore.KeyGenParameterSpec.Builder(
                VAULT_BIO_ALIAS,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
                    android.security.keystore.KeyProperties.PURPOSE_DECRYPT,
            ).apply {
                setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                setUserAuthenticationRequired(true)
                // A newly enrolled biometric invalidates the key.
                setInvalidatedByBiometricEnrollment(true)
            }.build())
            generateKey()
        }
    }

    @PluginMethod
    fun vaultBiometricStatus(call: PluginCall) {
        val out = JSObject()
        try {
            // Availability is reported for strong biometrics only, matching the authenticators the
            // prompt allows.
            val mgr = androidx.biometric.BiometricManager.from(context)
            val available = mgr.canAuthenticate(
                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG,
            ) == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
            // Enrolled needs both the stored sealed data and the keystore key; either one alone,
            // as after a key loss, reads as not enrolled.
            val enrolled = vaultBioPrefs().getString(VAULT_BIO_DATA, null) != null &&
                vaultBioKey(create = false) != null
            out.put("available", available)
            out.put("enrolled", enrolled)
        } catch (_: Exception) {
            out.put("available", false)
            out.put("enrolled", false)
        }
        call.resolve(out)
    }

    /** Show the strong-biometric prompt and hand the authenticated cipher to
     *  `then`; failures reject the call. */
    private fun vaultBioPrompt(
        call: PluginCall,
        cipher: javax.crypto.Cipher,
        then: (javax.crypto.Cipher) -> Unit,
    ) {
        // The prompt needs a foreground activity; without one the call is rejected with
        // "no-activity".
        val act = activity
        if (act == null) {
            call.reject("no-activity")
            return
        }
        // BiometricPrompt must be built and shown on the UI thread, so the whole setup is
        // marshalled there.
        act.runOnUiThread {
            try {
                val prompt = androidx.biometric.BiometricPrompt(
                    act,
                    ContextCompat.getMainExecutor(context),
                    object : androidx.biometric.BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(
                            result: androidx.biometric.BiometricPrompt.AuthenticationResult,
                        ) {
                            // Only the cipher returned through the CryptoObject is authorized by
                            // the prompt; the cipher passed in is not used directly.
                            val authed = result.cryptoObject?.cipher
                            if (authed == null) {
                                call.reject("no-cipher")
                                return
                            }
                            try {
                                then(authed)
                            } catch (e: Exception) {
                                // KeyPermanentlyInvalidatedException gets its own code so the page
                                // can tell a key voided by new biometrics from other failures.
                                if (e is KeyPermanentlyInvalidatedException) {
                                    call.reject("key-invalidated")
                                } else {
                                    call.reject("vault-op-failed: ${e.javaClass.simpleName}: ${e.message ?: ""}", e)
                                }
                            }
                        }

                        // Cancellation, lockout and the negative button all arrive here; the page
                        // sees "biometric-error-" followed by the library's numeric code.
                        override fun onAuthenticationError(code: Int, msg: CharSequence) {
                            call.reject("biometric-error-$code: $msg")
                        }
                    },
                )
                val info = androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Unlock your Ora Pro Nobis data")
                    .setSubtitle("Your prayers and Conscience notes on this phone")
                    .setNegativeButtonText("Use PIN")
                // setAllowedAuthenticators is applied only from Android 11; older systems keep the
                // builder's default authenticators.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    info.setAllowedAuthenticators(
                        androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG,
                    )
                }
                // Binding the cipher as a CryptoObject makes a successful authentication unlock
                // that cipher for one operation.
                prompt.authenticate(info.build(), androidx.biometric.BiometricPrompt.CryptoObject(cipher))
            } catch (e: Exception) {
                call.reject("biometric-unavailable: ${e.javaClass.simpleName}: ${e.message ?: ""}", e)
            }
        }
    }

    @PluginMethod
    fun vaultBiometricEnroll(call: PluginCall) {
        // The vault key arrives as base64 without line breaks and is decoded only after
        // authentication.
        val b64 = call.getString("keyB64") ?: run {
            call.reject("keyB64 is required")
            return
        }
        try {
            // A fresh key per enrollment.
            val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // The old entry is deleted so each enrollment seals with a fresh key; the earlier
            // sealed data goes with its key, so a cancelled enrollment reads as not enrolled.
            vaultBioPrefs().edit().remove(VAULT_BIO_IV).remove(VAULT_BIO_DATA).apply()
            if (ks.containsAlias(VAULT_BIO_ALIAS)) ks.deleteEntry(VAULT_BIO_ALIAS)
            val key = vaultBioKey(create = true) ?: run {
                call.reject("keystore-unavailable")
                return
            }
            // ENCRYPT_MODE without parameters lets the keystore pick a random IV, which is read
            // back from the authorized cipher after doFinal.
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(javax.crypto.Cipher.ENCRYPT_MODE, key)
            }
            vaultBioPrompt(call, cipher) { authed ->
                val ct = authed.doFinal(Base64.decode(b64, Base64.NO_WRAP))
                // The IV and ciphertext are stored together; unlock needs both, and the GCM tag
                // travels at the end of the ciphertext.
                vaultBioPrefs().edit()
                    .putString(VAULT_BIO_IV, Base64.encodeToString(authed.iv, Base64.NO_WRAP))
                    .putString(VAULT_BIO_DATA, Base64.encodeToString(ct, Base64.NO_WRAP))
                    .apply()
                call.resolve(JSObject().put("ok", true))
            }
        } catch (e: Exception) {
            // Covers failures before the prompt, such as keystore errors; failures after
            // authentication are rejected inside vaultBioPrompt.
            call.reject("enroll-failed: ${e.javaClass.simpleName}: ${e.message ?: ""}", e)
        }
    }

    @PluginMethod
    fun vaultBiometricUnlock(call: PluginCall) {
        try {
            val prefs = vaultBioPrefs()
            val ivB64 = prefs.getString(VAULT_BIO_IV, null)
            val dataB64 = prefs.getString(VAULT_BIO_DATA, null)
            val key = vaultBioKey(create = false)
            // Missing IV, missing data or missing key all read as "not-enrolled".
            if (ivB64 == null || dataB64 == null || key == null) {
                call.reject("not-enrolled")
                return
            }
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            try {
                // The 128-bit tag length must match what encryption used; the keystore's GCM
                // default in enroll produces 128-bit tags.
                cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    key,
                    javax.crypto.spec.GCMParameterSpec(128, Base64.decode(ivB64, Base64.NO_WRAP)),
                )
            } catch (_: KeyPermanentlyInvalidatedException) {
                // init already throws this when a new biometric was enrolled after sealing, so the
                // page learns before any prompt appears.
                call.reject("key-invalidated")
                return
            }
            // doFinal also checks the GCM tag, so altered stored data fails inside vaultBioPrompt
            // and is reported as vault-op-failed.
            vaultBioPrompt(call, cipher) { authed ->
                val pt = authed.doFinal(Base64.decode(dataB64, Base64.NO_WRAP))
                call.resolve(JSObject().put("keyB64", Base64.encodeToString(pt, Base64.NO_WRAP)))
            }
        } catch (e: Exception) {
            call.reject("unlock-failed: ${e.javaClass.simpleName}: ${e.message ?: ""}", e)
        }
    }

    @PluginMethod
    fun vaultBiometricClear(call: PluginCall) {
        try {
            // Prefs are cleared before the key, so even if the keystore step throws, status will
            // report not enrolled.
            vaultBioPrefs().edit().remove(VAULT_BIO_IV).remove(VAULT_BIO_DATA).apply()
            java.security.KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
                if (containsAlias(VAULT_BIO_ALIAS)) deleteEntry(VAULT_BIO_ALIAS)
            }
        } catch (_: Exception) {
            // Best-effort: the call always reports ok.
        }
        // Resolves with ok true even when nothing was enrolled or a step failed.
        call.resolve(JSObject().put("ok", true))
    }

    // ── Native share ────────────────────────────────────────────────────────
    // shareTrack shares text. shareFileBegin/Chunk/End assemble a file from
    // base64 chunks in the app cache and share it through a FileProvider
    // content:// URI that grants read to the receiving app. The chooser is
    // started from the activity on the UI thread; without an activity the
    // call is rejected.

    @PluginMethod
    fun shareTrack(call: PluginCall) {
        // Checked before reading arguments, so a missing activity rejects without touching the
        // chooser.
        val act = activity
        if (act == null) {
            call.reject("share-no-activity: no activity to start the share chooser")
            return
        }
        val title = call.getString("title") ?: ""
        val text = call.getString("text") ?: ""
        val url = call.getString("url") ?: ""
        act.runOnUiThread {
            try {
                // A url already inside text is not repeated; text "Listen" with url "u" gives
                // "Listen\nu", an empty text gives just the url, and an empty url gives the text
                // alone.
                val body = when {
                    url.isNotEmpty() && !text.contains(url) -> {
                        if (text.isEmpty()) url else "$text\n$url"
                    }
                    else -> text
                }
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, body)
                // The chooser title is the same string as the subject, so an empty title gives an
                // untitled chooser.
                act.startActivity(Intent.createChooser(intent, title))
                call.resolve()
            } catch (e: Exception) {
                call.reject("share-unavailable: ${e.javaClass.simpleName}: ${e.message ?: ""}", e)
            }
        }
    }

    // One share file at a time.
    private var shareFile: File? = null
    /**
     * Title and MIME type are captured at begin and used at end; chunks do not change them.
     */
    private var shareTitle: String = ""
    /**
     * Used when begin gets no mimeType; it is then the type offered to receiving apps.
     */
    private var shareMime: String = "audio/webm"

    @PluginMethod
    fun shareFileBegin(call: PluginCall) {
        val act = activity
        if (act == null) {
            call.reject("share-no-activity: no activity to start the share chooser")
            return
        }
        // The name only sets the file name inside the share643 cache folder; a call without one
        // writes "homily.webm".
        val fileName = call.getString("fileName") ?: "homily.webm"
        // Sanitize: path separators cannot escape the cache dir.
        val safe = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        try {
            // For example "../a b.webm" becomes ".._a_b.webm" after the replace above, so the file
            // always lands directly inside share643.
            val dir = File(act.cacheDir, "share643").apply { if (!exists()) mkdirs() }
            val out = File(dir, safe)
            // Truncate any stale file of the same name so chunks start clean.
            FileOutputStream(out).close()
            // Setting this field opens the share; chunk calls append to this file until end clears
            // the field.
            shareFile = out
            shareTitle = call.getString("title") ?: ""
            shareMime = call.getString("mimeType") ?: "audio/webm"
            call.resolve()
        } catch (e: Exception) {
            call.reject("share-unavailable: ${e.javaClass.simpleName}: ${e.message ?: ""}", e)
        }
    }

    @PluginMethod
    fun shareFileChunk(call: PluginCall) {
        val out = shareFile ?: run {
            call.reject("share-unavailable: IllegalStateException: shareFileChunk with no open share file")
            return
        }
        // A missing dataBase64 appends nothing and still resolves.
        val b64 = call.getString("dataBase64") ?: ""
        try {
            // Base64.DEFAULT decoding accepts line breaks in the chunk; malformed input throws
            // IllegalArgumentException and rejects.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // Each chunk opens the file in append mode and closes it, so chunks must arrive in
            // order and nothing stays open between calls.
            FileOutputStream(out, /* append = */ true).use { it.write(bytes) }
            call.resolve()
        } catch (e: Exception) {
            call.reject("share-unavailable: ${e.javaClass.simpleName}: ${e.message ?: ""}", e)
        }
    }

    @PluginMethod
    fun shareFileEnd(call: PluginCall) {
        val act = activity
        if (act == null) {
            call.reject("share-no-activity: no activity to start the share chooser")
            return
        }
        val out = shareFile
        // A file that was never begun, or was removed from the cache, is rejected before the field
        // is cleared.
        if (out == null || !out.exists()) {
            call.reject("share-unavailable: IllegalStateException: shareFileEnd with no assembled file")
            return
        }
        val title = shareTitle
        val mime = shareMime
        // Cleared before the chooser starts, so a new share must begin again; the assembled file
        // stays in the cache.
        shareFile = null
        act.runOnUiThread {
            // getUriForFile throws unless a FileProvider is declared with this authority and its
            // paths cover the share643 cache folder; that lands in the reject below.
            try {
                // content:// URI the receiving app can read.
                val uri = FileProvider.getUriForFile(
                    act,
                    "${act.packageName}.fileprovider",
                    out,
                )
                val intent = Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                act.startActivity(Intent.createChooser(intent, title))
                call.resolve()
            } catch (e: Exception) {
                call.reject("share-unavailable: ${e.javaClass.simpleName}: ${e.message ?: ""}", e)
            }
        }
    }

    override fun handleOnDestroy() {
        // Unhooked first so the service cannot call notifyListeners on a plugin that is being
        // destroyed.
        BridgeBus.commandEmitter = null
        BridgeBus.nativeStateEmitter = null
        try {
            // shutdown releases the engine; tts is then nulled, though ttsReady is not reset.
            tts?.stop()
            tts?.shutdown()
        } catch (_: Exception) {
        }
        tts = null
        // A take in flight must not outlive the plugin.
        try {
            // The recorder is released without stop, so a take in flight is not finalized.
            recRecorder?.release()
        } catch (_: Exception) {
        }
        recRecorder = null
        // Restore any mic route and audio mode the recorder changed.
        try {
            // Put back any Bluetooth route and audio mode a take changed before the plugin goes
            // away.
            restoreNativeRoute()
        } catch (_: Exception) {
        }
        super.handleOnDestroy()
    }

}

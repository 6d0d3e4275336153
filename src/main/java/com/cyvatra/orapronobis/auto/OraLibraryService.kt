/*
 * The face playback service: one ExoPlayer behind a media3 library session, serving the phone's
 * native queue and Android Auto. The page's queue contract and transport commands arrive through
 * BridgeBus (or wait there, and in NativeQueueStore, for a start); every state change, and every
 * PlaybackState.TICK_MS while playing, goes back as PlaybackState JSON, is kept in FaceStateStore
 * and drives the writebacks. Android Auto browses today's snapshot through SnapshotMapper. Each
 * start, stop, load and resumption choice is FaceServicePolicy's.
 */
package com.cyvatra.orapronobis.auto

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.cyvatra.orapronobis.R
import com.cyvatra.orapronobis.bridge.BridgeBus
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one ExoPlayer and one library session from onCreate until onDestroy releases them.
 * contract is the page's queue now loaded, and is null after a car pick. snapshot is the last day
 * read for browsing. carBound counts connected car controllers. The bridge listeners, the tick,
 * the sleep timer and the watchdog all post onto handler, so their work runs on the main looper,
 * the same thread the player was built on.
 */
class OraLibraryService : MediaLibraryService() {

    companion object {
        private const val TAG = "OraLibraryService"
        private const val CHANNEL_ID = "opn_playback"
        /**
         * This fixed id is passed to startForeground, so each promotion shows or replaces one
         * notification.
         */
        private const val NOTIFICATION_ID = 3901
        /**
         * The keeper stores this path with a podcast position write it holds, so a later retry
         * knows where it goes.
         */
        private const val PODCAST_POSITION_PATH = "/api/player/podcasts/position"
        private const val PODCAST_MARK_PATH = "/api/player/podcasts/mark"

        /** The armed sleep deadline (epoch ms), read by a running service and by one that starts later. */
        @Volatile private var sleepDeadlineMs: Long? = null
        /**
         * This is the live instance, set in onCreate and cleared in onDestroy. While it is null, a
         * deadline armed below simply waits for the next onCreate, whose scheduleSleep picks it
         * up.
         */
        @Volatile private var running: OraLibraryService? = null

        /**
         * The deadline is stored before the post, so the posted scheduleSleep already reads the
         * new value.
         */
        fun armSleepDeadline(context: Context, epochMs: Long) {
            sleepDeadlineMs = epochMs
            running?.let { s -> s.handler.post { s.scheduleSleep() } }
        }

        /**
         * Clearing works through the same call: scheduleSleep removes the pending sleep runnable,
         * finds no deadline and posts nothing.
         */
        fun clearSleepDeadline(context: Context) {
            sleepDeadlineMs = null
            running?.let { s -> s.handler.post { s.scheduleSleep() } }
        }
    }

    /**
     * Everything posted here (ticks, sleep, watchdog, bridge JSON) runs on the main thread, where
     * the player may be touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibrarySession
    private lateinit var artwork: ArtworkStore
    private lateinit var faceStore: FaceStateStore
    /**
     * Holds writes the server did not accept; drainKept retries them oldest first.
     */
    private val keeper = WritebackKeeper()
    private var contract: NativeQueueContract? = null
    private var snapshot: DaySnapshot? = null
    /**
     * onConnect raises this for each car controller and onDisconnected lowers it; every stop,
     * command and load decision uses only the test carBound > 0.
     */
    private var carBound = 0
    /**
     * This is set once, by the first start whose source is "phone", and only that start arms the
     * watchdog.
     */
    private var phoneStarted = false
    /**
     * Both a page load and an accepted session load set this; the watchdog reads it.
     */
    private var loadStood = false
    private var startedAtMs = 0L

    /**
     * While playing, the tick reposts itself every TICK_MS, each time sending state and writing
     * the position back. Once playback stops it does not repost, and onEvents starts it again.
     */
    private val tick = object : Runnable {
        override fun run() {
            emitState()
            writeBackPosition()
            if (player.isPlaying) handler.postDelayed(this, PlaybackState.TICK_MS)
        }
    }

    /**
     * This fires at the deadline or, if the deadline moved later, early. Example: it is due at
     * 10:30:00.000 but fires at 10:29:59.900, so it reschedules 100 ms later. When the time has
     * come it clears the deadline first, so the pause happens once.
     */
    private val sleep = Runnable {
        val deadline = sleepDeadlineMs
        if (deadline != null && System.currentTimeMillis() >= deadline) {
            sleepDeadlineMs = null
            player.pause()
        } else {
            scheduleSleep()
        }
    }

    /**
     * This fires WATCHDOG_MS after the phone start. The policy weighs whether a load stood,
     * whether a car is bound and the elapsed time, and may stop the service.
     */
    private val watchdog = Runnable {
        if (FaceServicePolicy.decideWatchdog(
                phoneStarted, loadStood, carBound > 0, System.currentTimeMillis() - startedAtMs,
            ) == FaceServicePolicy.StopDecision.STOP
        ) stopSelf()
    }

    /**
     * The stores and the player are built before the bridge listeners are set, because those
     * listeners call load, which needs them.
     */
    override fun onCreate() {
        super.onCreate()
        artwork = ArtworkStore(this)
        faceStore = FaceStateStore.inFilesDir(filesDir)
        // Local files play directly; http(s) goes through AuthDataSource.
        val dataSource = DefaultDataSource.Factory(this, AuthDataSourceFactory(this))
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .build()
        player.addListener(playerListener)
        session = MediaLibrarySession.Builder(this, player, libraryCallback).build()
        // Art bytes that land later re-announce the whole tree, so browsers ask again and get
        // mediaItem's newly cached bytes.
        artwork.onLanded = { handler.post { refreshTree() } }
        running = this
        BridgeBus.serviceAlive = true
        // JSON that NativeQueueContract.parse rejects (null) is dropped.
        BridgeBus.queueListener = { json -> handler.post { NativeQueueContract.parse(json)?.let { load(it) } } }
        BridgeBus.transportListener = { json -> handler.post { transport(json) } }
        // A queue and a start command parked before this start are taken now.
        val parkedQueue = BridgeBus.pendingQueueJson
        // The parked queue is cleared before loading, so it cannot be taken a second time.
        BridgeBus.pendingQueueJson = null
        val parked = parkedQueue?.let { NativeQueueContract.parse(it) }
        // A parked queue loads and plays. Without one, the stored contract loads paused, so a cold
        // start makes no sound.
        if (parked != null) load(parked)
        else NativeQueueStore.inFilesDir(filesDir).read()?.let { load(it, play = false) }
        // The parked command runs after the queue has loaded, so a "play" acts on the loaded
        // items.
        BridgeBus.pendingTransportJson?.let { json ->
            BridgeBus.pendingTransportJson = null
            transport(json)
        }
        // This takes up a deadline armed while no service was running.
        scheduleSleep()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The extra "opn_start" names the start source; the policy alone decides whether that
        // source promotes to foreground.
        val source = intent?.getStringExtra("opn_start")
        if (FaceServicePolicy.decidePromotion(source) == FaceServicePolicy.PromotionDecision.PROMOTE) {
            promote()
        }
        // Only the first phone start records startedAtMs and posts the watchdog; later phone
        // starts do not re-arm it.
        if (source == "phone" && !phoneStarted) {
            phoneStarted = true
            startedAtMs = System.currentTimeMillis()
            handler.postDelayed(watchdog, FaceServicePolicy.WATCHDOG_MS)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun promote() {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Android keeps one channel per id, so creating it on each promotion leaves a single
        // channel.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Every controller, phone or car, gets the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        if (FaceServicePolicy.decideTaskRemoved(contract != null, player.mediaItemCount > 0, carBound > 0)
            == FaceServicePolicy.StopDecision.STOP
        ) {
            // The player stops before stopSelf, so no audio outlives the service.
            player.stop()
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Pending ticks, sleep and watchdog are dropped first, so none of them runs against the
        // released player.
        handler.removeCallbacksAndMessages(null)
        running = null
        BridgeBus.serviceAlive = false
        // The bus no longer calls into this instance once it is gone.
        BridgeBus.queueListener = null
        BridgeBus.transportListener = null
        session.release()
        player.release()
        super.onDestroy()
    }

    // ── the page's queue and commands ──────────────────────────────────────────────────────

    private fun load(c: NativeQueueContract, play: Boolean = true) {
        // contract and loadStood are set before the empty check, so even an empty window counts as
        // a loaded contract.
        contract = c
        loadStood = true
        val items = queueWindow(c)
        if (items.isEmpty()) return
        // The start is clamped to the window: startIndex 7 with 5 items becomes 4.
        val startIndex = c.startIndex.coerceAtMost(items.size - 1)
        player.pauseAtEndOfMediaItems = c.stopAtTrackEnd
        player.setPlaybackSpeed(c.rate.toFloat())
        // A face position, when honored, wins over the contract's start. Seconds become
        // milliseconds: 83.5 s gives 83500 ms.
        val facePosition = facePositionS(c, startIndex)
        player.setMediaItems(items, startIndex, ((facePosition ?: c.startPositionS) * 1000).toLong())
        player.prepare()
        player.playWhenReady = play
        // The position is only asked for when no face position was used.
        if (c.form == "podcast" && facePosition == null) {
            // A podcast without a face position asks the server where it stood.
            val item = c.items[startIndex]
            // fetched takes the server's raw answer; ServerPositionCallback turns it into seconds
            // in position for contract c.
            val fetched = SettableFuture.create<Long?>()
            val position = SettableFuture.create<Double>()
            Futures.addCallback(fetched, ServerPositionCallback(position, c), MoreExecutors.directExecutor())
            position.addListener({
                val s = position.get()
                // The seek is posted to the main thread. It applies only if c is still the loaded
                // contract (identity) and the position is above 0, so a newer load or a car pick
                // in between discards it.
                handler.post { if (contract === c && s > 0.0) player.seekTo(startIndex, (s * 1000).toLong()) }
            }, MoreExecutors.directExecutor())
            // The fetch callback completes fetched, which flows through the callback chain to the
            // seek above.
            NativeWriteback.fetchPodcastPosition(seriesOf(c, item), item.seriesKey) { fetched.set(it) }
        }
    }

    /** The face position of the start item, when the stored face state is honored for this day. */
    private fun facePositionS(c: NativeQueueContract, startIndex: Int): Double? {
        // Each failed check returns null: no record, a day not honored, unreadable JSON, or a
        // different track.
        val record = faceStore.read() ?: return null
        if (!FaceStateStore.honored(record.day, c.day)) return null
        val state = PlaybackState.parse(record.pushJson) ?: return null
        if (state.trackId != c.items[startIndex].id) return null
        // The saved position is extrapolated to now before the policy chooses between it and the
        // contract's start.
        return FaceServicePolicy.decideColdStartPosition(
            c.form, state.positionAtS(System.currentTimeMillis()), c.startPositionS, null,
        )
    }

    /** The contract's items that the player holds: those up to its window's end. */
    private fun queueWindow(c: NativeQueueContract): List<MediaItem> = c.items.take(c.windowEnd(c.autoplay)).map { queueItem(c, it) }

    private fun queueItem(c: NativeQueueContract, item: NativeQueueItem): MediaItem {
        val store = OfflineAudioStore(filesDir)
        // Podcasts are looked up by series and item id; every other form by day, id and media URI.
        val local = if (c.form == "podcast") store.podcastFileFor(seriesOf(c, item), item.id)
        else store.fileFor(c.day, item.id, item.mediaUri)
        return mediaItem(item.id, playableUri(local, item.mediaUri), item.title, item.subtitle, item.artUri)
    }

    /** The offline copy when it holds audio, else the remote URI. */
    private fun playableUri(local: File, remote: String): String =
        MediaUriChoice.choose(local.isFile && local.length() > 0L, Uri.fromFile(local).toString(), remote)

    /**
     * The item's own series is used unless it is empty; then the contract's series applies.
     */
    private fun seriesOf(c: NativeQueueContract, item: NativeQueueItem): String = item.podSeries.ifEmpty { c.series }

    private fun transport(json: String) {
        // Unparseable JSON is dropped without sending state.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return
        // Positions arrive in seconds: jumpTo with index 2 and positionS 12.25 seeks to item 2 at
        // 12250 ms. A missing index means 0, and a missing rate means 1.0.
        when (o.optString("command")) {
            "play" -> player.play()
            "pause" -> player.pause()
            "next" -> player.seekToNextMediaItem()
            "previous" -> player.seekToPreviousMediaItem()
            "jumpTo" -> player.seekTo(o.optInt("index", 0), (o.optDouble("positionS", 0.0) * 1000).toLong())
            "seek" -> player.seekTo((o.optDouble("positionS", 0.0) * 1000).toLong())
            "rate" -> player.setPlaybackSpeed(o.optDouble("rate", 1.0).toFloat())
            "stop" -> player.stop()
        }
        // State goes out even for an unknown command, so the page always hears back.
        emitState()
    }

    // ── state out, completions and writebacks ──────────────────────────────────────────────

    private fun currentItem(): NativeQueueItem? {
        // This maps the player's current media id back to a contract item. With no contract (a car
        // queue) it yields null.
        val c = contract ?: return null
        val id = player.currentMediaItem?.mediaId ?: return null
        return c.items.firstOrNull { it.id == id }
    }

    /**
     * Where no contract item matches, trackId falls back to the player's media id and title to the
     * player's metadata title.
     */
    private fun emitState(errorName: String = "") {
        val c = contract
        val item = currentItem()
        val ids = JSONArray()
        // This lists every id the player holds, which is the window, not the whole contract.
        for (i in 0 until player.mediaItemCount) ids.put(player.getMediaItemAt(i).mediaId)
        val o = JSONObject()
            .put("engine", "native")
            .put("trackId", item?.id ?: player.currentMediaItem?.mediaId ?: "")
            .put("kind", item?.kind ?: "")
            .put("title", item?.title ?: player.mediaMetadata.title?.toString() ?: "")
            .put("subtitle", item?.subtitle ?: "")
            .put("block", item?.block ?: "")
            .put("dateLabel", c?.dateLabel ?: "")
            .put("playing", player.isPlaying)
            .put("stopped", player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED)
            .put("positionS", player.currentPosition / 1000.0)
            .put("durationS", if (player.duration > 0) player.duration / 1000.0 else (item?.durationS ?: 0L).toDouble())
            .put("estimated", false)
            .put("queueIndex", if (player.mediaItemCount > 0) player.currentMediaItemIndex else -1)
            .put("queueCount", player.mediaItemCount)
            .put("queueIds", ids)
            .put("rate", player.playbackParameters.speed.toDouble())
            .put("ts", System.currentTimeMillis())
        if (errorName.isNotEmpty()) o.put("error", errorName)
        val json = o.toString()
        BridgeBus.emitNativeState(json)
        // Face state is saved only with a contract, tagged with its day; facePositionS reads it
        // back on the next load.
        if (c != null) faceStore.write(json, c.day, System.currentTimeMillis())
        // The round trip through parse feeds the log line.
        PlaybackState.parse(json)?.let { Log.i(TAG, it.witness()) }
    }

    private fun writeBackPosition() {
        val c = contract ?: return
        val item = currentItem() ?: return
        // Integer division gives whole seconds: 90500 ms becomes 90.
        val posS = player.currentPosition / 1000
        val durS = if (player.duration > 0) player.duration / 1000 else item.durationS
        if (c.form == "podcast") {
            val series = seriesOf(c, item)
            // Podcast writes go through the keeper on failure; day positions at 349 carry no
            // outcome and are not kept.
            NativeWriteback.postPodcastPosition(
                series, item.seriesKey, posS, durS,
                kept({ keeper.acceptPosition(series, item.seriesKey) }) { fact, bodyJson ->
                    keeper.pendPosition(PODCAST_POSITION_PATH, bodyJson, series, item.seriesKey, fact)
                },
            )
        } else {
            NativeWriteback.postDayPosition(item.id, c.day, posS, durS)
        }
    }

    /** One completion for the item at [index], played to [positionMs] of [durationMs]. */
    private fun complete(index: Int, positionMs: Long, durationMs: Long) {
        val c = contract ?: return
        // This guards an index the player no longer holds.
        if (index !in 0 until player.mediaItemCount) return
        // Items are matched by media id, so a queue not built from the contract finds none and
        // records nothing.
        val item = c.items.firstOrNull { it.id == player.getMediaItemAt(index).mediaId } ?: return
        val durS = if (durationMs > 0) durationMs / 1000.0 else item.durationS.toDouble()
        // Only FULLY_PLAYED counts; partial plays record nothing.
        val (completion, _) = FaceServicePolicy.completionFor(positionMs / 1000.0, durS)
        if (completion != FaceServicePolicy.Completion.FULLY_PLAYED) return
        NativeCompletionsStore.inFilesDir(filesDir).add(
            NativeCompletionsStore.Completion(item.id, c.day, item.block, index, item.mediaUri),
        )
        // Podcasts also mark the episode on the server, kept if refused.
        if (c.form == "podcast") {
            val series = seriesOf(c, item)
            NativeWriteback.postPodcastMark(
                series, item.seriesKey,
                kept({ keeper.acceptMark(series, item.seriesKey) }) { fact, bodyJson ->
                    keeper.pendMark(PODCAST_MARK_PATH, bodyJson, series, item.seriesKey, fact)
                },
            )
        }
    }

    /** Retries the oldest kept write; each accepted retry drains the next. */
    private fun drainKept() {
        // With nothing pending, this returns. Each accepted retry calls drainKept again through
        // kept, so the chain runs until the queue is empty or a write fails and failPending takes
        // it.
        val write = keeper.nextPending() ?: return
        NativeWriteback.postPending(write, kept({ keeper.acceptPending(write) }) { fact, _ -> keeper.failPending(write, fact) })
    }

    /** A write's outcome for the keeper: accepted, [accept] clears it and the kept writes drain; else [hold]. */
    private fun kept(accept: () -> Unit, hold: (fact: String, bodyJson: String) -> Unit) = object : NativeWriteback.Outcome {
        override fun onResult(accepted: Boolean, fact: String, bodyJson: String) {
            // An accepted write clears its record and then drains the backlog; a refused one is
            // held with its fact and body.
            if (accepted) {
                accept()
                drainKept()
            } else {
                hold(fact, bodyJson)
            }
        }
    }

    private val playerListener = object : Player.Listener {
        // onEvents fires once per batch. Removing the tick before reposting keeps at most one tick
        // pending.
        override fun onEvents(player: Player, events: Player.Events) {
            emitState()
            handler.removeCallbacks(tick)
            if (player.isPlaying) handler.postDelayed(tick, PlaybackState.TICK_MS)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only automatic transitions count as completions; user skips and seeks do not.
            if (reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION) return
            // The finished item's duration comes from the timeline window at its old index.
            val window = player.currentTimeline.getWindow(oldPosition.mediaItemIndex, Timeline.Window())
            complete(oldPosition.mediaItemIndex, oldPosition.positionMs, window.durationMs)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The last item ending fires no transition, only STATE_ENDED, so it is completed here
            // and its position written back.
            if (playbackState == Player.STATE_ENDED) {
                complete(player.currentMediaItemIndex, player.currentPosition, player.duration)
                writeBackPosition()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // The player's error code name goes through the policy into the emitted state's
            // "error" field.
            emitState(FaceServicePolicy.errorStateName(error.errorCodeName))
        }
    }

    fun scheduleSleep() {
        // Any earlier schedule is replaced. The delay is the time left: a deadline 90000 ms away
        // posts at 90 s. A past deadline gives 0 and fires at once.
        handler.removeCallbacks(sleep)
        val deadline = sleepDeadlineMs ?: return
        handler.postDelayed(sleep, (deadline - System.currentTimeMillis()).coerceAtLeast(0L))
    }

    // ── Android Auto ───────────────────────────────────────────────────────────────────────

    /** Today's snapshot; a new one refreshes the parents it changed. */
    private fun readSnapshot(): DaySnapshot? {
        val fresh = SnapshotStore.inFilesDir(filesDir).read()
        val old = snapshot
        snapshot = fresh
        // Snapshots are compared by equality, and only the parents the mapper reports as changed
        // are notified.
        if (old != fresh) {
            for (parent in SnapshotMapper.changedParents(old, fresh)) session.notifyChildrenChanged(parent, Int.MAX_VALUE, null)
        }
        return fresh
    }

    private fun refreshTree() {
        // Every parent of the current snapshot is announced, which artwork landing needs.
        for (parent in SnapshotMapper.parentIds(snapshot)) session.notifyChildrenChanged(parent, Int.MAX_VALUE, null)
    }

    private fun mediaItem(
        id: String,
        uri: String?,
        title: String,
        subtitle: String,
        artUri: String,
        playable: Boolean = true,
        browsable: Boolean = false,
    ): MediaItem {
        // The artwork data is whatever the store has cached at this moment. When bytes land later,
        // onLanded refreshes the tree.
        artwork.resolve(artUri)
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(subtitle)
            .setIsPlayable(playable)
            .setIsBrowsable(browsable)
            .setArtworkData(TrackArtwork.stampFor(artUri, artwork.cachedBytes(artUri)), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .build()
        val b = MediaItem.Builder().setMediaId(id).setMediaMetadata(metadata)
        // Browse nodes pass a null uri, so they carry nothing to play.
        if (uri != null) b.setUri(uri)
        return b.build()
    }

    private fun trackItem(day: String, t: SnapshotTrack): MediaItem {
        // Car tracks always use the day file lookup, never the podcast one.
        val local = OfflineAudioStore(filesDir).fileFor(day, t.id, t.mediaUri)
        return mediaItem(t.id, playableUri(local, t.mediaUri), t.title, t.block, t.artUri)
    }

    private fun browseItem(b: SnapshotMapper.BrowseItem): MediaItem =
        mediaItem(b.mediaId, null, b.title, "", "", b.playable, b.browsable)

    /**
     * The root lists its browse items; any other id is treated as a block and lists that block's
     * tracks for the snapshot's presented day.
     */
    private fun children(s: DaySnapshot?, parentId: String): List<MediaItem> =
        if (parentId == SnapshotMapper.ROOT_ID) SnapshotMapper.rootChildren(s).map { browseItem(it) }
        else SnapshotMapper.blockTracks(s, parentId).map { trackItem(s!!.presentedDay, it) }

    private fun expansion(s: DaySnapshot?, mediaId: String): MediaSession.MediaItemsWithStartPosition {
        val e = SnapshotMapper.expandFor(s, mediaId)
        // An expansion always starts at position 0 of its start track.
        return MediaSession.MediaItemsWithStartPosition(e.tracks.map { trackItem(s!!.presentedDay, it) }, e.startIndex, 0L)
    }

    private val libraryCallback = object : MediaLibrarySession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            val car = FaceServicePolicy.isCarController(controller.packageName)
            // The count rises before the command check, so a car's own connect already counts as
            // bound.
            if (car) carBound++
            val offered = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
            // The default commands are filtered by the policy according to whether any car is
            // bound.
            val keep = FaceServicePolicy.decideConnectPlayerCommands(
                carBound > 0, (0 until offered.size()).map { offered.get(it) }.toSet(),
            )
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailablePlayerCommands(Player.Commands.Builder().addAll(*keep.toIntArray()).build())
                .build()
        }

        override fun onDisconnected(session: MediaSession, controller: MediaSession.ControllerInfo) {
            // The count falls first, so the stop check sees the car as gone.
            if (FaceServicePolicy.isCarController(controller.packageName)) carBound--
            if (FaceServicePolicy.decideStop(contract != null, player.mediaItemCount > 0, carBound > 0)
                == FaceServicePolicy.StopDecision.STOP
            ) stopSelf()
        }

        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            // Commands from a controller (notification, car) reach the page as transportCommand.
            when (playerCommand) {
                // Play or pause is chosen from playWhenReady at request time. Each command is
                // mirrored to the page, and the default result still lets the player act.
                Player.COMMAND_PLAY_PAUSE -> BridgeBus.emitCommand(if (player.playWhenReady) "pause" else "play")
                Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> BridgeBus.emitCommand("next")
                Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> BridgeBus.emitCommand("previous")
                Player.COMMAND_STOP -> BridgeBus.emitCommand("stop")
                // The seek reports the position before the seek applies.
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM -> BridgeBus.emitCommand("seek", player.currentPosition / 1000.0)
            }
            return super.onPlayerCommandRequest(session, controller, playerCommand)
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(
            LibraryResult.ofItem(mediaItem(SnapshotMapper.ROOT_ID, null, getString(R.string.app_name), "", "", false, true), params),
        )

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = Futures.immediateFuture(
            LibraryResult.ofItemList(SnapshotMapper.pageOf(children(readSnapshot(), parentId), page, pageSize), params),
        )

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val s = readSnapshot()
            // Root children are matched first, then tracks; an unknown id answers
            // RESULT_ERROR_BAD_VALUE.
            val item = SnapshotMapper.rootChildren(s).firstOrNull { it.mediaId == mediaId }?.let { browseItem(it) }
                ?: s?.tracks?.firstOrNull { it.id == mediaId }?.let { trackItem(s.presentedDay, it) }
            return Futures.immediateFuture(
                if (item != null) LibraryResult.ofItem(item, null) else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE),
            )
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> {
            // Only the count is announced here; onGetSearchResult runs the search again on a fresh
            // read.
            session.notifySearchResultChanged(browser, query, SnapshotMapper.searchTracks(readSnapshot(), query).size, params)
            return Futures.immediateFuture(LibraryResult.ofVoid())
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val s = readSnapshot()
            val found = SnapshotMapper.searchTracks(s, query).map { trackItem(s!!.presentedDay, it) }
            return Futures.immediateFuture(LibraryResult.ofItemList(SnapshotMapper.pageOf(found, page, pageSize), params))
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val s = readSnapshot()
            val c = contract
            val ids = mediaItems.map { it.mediaId }
            // Snapshot ids are its track ids, its parent ids and the Play All id.
            val snapshotIds = s?.tracks?.map { it.id }.orEmpty().toSet() + SnapshotMapper.parentIds(s) + SnapshotMapper.PLAY_ALL_ID
            val source = FaceServicePolicy.sessionLoadSource(ids, c?.ids.orEmpty().toSet(), snapshotIds)
            // A refused load answers with a failed future and changes nothing.
            if (FaceServicePolicy.decideSessionLoad(source, carBound > 0, ids.all { it in snapshotIds })
                == FaceServicePolicy.SessionLoadDecision.REFUSE
            ) return Futures.immediateFailedFuture(UnsupportedOperationException("refused load"))
            loadStood = true
            if (source == FaceServicePolicy.SessionLoadSource.CONTRACT && c != null) {
                // Requested contract items are rebuilt with offline or remote URIs, keeping the
                // requested start index and position.
                val items = ids.map { id -> queueItem(c, c.items.first { it.id == id }) }
                return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(items, startIndex, startPositionMs))
            }
            // A car pick: Play All, a block, or a track within its block.
            contract = null
            // With contract cleared just above, currentItem() is null for this queue, so
            // writebacks and completions stop and emitted state uses the player's own id and
            // title. Only the first requested id is expanded.
            return Futures.immediateFuture(expansion(s, ids.first()))
        }

        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            isForPlayback: Boolean,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val s = readSnapshot()
            // An in-memory contract wins over the stored one.
            val c = contract ?: NativeQueueStore.inFilesDir(filesDir).read()
            val form = FaceServicePolicy.decideResumptionForm(carBound > 0, c != null, s?.isFresh() == true, isForPlayback)
            return when {
                form == FaceServicePolicy.ResumptionForm.CAR_PLAY_ALL -> Futures.immediateFuture(expansion(s, SnapshotMapper.PLAY_ALL_ID))
                // A contract answer replays its window at the contract's start index and position,
                // and reinstates it as the loaded contract.
                form == FaceServicePolicy.ResumptionForm.CONTRACT ||
                    (form == FaceServicePolicy.ResumptionForm.METADATA && c != null) -> {
                    contract = c
                    Futures.immediateFuture(
                        MediaSession.MediaItemsWithStartPosition(
                            queueWindow(c!!),
                            c.startIndex,
                            (c.startPositionS * 1000).toLong(),
                        ),
                    )
                }
                // Metadata without any contract falls back to Play All from the snapshot; every
                // other case fails.
                form == FaceServicePolicy.ResumptionForm.METADATA -> Futures.immediateFuture(expansion(s, SnapshotMapper.PLAY_ALL_ID))
                else -> Futures.immediateFailedFuture(UnsupportedOperationException("nothing to resume"))
            }
        }
    }
}

/*
 * Holds process-wide callback slots that one side fills and the other calls through. The emit
 * methods read a slot once and swallow any exception the callback throws, so a callback failure
 * never reaches the caller.
 */
package com.cyvatra.orapronobis.bridge

/**
 * Process-level bridge between the WebView side and the native player side.
 * Each side registers its callbacks here; all fields are volatile because they are
 * read and written from different threads.
 *
 * commandEmitter: receives playback commands (with an optional position in seconds).
 * queueListener: hands the page's queue JSON to the running service.
 * transportListener: hands the page's transport command JSON to the running service.
 * nativeStateEmitter: pushes native playback state JSON to the WebView.
 */
object BridgeBus {

    @Volatile public var commandEmitter: ((String, Double?) -> Unit)? = null
    @Volatile public var serviceAlive: Boolean = false

    @Volatile public var queueListener: ((String) -> Unit)? = null
    @Volatile public var pendingQueueJson: String? = null

    @Volatile public var transportListener: ((String) -> Unit)? = null
    @Volatile public var pendingTransportJson: String? = null

    /** Receives native playback state JSON. */
    @Volatile public var nativeStateEmitter: ((String) -> Unit)? = null

    /** Most recent native-state JSON passed to [emitNativeState]. */
    @Volatile public var lastNativeState: String? = null

    /**
     * Reads commandEmitter once into a local, so another thread setting it to null after the check
     * cannot break the call. Returns false when no emitter is registered or the emitter threw, and
     * true only when the call completed.
     */
    fun emitCommand(command: String, positionS: Double? = null): Boolean {
        val emitter = commandEmitter ?: return false
        try {
            emitter(command, positionS)
            return true
        } catch (_: Exception) {
            return false
        }
    }

    fun emitNativeState(json: String) {
        // The state is recorded before invoking, so lastNativeState holds the newest JSON even
        // when no emitter is registered or the emitter throws.
        lastNativeState = json
        try {
            nativeStateEmitter?.invoke(json)
        } catch (_: Exception) {}
    }
}

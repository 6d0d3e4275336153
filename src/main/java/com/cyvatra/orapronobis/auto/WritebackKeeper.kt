/*
 * Keeps failed position and mark writes in one insertion-ordered map for retry. Callers report
 * direct results through the pend and accept methods. A drain loop peeks with nextPending, replays
 * the write, then calls acceptPending or failPending. Every public method synchronizes on the
 * instance, so the map, the failure count and the last error change together.
 */
package com.cyvatra.orapronobis.auto

/** Holds position/mark writes that failed transiently instead of dropping them.
 *
 *  The latest value per kind+series+seqKey is kept (last-write-wins), a visible
 *  pending fact rises, and held writes are drained oldest-first through
 *  [nextPending] → [acceptPending]/[failPending]. */
class WritebackKeeper {
    /** The kind of held write. */
    enum class Kind { POSITION, MARK }

    /** One held write. */
    data class PendingWrite(
        val path: String,
        val bodyJson: String,
        val kind: Kind,
        val series: String,
        val seqKey: String,
    )

    /** A snapshot of the held state. */
    data class Fact(val pending: Boolean, val failures: Int, val lastError: String)

    /**
     * Overwriting a key keeps its original slot, so a refreshed hold still drains where it first
     * stood; only a key removed and added again moves to the back.
     */
    private val pending = LinkedHashMap<String, PendingWrite>() // insertion order = oldest first

    /**
     * Counts failures since the last success; every accept method zeroes it, while lastError keeps
     * the last fact.
     */
    private var failures = 0
    private var lastError = ""

    /**
     * The prefix keeps POSITION and MARK holds apart for the same pair, e.g. series "s1" and
     * seqKey "7" give "pos:s1|7" and "mark:s1|7".
     */
    private fun keyOf(k: Kind, series: String, seqKey: String): String =
        (if (k == Kind.MARK) "mark:" else "pos:") + series + "|" + seqKey

    private fun stamp(fact: String) { failures++; lastError = fact }

    /** A transient failure held a POSITION write. One key per series+seqKey, latest
     *  value wins. The failure count rises. */
    @Synchronized
    fun pendPosition(path: String, bodyJson: String, series: String, seqKey: String, fact: String) {
        pending[keyOf(Kind.POSITION, series, seqKey)] =
            PendingWrite(path, bodyJson, Kind.POSITION, series, seqKey)
        stamp(fact)
    }

    /** A transient failure held a MARK write; it supersedes an older held POSITION for
     *  the same series+seqKey. */
    @Synchronized
    fun pendMark(path: String, bodyJson: String, series: String, seqKey: String, fact: String) {
        pending.remove(keyOf(Kind.POSITION, series, seqKey))
        pending[keyOf(Kind.MARK, series, seqKey)] = PendingWrite(path, bodyJson, Kind.MARK, series, seqKey)
        stamp(fact)
    }

    /** A position write went through: its hold clears and the failure count resets. */
    @Synchronized
    fun acceptPosition(series: String, seqKey: String) {
        // Only the POSITION key clears; a held MARK for the same series+seqKey stays queued.
        pending.remove(keyOf(Kind.POSITION, series, seqKey))
        failures = 0
    }

    /** A mark went through. Also removes a held position for the same
     *  series+seqKey. */
    @Synchronized
    fun acceptMark(series: String, seqKey: String) {
        pending.remove(keyOf(Kind.POSITION, series, seqKey))
        pending.remove(keyOf(Kind.MARK, series, seqKey))
        failures = 0
    }

    /** A held write drained. It is removed only when it is still the latest hold for
     *  its key, so a newer hold that superseded it meanwhile stays. The failure count
     *  resets. */
    @Synchronized
    fun acceptPending(write: PendingWrite) {
        val k = keyOf(write.kind, write.series, write.seqKey)
        // nextPending does not remove, so the replayed write is normally still here; equality is
        // data-class value equality, so a newer hold with a different body stays.
        if (pending[k] == write) pending.remove(k)
        failures = 0
    }

    /** A held write was replayed but still failed. It stays held only while it is
     *  still there, so an older replay never clobbers a newer value. */
    @Synchronized
    fun failPending(write: PendingWrite, fact: String) {
        // nextPending does not remove, so a key still present, whether the same write or a newer
        // one, keeps its slot; a key cleared meanwhile by a newer accepted write or a superseding
        // mark stays cleared.
        stamp(fact)
    }

    /** The next write to drain — oldest first (insertion order). */
    @Synchronized
    fun nextPending(): PendingWrite? = pending.values.firstOrNull()

    /** The current pending fact. */
    @Synchronized
    fun fact(): Fact = Fact(pending.isNotEmpty(), failures, lastError)

    @Synchronized
    fun pendingCount(): Int = pending.size
}

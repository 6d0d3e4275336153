/*
 * Turns booleans, strings and numbers gathered by the playback service into enum decisions: start,
 * stop, watchdog stop, permission ask, promotion, resumption form and session load. Each function
 * reads only its arguments and the constants here, so no state is shared and the calls may come in
 * any order. Two decisions chain: sessionLoadSource classifies the requested ids, and that result
 * feeds decideSessionLoad along with the live car state. completionFor returns both a class and a
 * played fraction in one pair.
 */
package com.cyvatra.orapronobis.auto

import androidx.media3.common.Player

/**
 * The pure decision logic of the face playback service. No Android type and no I/O: every
 * method is a deterministic function of its inputs, so the service only gathers the booleans
 * and acts on the returned decision.
 */
object FaceServicePolicy {

    // ── service start / stop ───────────────────────────────────────────────────────────────

    enum class StartDecision { START, NO_START }

    /**
     * decideStop, decideTaskRemoved and decideWatchdog all return this type, so every stop path
     * ends in the same two outcomes.
     */
    enum class StopDecision { STOP, NO_STOP }

    /**
     * Start the service iff a start was requested and the service is not already running.
     */
    fun decideStart(startRequested: Boolean, serviceAlive: Boolean): StartDecision =
        if (startRequested && !serviceAlive) StartDecision.START else StartDecision.NO_START

    /**
     * Stop the service only when nothing holds it: no standing contract ([contractStanding]),
     * no items in the player ([playerHoldsItems]) and no car controller bound ([carBound]).
     */
    fun decideStop(
        contractStanding: Boolean,
        playerHoldsItems: Boolean,
        carBound: Boolean,
    ): StopDecision =
        if (!contractStanding && !playerHoldsItems && !carBound) StopDecision.STOP
        else StopDecision.NO_STOP

    /**
     * onTaskRemoved (swipe): always stops, whatever holds the service.
     */
    fun decideTaskRemoved(
        contractStanding: Boolean,
        playerHoldsItems: Boolean,
        carBound: Boolean,
    ): StopDecision = StopDecision.STOP

    // ── orphan watchdog ────────────────────────────────────────────────────────────────────

    /** How long a phone-started service may stand without a load before the watchdog stops it. */
    const val WATCHDOG_MS = 60_000L

    /**
     * Stop a phone-started service once [WATCHDOG_MS] has elapsed while no load stands and no
     * car is bound.
     */
    fun decideWatchdog(
        phoneStarted: Boolean,
        loadStood: Boolean,
        carBound: Boolean,
        elapsedMs: Long,
    ): StopDecision =
        if (phoneStarted && !loadStood && !carBound && elapsedMs >= WATCHDOG_MS) StopDecision.STOP
        else StopDecision.NO_STOP

    // ── car controller ─────────────────────────────────────────────────────────────────────

    /** Whether the controller package is Android Auto. */
    fun isCarController(packageName: String?): Boolean = packageName == CAR_PACKAGE

    /**
     * isCarController compares with == on a String?, so a null package name gives false rather
     * than throwing.
     */
    const val CAR_PACKAGE = "com.google.android.projection.gearhead"

    // ── runtime permission ask (API 33+) ───────────────────────────────────────────────────

    enum class PermissionDecision { REQUEST, NO_REQUEST }

    /** Ask once, on API 33+, when the permission is not yet granted. */
    fun decidePermission(
        apiLevel: Int,
        granted: Boolean,
        askedFlagSet: Boolean,
    ): PermissionDecision =
        if (apiLevel >= 33 && !granted && !askedFlagSet) PermissionDecision.REQUEST
        else PermissionDecision.NO_REQUEST

    // ── promotion ──────────────────────────────────────────────────────────────────────────

    enum class PromotionDecision { PROMOTE, NO_PROMOTE }

    /** Only a start coming from the phone promotes the service. */
    fun decidePromotion(startSource: String?): PromotionDecision =
        if (startSource == "phone") PromotionDecision.PROMOTE else PromotionDecision.NO_PROMOTE

    // ── transport commands ─────────────────────────────────────────────────────────────────

    /**
     * Only a play-intent command counts as "the user started playback". The command names are
     * plain strings, so this stays free of media3 types.
     */
    fun isTransportStartCommand(command: String): Boolean =
        command == "play" || command == "next" ||
            command == "previous" || command == "jumpTo"

    // ── playback resumption ────────────────────────────────────────────────────────────────

    enum class ResumptionForm { CAR_PLAY_ALL, CONTRACT, METADATA, EMPTY }

    /**
     * Which form the resumption answer takes. For playback a bound car gets the play-all form,
     * otherwise a standing contract; for metadata a standing contract, or a bound car with a
     * standing snapshot, yields metadata. Everything else is empty.
     */
    fun decideResumptionForm(
        carBound: Boolean,
        contractStanding: Boolean,
        snapshotStanding: Boolean,
        isForPlayback: Boolean,
    ): ResumptionForm = when {
        // Branch order matters here: for playback a bound car wins over a standing contract, so
        // carBound=true with contractStanding=true gives CAR_PLAY_ALL, and snapshotStanding is
        // ignored.
        isForPlayback && carBound -> ResumptionForm.CAR_PLAY_ALL
        isForPlayback && contractStanding -> ResumptionForm.CONTRACT
        // A playback request that gets here has neither car nor contract, so it ends EMPTY and
        // never falls through to the metadata branches below.
        isForPlayback -> ResumptionForm.EMPTY
        contractStanding -> ResumptionForm.METADATA
        // Only metadata requests reach this branch; a car bound without a standing snapshot, or a
        // snapshot without a car, yields EMPTY.
        carBound && snapshotStanding -> ResumptionForm.METADATA
        else -> ResumptionForm.EMPTY
    }

    // ── completion ─────────────────────────────────────────────────────────────────────────

    enum class Completion { NOT_PLAYED, PARTIALLY_PLAYED, FULLY_PLAYED }

    /**
     * Classifies a playback position against the duration and returns the played fraction
     * (0..1). An unknown (non-positive) duration counts as partially played with fraction 0.
     */
    fun completionFor(positionS: Double, durationS: Double): Pair<Completion, Double> = when {
        // This check comes first, so a position of 0 or below is NOT_PLAYED even when the duration
        // is unknown.
        positionS <= 0.0 -> Completion.NOT_PLAYED to 0.0
        // A position at or past a positive duration is capped: 130.0 of 120.0 gives FULLY_PLAYED
        // with 1.0.
        durationS > 0.0 && positionS >= durationS -> Completion.FULLY_PLAYED to 1.0
        // Here 0 < position < duration, so 30.0 of 120.0 gives PARTIALLY_PLAYED with 0.25;
        // coerceIn holds the fraction within 0..1.
        durationS > 0.0 -> Completion.PARTIALLY_PLAYED to (positionS / durationS).coerceIn(0.0, 1.0)
        else -> Completion.PARTIALLY_PLAYED to 0.0
    }

    /** The error code name, or "" when absent. */
    fun errorStateName(errorCodeName: String?): String =
        if (!errorCodeName.isNullOrEmpty()) errorCodeName else ""

    // ── session loads ──────────────────────────────────────────────────────────────────────

    enum class SessionLoadSource { CONTRACT, CAR_PICK, RESUMPTION, FOREIGN }

    enum class SessionLoadDecision { LOAD, REFUSE }

    /**
     * Where a requested set of media ids comes from: all in the contract, else all in the
     * snapshot (a car pick), else foreign.
     */
    fun sessionLoadSource(
        mediaIds: List<String>,
        contractIds: Set<String>,
        snapshotIds: Set<String>,
    ): SessionLoadSource = when {
        // A contract match needs every id in a non-empty contract; an empty id list never matches
        // any branch and ends FOREIGN.
        mediaIds.isNotEmpty() && contractIds.isNotEmpty() && mediaIds.all { it in contractIds } ->
            SessionLoadSource.CONTRACT
        // Reached when the contract check fails; every id must be in the snapshot, so ids [a, b]
        // with contract {a} and snapshot {b} give FOREIGN.
        mediaIds.isNotEmpty() && snapshotIds.isNotEmpty() ->
            if (mediaIds.all { it in snapshotIds }) SessionLoadSource.CAR_PICK else SessionLoadSource.FOREIGN
        else -> SessionLoadSource.FOREIGN
    }

    /** A car pick loads only while a car is bound and all its ids are in the snapshot. */
    fun decideSessionLoad(
        source: SessionLoadSource,
        carBound: Boolean,
        idsAllInSnapshot: Boolean,
    ): SessionLoadDecision = when (source) {
        // Contract and resumption loads are accepted whatever carBound and idsAllInSnapshot say;
        // sessionLoadSource never returns RESUMPTION.
        SessionLoadSource.CONTRACT -> SessionLoadDecision.LOAD
        SessionLoadSource.RESUMPTION -> SessionLoadDecision.LOAD
        // The pick is re-checked against the current state, so a source classified as CAR_PICK is
        // still refused once the car is no longer bound.
        SessionLoadSource.CAR_PICK ->
            if (carBound && idsAllInSnapshot) SessionLoadDecision.LOAD else SessionLoadDecision.REFUSE
        SessionLoadSource.FOREIGN -> SessionLoadDecision.REFUSE
    }

    // ── connect-time player commands ───────────────────────────────────────────────────────

    /** Player command codes that change the queue; only a bound car keeps them. */
    val QUEUE_MUTATION_COMMANDS: Set<Int> = setOf(Player.COMMAND_CHANGE_MEDIA_ITEMS)

    /**
     * With no car bound the result is the offered set minus QUEUE_MUTATION_COMMANDS: offered {1,
     * 20} gives {1}. Codes not offered are never added.
     */
    fun decideConnectPlayerCommands(carBound: Boolean, offered: Set<Int>): Set<Int> =
        if (carBound) offered else offered - QUEUE_MUTATION_COMMANDS

    // ── cold-start position ────────────────────────────────────────────────────────────────

    /**
     * The face's own position wins; a podcast then takes a positive server position; otherwise
     * the contract's start position. Never negative.
     */
    fun decideColdStartPosition(
        form: String,
        facePositionS: Double?,
        contractStartPositionS: Double,
        serverPositionS: Double?,
    ): Double = when {
        // The face position wins even when it is 0 or negative; -5.0 becomes 0.0 rather than
        // falling through to the server or contract position.
        facePositionS != null -> facePositionS.coerceAtLeast(0.0)
        // The server position is used as is, only for the podcast form and only when above 0; face
        // null with server 0.0 falls to the contract position.
        form == "podcast" && serverPositionS != null && serverPositionS > 0.0 -> serverPositionS
        else -> contractStartPositionS.coerceAtLeast(0.0)
    }
}

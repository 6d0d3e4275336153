/*
 * Pure decision helpers for a manual update run: changedCount adds filed attempts to removals,
 * manualOutcome maps that count and manifest readability to a result, and manualEntry picks where
 * the button leads.
 */
package com.cyvatra.orapronobis.wallpaper

/**
 * The outcome of a manual update run.
 *
 * A manifest that cannot be read is reported as a failure; otherwise the run counts as updated when
 * anything changed ([changed] includes pruned files) and as up to date when nothing did.
 */
fun manualOutcome(manifestRead: Boolean, changed: Int): ManualOutcome = when {
    // The manifest check comes first, so an unreadable manifest reports failure even when changed
    // is positive.
    !manifestRead -> ManualOutcome.FAILED
    changed > 0 -> ManualOutcome.UPDATED
    else -> ManualOutcome.UP_TO_DATE
}

/** Where the in-app button leads, given whether a run is already in progress. */
fun manualEntry(running: Boolean): ManualEntry =
    if (running) ManualEntry.ALREADY_RUNNING else ManualEntry.START

/**
 * How many files changed during a run: every attempted file that was filed plus every removed one.
 */
fun changedCount(attempted: List<FileOutcome>, removed: Int): Int =
    attempted.count { it == FileOutcome.FILED } + removed

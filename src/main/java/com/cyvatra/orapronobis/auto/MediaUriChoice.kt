/*
 * Picks between a local and a remote media URI from a flag the caller has already computed,
 * touching neither files nor network.
 */
package com.cyvatra.orapronobis.auto

/**
 * Pure URI selection: the caller computes whether local audio stands and both candidates, and
 * this picks the one to use. No I/O, no Context.
 */
object MediaUriChoice {

    /**
     * @param localStanding whether local audio stands for this reference.
     * @param localUri the local path to use when standing.
     * @param remoteUri the remote URI to fall back to, as given.
     * @return [localUri] when [localStanding], otherwise [remoteUri].
     */
    fun choose(localStanding: Boolean, localUri: String, remoteUri: String): String = when {
        // No URI is validated; the flag alone decides which argument comes back unchanged.
        localStanding -> localUri
        else -> remoteUri
    }
}

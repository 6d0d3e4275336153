/*
 * Turns a possibly absent day snapshot into the Android Auto browse tree, playback queues, search
 * results and refresh targets, all as stateless functions over snapshot.tracks. Every entry point
 * first rejects a null or not-fresh snapshot, so the root collapses to the placeholder and
 * everything else comes back empty. rootChildren and parentIds build block ids by prefixing a
 * track's block text, and blockTracks and expandFor strip that prefix to filter tracks again, so
 * both sides rely on the same BLOCK_PREFIX.
 */
package com.cyvatra.orapronobis.auto

/**
 * SnapshotMapper — PURE functions: DaySnapshot -> Android Auto browse tree.
 *
 * "Today's Items" is two levels deep:
 *
 *   root ──► "Play All — Today" (playable)
 *        ├──► "block:Introductory Rites" ──► ordered item tracks
 *        ├──► "block:<scripture passage>" ──► …
 *        └──► "block:<…>" …
 *
 * Blocks come from the snapshot's own `block` field, so the grouping is
 * Sunday-agnostic: whatever the generator emitted becomes the menu.
 *
 * Stale day-file => the root browses to a single placeholder
 * and queues are empty.
 *
 * CONTRACT:
 *   parentIds(snapshot)             -> root id + one id per distinct block
 *   childCount(snapshot, parentId)  -> children under a parent
 *   queueFor(snapshot, mediaId)     -> tracks to feed the player
 */
object SnapshotMapper {

    /**
     * expandFor tests PLAY_ALL_ID and BLOCK_PREFIX before looking up track ids, so these values
     * take precedence over any track id that equals or begins with them.
     */
    const val ROOT_ID = "root"
    const val PLAY_ALL_ID = "playall"
    const val BLOCK_PREFIX = "block:"
    const val PLACEHOLDER_ID = "placeholder"
    const val PLACEHOLDER_TITLE = "Open Ora Pro Nobis on your phone to load today"
    /** Minimal browse item, independent of any media library type. */
    data class BrowseItem(
        val mediaId: String,
        val title: String,
        val playable: Boolean,
        val browsable: Boolean
    )

    // --- Queue expansion (shared by all entry points) ---

    data class Expansion(val tracks: List<SnapshotTrack>, val startIndex: Int)

    /**
     * Expand a tapped/selected mediaId into [queue, startIndex].
     *  * "playall"      → whole fresh day, start 0.
     *  * "block:<name>" → that block, start 0.
     *  * a track id     → its block, startIndex = that track's position in
     *                     its block.
     * Unknown ids → empty queue.
     * Stale day-file → ALWAYS empty.
     */
    fun expandFor(snapshot: DaySnapshot?, mediaId: String): Expansion {
        if (snapshot == null || !snapshot.isFresh()) return Expansion(emptyList(), 0)
        if (mediaId == PLAY_ALL_ID) return Expansion(snapshot.tracks, 0)
        if (mediaId.startsWith(BLOCK_PREFIX)) {
            return Expansion(blockTracks(snapshot, mediaId), 0)
        }
        /**
         * find takes the first track with this id, and indexOf the first equal track in the
         * filtered block; e.g. block tracks [a, b, c] and mediaId b give queue [a, b, c] with
         * startIndex 1.
         */
        val item = snapshot.tracks.find { it.id == mediaId } ?: return Expansion(emptyList(), 0)
        val block = snapshot.tracks.filter { it.block == item.block }
        return Expansion(block, block.indexOf(item))
    }

    fun queueFor(snapshot: DaySnapshot?, mediaId: String): List<SnapshotTrack> =
        expandFor(snapshot, mediaId).tracks

    // --- Pagination ---

    /**
     * One page of [items] per the Android Auto paging contract.
     * Contract:
     *  - page < 0 or pageSize <= 0 → empty list;
     *  - page >= number of non-empty pages → empty list;
     *  - otherwise items[page*size, min(page*size+size, total)).
     */
    fun <T> pageOf(items: List<T>, page: Int, pageSize: Int): List<T> {
        if (page < 0 || pageSize <= 0) return emptyList()
        // Multiplying as Long keeps a large page from wrapping: page 1,000,000 with pageSize 5,000
        // is 5,000,000,000, past Int range, and yields an empty page instead of a negative start.
        val start = page.toLong() * pageSize
        if (start >= items.size) return emptyList()
        // Here start < items.size, so both narrowings fit in Int; e.g. 10 items, pageSize 4: page
        // 1 is [4, 8), page 2 is [8, 10), page 3 starts at 12 and is empty.
        val end = minOf(start + pageSize, items.size.toLong()).toInt()
        return items.subList(start.toInt(), end)
    }

    // --- Search ---

    /**
     * Bare-word match against a day file: every query WORD must appear
     * as an exact WORD in the block or title (bare words, no AND/OR;
     * case-insensitive, punctuation-split).
     * Empty query or a stale/absent day file → empty list.
     */
    fun searchTracks(snapshot: DaySnapshot?, query: String): List<SnapshotTrack> {
        if (snapshot == null || !snapshot.isFresh()) return emptyList()
        // Lowercasing first lets the ASCII-only pattern split on every run of other characters, so
        // the query "Lamb, of-God" becomes [lamb, of, god] and a track titled "Lamb of God"
        // matches.
        val terms = query.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        fun words(s: String): Set<String> =
            s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
        return snapshot.tracks.filter { t ->
            val blockWords = words(t.block)
            val allWords = words(t.title) + blockWords
            // allWords contains blockWords, so a track matches when every term is found among its
            // title and block words combined.
            terms.all { it in blockWords } || terms.all { it in allWords }
        }
    }

    // --- Tree (pure) ---

    /** Distinct blocks in first-occurrence order. Empty when stale. */
    fun blocksOf(snapshot: DaySnapshot?): List<String> {
        if (snapshot == null || !snapshot.isFresh()) return emptyList()
        return snapshot.tracks.map { it.block }.distinct()
    }

    /** Root's children as minimal items. */
    fun rootChildren(snapshot: DaySnapshot?): List<BrowseItem> {
        if (snapshot == null || !snapshot.isFresh() || snapshot.tracks.isEmpty()) {
            return listOf(BrowseItem(PLACEHOLDER_ID, PLACEHOLDER_TITLE, false, false))
        }
        val items = mutableListOf<BrowseItem>()
        // Play All is playable only; each block is both playable and browsable, so tapping it
        // queues the block through expandFor while opening it lists its tracks.
        items += BrowseItem(PLAY_ALL_ID, "Play All — Today", true, false)
        for (block in blocksOf(snapshot)) {
            items += BrowseItem("$BLOCK_PREFIX$block", block, true, true)
        }
        return items
    }

    fun blockTracks(snapshot: DaySnapshot?, parentId: String): List<SnapshotTrack> {
        if (snapshot == null || !snapshot.isFresh()) return emptyList()
        if (!parentId.startsWith(BLOCK_PREFIX)) return emptyList()
        val block = parentId.removePrefix(BLOCK_PREFIX)
        return snapshot.tracks.filter { it.block == block }
    }

    fun childCount(snapshot: DaySnapshot?, parentId: String): Int = when {
        // For the root this counts Play All plus one per block, or 1 when only the placeholder is
        // shown.
        parentId == ROOT_ID -> rootChildren(snapshot).size
        parentId.startsWith(BLOCK_PREFIX) -> blockTracks(snapshot, parentId).size
        else -> 0
    }

    fun parentIds(snapshot: DaySnapshot?): List<String> =
        listOf(ROOT_ID) + blocksOf(snapshot).map { "$BLOCK_PREFIX$it" }

    /** Every parent id of either snapshot, without duplicates —
     *  notifyChildrenChanged targets for a refresh. */
    fun changedParents(old: DaySnapshot?, snapshot: DaySnapshot?): List<String> {
        val oldParents = parentIds(old)
        val newParents = parentIds(snapshot)
        // Old ids are kept so blocks that vanished are also notified; e.g. old blocks A, B and new
        // blocks B, C give root, block:A, block:B, block:C.
        return (oldParents + newParents).distinct()
    }
}

package com.lorbelio.fcemulator.android

/**
 * Two persistent PlayStation memory-card backings.
 *
 * Flush and durable capture serialize against each other so no caller can observe one card before
 * its paired slot has been checkpointed.
 */
internal class PlayStationMemoryCards(private val cards: List<PlayStationCardPersistence>) {
    init {
        require(cards.size == 2)
    }

    internal class Failure(val slot: Int, val error: Throwable)

    /** Flushes every eligible dirty slot without losing a sibling failure. */
    @Synchronized
    fun flush(nowMillis: Long, force: Boolean): List<Failure> =
        cards.mapIndexedNotNull { slot, card ->
            card.flush(nowMillis, force)?.let { Failure(slot, it) }
        }

    /** Copies both raw cards. */
    @Synchronized
    fun snapshots(): Array<ByteArray?> =
        cards.map { it.snapshot() }.toTypedArray()

    /**
     * Captures a durable pair.  A failed flush is not allowed to contribute an in-memory-only card
     * to otherwise persistent state.
     */
    @Synchronized
    fun <T> capture(nowMillis: Long, checkpoint: (primary: ByteArray?, secondary: ByteArray?) -> T): T {
        // A forced flush runs first so the snapshots below match what each slot last persisted.
        val failures = flush(nowMillis, force = true)
        if (failures.isNotEmpty()) {
            // The first slot failure becomes the cause, and every other slot's error is attached
            // as suppressed.
            val primary = PlayStationCardPersistence.SaveFailure(failures.first().error)
            for (failure in failures.drop(1)) primary.addSuppressed(failure.error)
            throw primary
        }
        val (first, second) = snapshots()
        // The checkpoint runs under this lock, so no flush can change a card between the snapshot
        // and the checkpoint.
        return checkpoint(first, second)
    }
}

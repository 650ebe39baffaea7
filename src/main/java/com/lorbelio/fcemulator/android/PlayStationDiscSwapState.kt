/*
 * Runs a disc swap as a state machine over a caller-supplied Drive: begin validates the request
 * and opens the lid, advance counts emulated cycles while the lid stays open and then closes it on
 * the target disc, and cancel abandons the swap. Each transition replaces one immutable Snapshot
 * and bumps its revision, while only cancel bumps generation. No method leaves STOPPED once it is
 * reached.
 */
package com.lorbelio.fcemulator.android

class PlayStationDiscSwapState(discCount: Int, discIndex: Int) {
    /**
     * The code treats a discIndex of -1 as an empty drive, and openLid and closeLid report whether
     * the drive accepted the request.
     */
    interface Drive {
        fun discCount(): Int
        fun discIndex(): Int
        fun openLid(): Boolean
        fun closeLid(target: Int): Boolean
    }

    enum class Phase { READY, WAITING, INSERTED, FAILED, STOPPED }

    enum class Failure {
        NONE,
        INVALID_TARGET,
        OPEN_REJECTED,
        CLOSE_REJECTED,
        INDEX_MISMATCH,
        INVALID_PROGRESS,
        DRIVE_ERROR
    }

    data class Snapshot(
        val phase: Phase,
        val discCount: Int,
        val discIndex: Int,
        val target: Int,
        val failure: Failure,
        val generation: Long,
        val revision: Long
    )

    /**
     * target is -1 whenever no swap is pending.
     */
    private var current = Snapshot(Phase.READY, discCount, discIndex, -1, Failure.NONE, 0L, 0L)
    /**
     * Counts cycles since the lid opened; advance caps it at OPEN_CYCLES when insertion fires.
     */
    var elapsedCycles = 0L
        private set

    fun snapshot(): Snapshot = current

    /**
     * Ignored while WAITING or STOPPED. Fewer than two discs or an out-of-range target fails as
     * INVALID_TARGET. An empty drive (-1) gets the target inserted at once; otherwise the lid is
     * opened and the drive must then report -1 before WAITING is published.
     */
    fun begin(target: Int, drive: Drive): Snapshot = if (current.phase == Phase.WAITING || current.phase == Phase.STOPPED) current else checked(drive, target) {
        elapsedCycles = 0L
        val count = drive.discCount()
        val index = drive.discIndex()
        when {
            count < 2 || target !in 0 until count -> publish(Phase.FAILED, count, index, target, Failure.INVALID_TARGET)
            index == -1 -> insert(target, drive)
            index !in 0 until count -> publish(Phase.FAILED, count, index, target, Failure.INDEX_MISMATCH)
            else -> {
                val opened = drive.openLid()
                val openIndex = drive.discIndex()
                when {
                    !opened -> publish(Phase.FAILED, count, openIndex, target, Failure.OPEN_REJECTED)
                    openIndex != -1 -> publish(Phase.FAILED, count, openIndex, target, Failure.INDEX_MISMATCH)
                    else -> publish(Phase.WAITING, count, openIndex, target)
                }
            }
        }
    }

    /**
     * Only acts in WAITING with nonzero cycles. Comparing cycles against the remaining count
     * cannot overflow: with 50_000_000 elapsed, a step of 803_200 equals the remainder and
     * triggers insertion.
     */
    fun advance(cycles: Long, drive: Drive): Snapshot = if (current.phase != Phase.WAITING || cycles == 0L) current else checked(drive, current.target) {
        when {
            cycles < 0L -> publish(Phase.FAILED, current.discCount, drive.discIndex(), current.target, Failure.INVALID_PROGRESS)
            drive.discIndex() != -1 -> publish(Phase.FAILED, current.discCount, drive.discIndex(), current.target, Failure.INDEX_MISMATCH)
            cycles >= OPEN_CYCLES - elapsedCycles -> {
                elapsedCycles = OPEN_CYCLES
                insert(current.target, drive)
            }
            else -> {
                elapsedCycles += cycles
                current
            }
        }
    }

    /**
     * Works from any phase but STOPPED and swallows RuntimeException from the drive reads. It
     * starts a new generation with no target.
     */
    fun cancel(drive: Drive, stopped: Boolean): Snapshot {
        if (current.phase == Phase.STOPPED) return current
        elapsedCycles = 0L
        val count = try { drive.discCount() } catch (_: RuntimeException) { current.discCount }
        val index = try { drive.discIndex() } catch (_: RuntimeException) { UNKNOWN_INDEX }
        return Snapshot(if (stopped) Phase.STOPPED else Phase.READY, count, index, -1, Failure.NONE, current.generation + 1L, current.revision + 1L).also { current = it }
    }

    private fun insert(target: Int, drive: Drive): Snapshot {
        val closed = drive.closeLid(target)
        val index = drive.discIndex()
        // Success needs both an accepted close and the drive then reporting the target index.
        val success = closed && index == target
        return publish(
            if (success) Phase.INSERTED else Phase.FAILED,
            drive.discCount(),
            index,
            target,
            when {
                !closed -> Failure.CLOSE_REJECTED
                index != target -> Failure.INDEX_MISMATCH
                else -> Failure.NONE
            }
        )
    }

    /**
     * Any RuntimeException from the drive becomes FAILED with DRIVE_ERROR, keeping the last known
     * disc count. UNKNOWN_INDEX marks an index that could not be read either.
     */
    private inline fun checked(drive: Drive, target: Int, action: () -> Snapshot): Snapshot = try {
        action()
    } catch (_: RuntimeException) {
        val index = try { drive.discIndex() } catch (_: RuntimeException) { UNKNOWN_INDEX }
        publish(Phase.FAILED, current.discCount, index, target, Failure.DRIVE_ERROR)
    }

    private fun publish(phase: Phase, count: Int, index: Int, target: Int, failure: Failure = Failure.NONE): Snapshot =
        Snapshot(phase, count, index, target, failure, current.generation, current.revision + 1L).also { current = it }

    companion object {
        // Cycles the lid stays open before the target disc is inserted.
        const val OPEN_CYCLES = 50_803_200L
        const val UNKNOWN_INDEX = -2
    }
}

package com.lorbelio.fcemulator.android

/**
 * Turns short one- and two-finger taps into PAD button masks. The owner
 * tracks only the number of fingers that were down together.
 */
class SaturnTouchGesture {
    private var down = 0
    private var fingers = 0
    private var start = 0L
    private var travel = 0f
    private var spoiled = false

    fun began(timeMillis: Long) {
        // Gesture state resets only when the first finger goes down. Later fingers join the same
        // gesture.
        if (down == 0) {
            start = timeMillis
            travel = 0f
            fingers = 0
            spoiled = false
        }
        down++
        fingers++
    }

    fun moved(distance: Float) {
        travel += distance
        // Travel adds up over all moves, so several small moves past 10 in total also spoil the
        // tap.
        if (travel > 10f) spoiled = true
    }

    /** Returns a PAD mask only for a short, uncancelled tap that barely moved. */
    fun ended(timeMillis: Long, cancelled: Boolean): Int {
        if (down <= 0) return 0
        down--
        spoiled = spoiled || cancelled
        // A mask is produced only when the last finger lifts.
        if (down != 0 || spoiled) return 0
        val elapsed = timeMillis - start
        // Negative elapsed time is rejected as well as anything over 300 ms.
        if (elapsed !in 0..300) return 0
        return when (fingers) {
            1 -> 256
            2 -> 512
            else -> 0
        }
    }

    fun clear() {
        down = 0
        fingers = 0
        spoiled = true
    }
}

/*
 * Keeps a speed level clamped to 0..9 that starts at 6 and resets to 6. Example: speed 8 stepped
 * by +3 gives 9.
 */
package com.lorbelio.fcemulator.android

import kotlin.ranges.coerceIn

internal class Atari5200SpeedTracker {
    var speed = MISSION_START
        private set

    fun step(delta: Int): Int {
        speed = (speed + delta).coerceIn(0, 9)
        return speed
    }

    fun reset() {
        speed = MISSION_START
    }

    companion object {
        const val MISSION_START = 6
    }
}

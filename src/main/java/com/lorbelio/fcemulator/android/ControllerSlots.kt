/*
 * Hands each input device the lowest free controller slot and keeps it until the device is
 * released, cleared or the player count drops below it; the methods are synchronized so lookups
 * from several threads share one map.
 */
package com.lorbelio.fcemulator.android

import kotlin.math.max
import kotlin.math.min

/** Maps Android input devices to stable emulator controller slots. */
class ControllerSlots {
    private var playerCount = DEFAULT_PLAYER_COUNT
    private val assignments = LinkedHashMap<Int, Int>()

    companion object {
        private const val DEFAULT_PLAYER_COUNT = 4
    }

    @Synchronized
    fun setPlayerCount(count: Int) {
        // Clamps to 1..6 (0 becomes 1, 8 becomes 6); devices holding a dropped slot get a new one
        // on their next lookup.
        playerCount = max(1, min(6, count))
        assignments.values.removeAll { it >= playerCount }
    }

    @Synchronized
    fun slotFor(deviceId: Int): Int {
        if (deviceId < 0) return 0
        assignments[deviceId]?.let { return it }
        val used = BooleanArray(playerCount)
        assignments.values.forEach { used[it] = true }
        for (slot in 0 until playerCount) {
            if (!used[slot]) {
                assignments[deviceId] = slot
                return slot
            }
        }
        // Every slot is taken, so the device shares slot 0 and stays unassigned.
        return 0
    }

    @Synchronized
    fun release(deviceId: Int): Int = assignments.remove(deviceId) ?: -1

    @Synchronized
    fun clear() {
        assignments.clear()
    }
}

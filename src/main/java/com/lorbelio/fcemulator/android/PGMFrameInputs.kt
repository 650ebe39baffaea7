/*
 * Stores the latest four player words and turns coin presses into queued pulses. update counts
 * each newly pressed coin control. sample runs once per frame: it copies the players out and emits
 * at most one pulse per control. It falls back to the held coin state when nothing is queued.
 */
package com.lorbelio.fcemulator.android

internal class PGMFrameInputs {
    private val players = IntArray(4)
    private val pendingCoins = LongArray(4)
    private var heldCoins = 0
    private var emittedCoins = 0

    fun update(values: IntArray?, coins: Int) {
        // Coins may use only the low four bits, and each player only the low nine.
        require(values?.size == 4 && coins and 0x0F.inv() == 0) {
            "Invalid PGM inputs"
        }
        for (value in values) {
            require(value and 0x01FF.inv() == 0) { "Invalid PGM player" }
        }
        // Bits that are set now but were not held before, i.e. rising edges.
        val newlyPressed = coins and heldCoins.inv()
        // Overflow is checked for all controls before any state changes, so a throw leaves every
        // field as it was.
        for (control in 0..3) {
            if (newlyPressed and (1 shl control) != 0 &&
                pendingCoins[control] == Long.MAX_VALUE
            ) {
                throw IllegalStateException("PGM coin queue overflow")
            }
        }
        System.arraycopy(values, 0, players, 0, players.size)
        for (control in 0..3) {
            if (newlyPressed and (1 shl control) != 0) {
                pendingCoins[control]++
            }
        }
        heldCoins = coins
    }

    fun sample(output: IntArray?): Int {
        require(output?.size == 4) { "Invalid PGM input output" }
        System.arraycopy(players, 0, output, 0, players.size)
        var coins = 0
        for (control in 0..3) {
            val bit = 1 shl control
            val pending = pendingCoins[control]
            if (pending != 0L) {
                // Queued coins are emitted as one-frame pulses with a released frame in between.
                if (emittedCoins and bit == 0) {
                    coins = coins or bit
                    pendingCoins[control] = pending - 1
                }
            } else {
                coins = coins or (heldCoins and bit)
            }
        }
        emittedCoins = coins
        return coins
    }

    fun clear() {
        java.util.Arrays.fill(players, 0)
        java.util.Arrays.fill(pendingCoins, 0L)
        heldCoins = 0
        emittedCoins = 0
    }
}

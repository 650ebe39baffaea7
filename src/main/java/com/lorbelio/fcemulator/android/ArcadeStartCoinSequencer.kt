/*
 * Turns a fresh START press into a scripted coin-then-start input sequence for up to six player
 * slots. apply is meant to be called once per frame. It records START edges through update, then
 * rewrites a copy of the input words, leaving raw untouched. Slots beyond six pass through
 * unchanged, and reset clears all slot state.
 */
package com.lorbelio.fcemulator.android

class ArcadeStartCoinSequencer {
    private val previousStart = BooleanArray(PlayerSlots)
    private val remaining = IntArray(PlayerSlots)

    fun update(raw: IntArray) {
        for (slot in raw.indices) {
            if (slot >= previousStart.size) {
                break
            }
            val startPressed = raw[slot] and START_BUTTON != 0
            // Only a rising edge loads the countdown, so holding START does not retrigger it,
            // while a new press during a sequence restarts it at 66.
            if (startPressed && !previousStart[slot]) {
                remaining[slot] = TOTAL_FRAMES
            }
            previousStart[slot] = startPressed
        }
    }

    fun apply(raw: IntArray): IntArray {
        update(raw)
        val output = raw.copyOf()
        for (slot in output.indices) {
            if (slot >= remaining.size) {
                break
            }
            val startPressed = raw[slot] and START_BUTTON != 0
            if (remaining[slot] > 0) {
                output[slot] = output[slot] and INJECTED_BUTTONS.inv()
                // With 66 total frames, remaining values 66 to 61 emit COIN, 60 to 7 emit neither
                // bit, and 6 to 1 emit START. The press frame already gets COIN because update ran
                // first.
                if (remaining[slot] > TOTAL_FRAMES - COIN_FRAMES) {
                    output[slot] = output[slot] or COIN_BUTTON
                } else if (remaining[slot] <= START_FRAMES) {
                    output[slot] = output[slot] or START_BUTTON
                }
                remaining[slot]--
            } else if (startPressed) {
                // Outside a running sequence, a held START clears the coin bit.
                output[slot] = output[slot] and COIN_BUTTON.inv()
            }
        }
        return output
    }

    fun reset() {
        previousStart.fill(false)
        remaining.fill(0)
    }

    companion object {
        private const val PlayerSlots = 6
        private const val START_BUTTON = 1 shl 10
        private const val COIN_BUTTON = 1 shl 12
        private const val COIN_FRAMES = 6
        private const val NEUTRAL_FRAMES = 54
        private const val START_FRAMES = 6
        private const val TOTAL_FRAMES = COIN_FRAMES + NEUTRAL_FRAMES + START_FRAMES
        private const val INJECTED_BUTTONS = START_BUTTON or COIN_BUTTON
    }
}

/*
 * Holds button and motion bit masks for two SNES player slots and merges them on read. key sets or
 * clears one bit at a time, motion replaces a whole mask, and player or copyPlayers ORs the two,
 * so a bit set by either source reads as pressed.
 */
package com.lorbelio.fcemulator.android

internal class SNESInputState {
    private val keys = IntArray(2)
    private val motion = IntArray(2)

    fun key(slot: Int, bit: Int, pressed: Boolean) {
        requireSlot(slot)
        // Exactly one bit inside the valid key range.
        if (bit == 0 || bit and VALID_MASK.inv() != 0 || bit and (bit - 1) != 0) throw IllegalArgumentException("Invalid SNES key bit")
        if (pressed) keys[slot] = keys[slot] or bit else keys[slot] = keys[slot] and bit.inv()
    }

    fun motion(slot: Int, mask: Int) {
        requireSlot(slot)
        // A zero mask is valid and releases every motion bit for the slot.
        if (mask and MOTION_MASK.inv() != 0) throw IllegalArgumentException("Invalid SNES motion mask")
        motion[slot] = mask
    }

    fun player(slot: Int): Int {
        requireSlot(slot)
        return keys[slot] or motion[slot]
    }

    fun copyPlayers(output: IntArray?) {
        if (output == null || output.size != 2) throw IllegalArgumentException("Invalid SNES input output")
        output[0] = player(0)
        output[1] = player(1)
    }

    fun clearSlot(slot: Int) {
        requireSlot(slot)
        keys[slot] = 0
        motion[slot] = 0
    }

    fun clear() {
        keys.fill(0)
        motion.fill(0)
    }

    private companion object {
        const val VALID_MASK = 0xFFF
        const val MOTION_MASK = 0x30F

        /**
         * Slots outside 0..1 throw IllegalArgumentException.
         */
        fun requireSlot(slot: Int) {
            if (slot !in 0..1) throw IllegalArgumentException("Invalid SNES player slot")
        }
    }
}

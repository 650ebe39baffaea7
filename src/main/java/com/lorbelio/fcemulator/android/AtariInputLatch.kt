package com.lorbelio.fcemulator.android

/**
 * Held-versus-latched input state for the Atari platforms. Momentary actions
 * are latched until [consume] reports them.
 */
class AtariInputLatch(players: Int, private val latchable: Int) {
    private val held = IntArray(players)
    private val latched = IntArray(players)

    /** Sets one player's complete desired mask, retaining momentary actions. */
    fun set(player: Int, mask: Int) {
        // Out-of-range players are ignored rather than throwing.
        if (player < 0 || player >= held.size) return
        held[player] = mask
        // Only latchable bits accumulate. A press released before the next consume is still
        // reported once.
        latched[player] = latched[player] or (latchable and mask)
    }

    /** Consumes held controls and pending latch edges in one frame boundary. */
    fun consume(): IntArray {
        val out = IntArray(held.size) { player -> held[player] or latched[player] }
        // Latches last for one report; held bits persist until the next set or clear.
        latched.fill(0)
        return out
    }

    /** Clears stale edges while retaining only caller-declared continuous held bits. */
    fun clear(keepHeld: Int = 0) {
        latched.fill(0)
        for (player in held.indices) held[player] = held[player] and keepHeld
    }

    companion object {
        const val ATARI2600 = -3073

        const val ATARI5200 = 0x37FFF

        const val ATARI7800 = -2049
    }
}

package com.lorbelio.fcemulator.android

/**
 * Replays scripted Atari 5200 keypad presses, one queued sequence at a time.
 * A sequence is either one tapped key or two keys pressed in turn with a
 * release between them; every sequence ends with a release, so repeating the
 * same key still produces clean edges.
 */
class Atari5200KeyMacroPlayer {
    private class Step(val keys: Int, var frames: Int)

    private val sequences = ArrayList<ArrayList<Step>>()

    val isIdle: Boolean
        get() = sequences.isEmpty()

    fun enqueue(keys: List<Int>) {
        if (sequences.size >= MAXIMUM_QUEUED) return
        val steps = ArrayList<Step>()
        Companion.steps(keys).forEach { (mask, frames) -> steps.add(Step(mask, frames)) }
        if (steps.isEmpty()) return
        sequences.add(steps)
    }

    /** Returns the key mask for the next frame; zero means no key is held. */
    fun nextFrame(): Int {
        if (sequences.isEmpty()) return 0
        val step = sequences[0][0]
        val keys = step.keys
        step.frames -= 1
        if (step.frames <= 0) {
            sequences[0].removeAt(0)
            if (sequences[0].isEmpty()) sequences.removeAt(0)
        }
        return keys
    }

    fun clear() = sequences.clear()

    companion object {
        const val MAXIMUM_QUEUED = 4
        const val LEAD_FRAMES = 6
        const val KEY_FRAMES = 20
        const val TAP_FRAMES = 6
        const val GAP_FRAMES = 14
        const val TAP_COOLDOWN_FRAMES = 10
        const val COOLDOWN_FRAMES = 30

        @JvmStatic
        fun steps(keys: List<Int>): List<Pair<Int, Int>> = when (keys.size) {
            1 -> listOf(keys[0] to TAP_FRAMES, 0 to TAP_COOLDOWN_FRAMES)
            2 -> listOf(
                keys[0] to LEAD_FRAMES,
                0 to GAP_FRAMES,
                keys[1] to KEY_FRAMES,
                0 to COOLDOWN_FRAMES,
            )
            else -> emptyList()
        }
    }
}

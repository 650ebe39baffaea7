package com.lorbelio.fcemulator.android

/**
 * Auto-fire for A and B: a held turbo button is pressed for two frames and released for two,
 * about 15 presses a second. Each player's rhythm starts at the frame its turbo was first held,
 * so a short tap still fires at once.
 *
 * setMasks runs on the main thread and apply on the frame thread, hence the lock.
 */
internal class NesTurbo {
    private val masks = IntArray(4)
    private val startedAt = LongArray(4)

    @Synchronized
    fun setMasks(masks: IntArray, frameCount: Long) {
        for (player in 0..3) {
            val mask = masks.getOrElse(player) { 0 } and TURBO_BUTTONS
            if (this.masks[player] == 0 && mask != 0) startedAt[player] = frameCount
            this.masks[player] = mask
        }
    }

    /**
     * ORs the turbo buttons that are in their pressed phase into the packed four-player masks,
     * one byte per player.
     */
    @Synchronized
    fun apply(packed: Long, frameCount: Long): Long {
        var result = packed
        for (player in 0..3) {
            val mask = masks[player]
            if (mask == 0) continue
            if ((frameCount - startedAt[player]) / PHASE_FRAMES % 2 == 0L) {
                result = result or (mask.toLong() shl (player * 8))
            }
        }
        return result
    }

    private companion object {
        const val TURBO_BUTTONS = NativeNes.BUTTON_A or NativeNes.BUTTON_B
        const val PHASE_FRAMES = 2L
    }
}

/*
 * Converts Android stick, trigger and button readings into integers for arcade inputs: absolute
 * positions, pedal levels, signed offsets, dial deltas in tenths, and direction bits. Every
 * function is stateless, and most clamp the axis to -1..1 before scaling, so out-of-range input
 * saturates.
 */
package com.lorbelio.fcemulator.android

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ArcadeAnalogMapping {
    @JvmStatic
    fun outRunSteering(axis: Float): Int = Math.round(128f + clamp(axis) * 96f)
    @JvmStatic
    fun pedal(value: Float): Int = Math.round(clamp01(value) * 255f)
    @JvmStatic
    fun aceHandX(axis: Float): Int = Math.round(128f + clamp(axis) * 127f)
    @JvmStatic
    fun aceHandYFromAndroid(androidY: Float): Int = Math.round(4f - clamp(androidY) * 3f)
    /**
     * X is negated while aceTrackYFromAndroid is not, so 0.5 gives -15 here but 15 there.
     */
    @JvmStatic
    fun aceTrackX(axis: Float): Int = Math.round(-clamp(axis) * 30f)
    @JvmStatic
    fun aceTrackYFromAndroid(androidY: Float): Int = Math.round(clamp(androidY) * 30f)

    /** CPS1 キーダイヤルの 1 回あたりの変化量 (1/10 単位)。 */
    const val CPS1_DIAL_KEY_TENTHS = 200

    @JvmStatic
    fun cps1DialDeltaTenths(rightStickX: Float, buttons: Int): Int {
        val stick = rightStickX.coerceIn(-1f, 1f)
        // A stick past the 0.08 deadzone overrides the keys, with its sign flipped: stick 0.5
        // gives -100 and full left gives 200.
        if (abs(stick) >= 0.08f) return Math.round(-stick * CPS1_DIAL_KEY_TENTHS)
        val rightKey = buttons and 0x40 != 0
        val leftKey = buttons and 0x80 != 0
        // Both key bits or neither cancel to 0; 0x40 alone gives +200 and 0x80 alone gives -200.
        if (rightKey == leftKey) return 0
        val direction = if (rightKey) 1 else -1
        return direction * CPS1_DIAL_KEY_TENTHS
    }

    @JvmStatic
    fun systemCDialAnalogDeltaTenths(axis: Float): Int {
        val value = clamp(axis)
        if (abs(value) < 0.08f) return 0
        // The magnitude is rounded before the sign is applied, so equal tilts give equal sizes,
        // e.g. ±0.5 gives ±24, at most ±48.
        return if (value < 0f) -Math.round(-value * 48f) else Math.round(value * 48f)
    }

    @JvmStatic
    fun systemCDialDigitalDeltaTenths(direction: Int): Int =
        when {
            direction < 0 -> -45
            direction > 0 -> 45
            else -> 0
        }

    @JvmStatic
    fun dialDeltaTenths(keyTenths: Int, stickTenths: Int, axis: Float, buttons: Int): Int {
        val stick = clamp(axis)
        if (kotlin.math.abs(stick) >= 0.08f) {
            // The stick keeps its sign here: stick -0.5 with stickTenths 40 gives -20.
            return Math.round(kotlin.math.abs(stick) * stickTenths).toLong()
                .let { if (stick < 0f) -it else it }.toInt()
        }
        val right = buttons and 2 != 0
        val left = buttons and 1 != 0
        if (right == left) return 0
        // Mask 2 alone gives -keyTenths and mask 1 alone gives +keyTenths.
        return if (right) -keyTenths else keyTenths
    }

    /** right stick を上下左右へ外接する 8 方向入力へ変換する。 */
    @JvmStatic
    fun twinStickFireBits(rightStickX: Float, rightStickYDown: Float): Int {
        // Input is not clamped, but each ±0.5 threshold leaves a dead band. A diagonal sets two
        // bits, e.g. up-left sets bits 7 and 6.
        var bits = 0
        if (rightStickYDown < -0.5f) bits = bits or (1 shl 7)
        if (rightStickYDown > 0.5f) bits = bits or (1 shl 4)
        if (rightStickX < -0.5f) bits = bits or (1 shl 6)
        if (rightStickX > 0.5f) bits = bits or (1 shl 5)
        return bits
    }

    private fun clamp(value: Float) = max(-1f, min(1f, value))
    private fun clamp01(value: Float) = max(0f, min(1f, value))
}

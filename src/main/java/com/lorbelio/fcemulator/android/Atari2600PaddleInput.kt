/*
 * Keeps four paddle positions, two per player, in 0..1 starting at 0.5, and moves them once per
 * frame from the latest input. The setters only record analog deltas, hat direction and left/right
 * buttons; advanceFrame applies them and returns positions scaled to 0..65535. setAbsolute
 * overrides a player's pair directly. Digital and hat input move only the first paddle of each
 * pair.
 */
package com.lorbelio.fcemulator.android

import kotlin.math.abs
import kotlin.math.roundToInt

class Atari2600PaddleInput {
    private val position = FloatArray(4) { 0.5f }
    private val repeat = FloatArray(4)
    private val previouslyHeld = BooleanArray(4)
    private val axisDelta = IntArray(4)
    private val hatDirection = IntArray(2)
    private val left = BooleanArray(2)
    private val right = BooleanArray(2)

    fun setAxes(player: Int, first: Float, second: Float) {
        if (player !in 0..1) return
        // Deflection becomes a per-frame step: full 1.0 gives 32767 / 50 = 655, moving the
        // position by 655 / 65536, about 0.01, each frame.
        axisDelta[player * 2] = signedAxis(first) / 50
        axisDelta[player * 2 + 1] = signedAxis(second) / 50
    }

    fun setHat(player: Int, axis: Float) {
        if (player !in 0..1) return
        // Hat values below -0.45 count as left, which raises the position; values above 0.45 count
        // as right.
        hatDirection[player] = when {
            axis < -0.45f -> 1
            axis > 0.45f -> -1
            else -> 0
        }
    }

    fun setDigital(player: Int, leftHeld: Boolean, rightHeld: Boolean) {
        if (player !in 0..1) return
        left[player] = leftHeld
        right[player] = rightHeld
    }

    fun setAbsolute(player: Int, first: Int, second: Int) {
        if (player !in 0..1) return
        // Releasing first drops the held state and the ramp, so digital input does not keep
        // pushing the newly set position.
        release(player)
        position[player * 2] = first.coerceIn(0, 65535) / 65535f
        position[player * 2 + 1] = second.coerceIn(0, 65535) / 65535f
    }

    fun release(player: Int) {
        if (player !in 0..1) return
        left[player] = false
        right[player] = false
        hatDirection[player] = 0
        for (axis in player * 2..player * 2 + 1) {
            axisDelta[axis] = 0
            previouslyHeld[axis] = false
            repeat[axis] = 0f
        }
    }

    fun advanceFrame(): IntArray {
        for (index in position.indices) {
            // Held digital input accelerates: the first held frame uses repeat 0 and each later
            // frame adds RAMP, so repeat reaches STEP, ten times RAMP, on the eleventh held frame.
            if (previouslyHeld[index]) {
                repeat[index] = minOf(STEP, repeat[index] + RAMP)
            } else {
                repeat[index] = 0f
            }
            val player = index / 2
            val axis = index % 2
            val leftActive = axis == 0 && (left[player] || hatDirection[player] > 0)
            val rightActive = axis == 0 && (right[player] || hatDirection[player] < 0)
            val axisValue = axisDelta[index]
            // Opposing inputs cancel: left with right, or a button against an axis pushing the
            // other way, leave the position unchanged and reset the ramp.
            val conflict = leftActive && rightActive ||
                (leftActive && axisValue > 0) ||
                (rightActive && axisValue < 0)
            previouslyHeld[index] = !conflict && (leftActive || rightActive)
            if (!conflict) {
                if (previouslyHeld[index]) {
                    position[index] = (
                        position[index] + if (leftActive) repeat[index] else -repeat[index]
                    ).coerceIn(0f, 1f)
                } else {
                    position[index] = (position[index] - axisValue / 65536f)
                        .coerceIn(0f, 1f)
                }
            }
        }
        // Scaling rounds, so the starting 0.5 becomes 32768.
        return IntArray(position.size) { index ->
            (position[index] * 65535f).roundToInt().coerceIn(0, 65535)
        }
    }

    companion object {
        private const val RAMP = 0.0024414062f
        private const val STEP = 0.024414062f

        @JvmStatic
        fun centeredAxis(value: Float, flat: Float?): Float {
            if (value.isInfinite() || value.isNaN()) return 0f
            val raw = value.coerceIn(-1f, 1f)
            // Without a usable device flat, fall back to a fixed dead zone on the scaled axis.
            val safeFlat = flat?.takeIf { it.isFinite() && it in 0f..<1f }
                ?: return if (abs(signedAxis(raw)) < 4_915) 0f else raw
            // A flat is used only if it is finite and in [0, 1), and then it is a strict
            // threshold: with flat 0.1, a value of 0.1 reads as 0 and 0.11 passes through
            // unscaled.
            return if (abs(raw) > safeFlat) raw else 0f
        }

        private fun signedAxis(value: Float): Int {
            if (value.isInfinite() || value.isNaN()) return 0
            val raw = value.coerceIn(-1f, 1f) * 32_767f
            return if (raw >= 0f) (raw + 0.5f).toInt() else -((-raw + 0.5f).toInt())
        }
    }
}

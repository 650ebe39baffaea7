/*
 * Merges touch drags, absolute aim positions, pad directions and analog sticks into per-frame
 * pointer output. move, aim, button and tap only update state. take, called once per frame, drains
 * whole pixels of touch motion, adds gamepad motion, moves the gamepad aim point and counts down
 * button pulses. pointerAims freezes the aim point after an absolute aim until device 8 reports
 * motion, and clear resets everything except the last aim point.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

/**
 * Sega Saturn 指针类输入：合并触控位移与手柄摇杆/方向键，
 * 生成相对位移、绝对瞄点与按钮状态。
 */
class SaturnPointerInput {
    private val pulses = IntArray(16)
    private var held = 0
    private var pendingX = 0f
    private var pendingY = 0f
    private var residualX = 0f
    private var residualY = 0f
    private var aimX = 0.5f
    private var aimY = 0.5f
    private var pointerAims = false
    private var offscreen = false

    /** 仅在由手柄瞄准时返回准星（高 16 位为 y，低 16 位为 x），否则返回 -1。 */
    fun crosshair(): Int = when {
        pointerAims || offscreen -> -1
        else -> (fraction(aimY) shl 16) or fraction(aimX)
    }

    fun move(dx: Float, dy: Float, pictureWidth: Float) {
        if (dx.isInfinite() || dx.isNaN() || dy.isInfinite() || dy.isNaN() ||
            pictureWidth.isInfinite() || pictureWidth.isNaN()
        ) return
        // Widths below 160 count as 160, so the scale is at most 2; a 640-wide picture halves each
        // drag.
        val scale = BASE_VIEW_WIDTH / pictureWidth.coerceAtLeast(BASE_VIEW_WIDTH / 2f)
        pendingX = (pendingX + dx * scale).coerceIn(-32767f, 32767f)
        pendingY = (pendingY + dy * scale).coerceIn(-32767f, 32767f)
    }

    /** 只处理 POINTER_BUTTONS 中的位。 */
    fun button(bit: Int, pressed: Boolean) {
        // For example, with 0x100 held, pressing 0x300 pulses only 0x200, and a release clears
        // only the given bits.
        val relevant = bit and POINTER_BUTTONS
        // 只有从松开变为按下的位才额外产生一次脉冲。
        if (pressed) tap(held.inv() and relevant)
        held = if (pressed) {
            held or relevant
        } else {
            held and relevant.inv()
        }
    }

    /** 让指定按钮在随后 6 次 take 中保持按下。 */
    fun tap(bit: Int) {
        // Bits outside POINTER_BUTTONS are ignored, so only pulse indices 8 to 11 are ever set.
        for (index in pulses.indices) {
            if (bit and POINTER_BUTTONS and (1 shl index) != 0) {
                pulses[index] = 6
            }
        }
    }

    /** 绝对屏标为归一化 [0, 1) 坐标；越界是显式离屏，不得静默夹到边缘。 */
    fun aim(x: Float, y: Float) {
        pointerAims = true
        offscreen = x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN() ||
            x < 0f || y < 0f || x >= 1f || y >= 1f
        // An offscreen aim keeps the previous point, so the crosshair and screen output report -1
        // instead of an edge.
        if (!offscreen) {
            aimX = x
            aimY = y
        }
    }

    fun clear() {
        pendingX = 0f
        pendingY = 0f
        residualX = 0f
        residualY = 0f
        held = 0
        pulses.fill(0)
        pointerAims = false
        offscreen = false
    }

    /** 写入 [x, y, screenX, screenY, buttons]。 */
    fun take(device: Int, pad: Int, analog: Int, output: IntArray) {
        var dx = axis(analog and 0xff)
        var dy = axis((analog ushr 8) and 0xff)
        if (pad and 0x40 != 0) dx--
        if (pad and 0x80 != 0) dx++
        if (pad and 0x10 != 0) dy--
        if (pad and 0x20 != 0) dy++
        dx = dx.coerceIn(-1f, 1f)
        dy = dy.coerceIn(-1f, 1f)

        // 手柄位移按每帧固定像素累计，小数部分留到下一帧。
        val accumulatedX = dx * GAMEPAD_PIXELS_PER_FRAME + residualX
        val accumulatedY = dy * GAMEPAD_PIXELS_PER_FRAME + residualY
        val gamepadX = accumulatedX.toInt()
        val gamepadY = accumulatedY.toInt()
        residualX = if (dx == 0f) 0f else accumulatedX - gamepadX
        residualY = if (dy == 0f) 0f else accumulatedY - gamepadY
        // toInt truncates toward zero, so a pending -2.7 moves -2 and leaves -0.7 pending.
        val touchX = pendingX.toInt()
        val touchY = pendingY.toInt()
        pendingX -= touchX
        pendingY -= touchY
        output[0] = (touchX + gamepadX).coerceIn(-32768, 32767)
        output[1] = (touchY + gamepadY).coerceIn(-32768, 32767)
        // Other devices leave an absolute aim in place.
        if (device == 8 && (dx != 0f || dy != 0f)) pointerAims = false
        if (!pointerAims) {
            // At full deflection the aim crosses the whole range in 50 frames; the 0.9999 cap
            // keeps fraction from returning -1.
            aimX = (aimX + dx / GAMEPAD_AIM_FRAMES).coerceIn(0f, 0.9999f)
            aimY = (aimY + dy / GAMEPAD_AIM_FRAMES).coerceIn(0f, 0.9999f)
            offscreen = false
        }
        output[2] = if (offscreen) -1 else fraction(aimX)
        output[3] = if (offscreen) -1 else fraction(aimY)

        // A tap stays set for six take calls, even if the button is released sooner.
        var buttons = held
        for (index in pulses.indices) {
            if (pulses[index] > 0) {
                buttons = buttons or (1 shl index)
                pulses[index]--
            }
        }
        output[4] = buttons
    }

    companion object {
        const val POINTER_BUTTONS = 0xf00
        private const val BASE_VIEW_WIDTH = 320f
        private const val GAMEPAD_PIXELS_PER_FRAME = 6f
        private const val GAMEPAD_AIM_FRAMES = 50f

        private fun axis(value: Int): Float {
            val delta = value - 128
            // Values within 25 of 128 are a dead zone; 255 gives 1.0, and 0 is clamped to -1.
            return if (kotlin.math.abs(delta) <= 25) 0f else (delta / 127f).coerceIn(-1f, 1f)
        }

        @JvmStatic
        fun fraction(value: Float): Int =
            if (value.isInfinite() || value.isNaN() || value < 0f || value >= 1f) -1
            else (value * 65536).toInt().coerceIn(0, 65535)
    }
}

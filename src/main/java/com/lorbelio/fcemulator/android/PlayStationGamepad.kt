/*
 * Translates Android key events and stick axes into a PlayStation controller button mask and
 * packed analog bytes.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PlayStationGamepad {
    @JvmStatic
    fun map(event: KeyEvent): Int =
        map(event.keyCode, event.source, GamepadMapping.labelsNintendo(event))

    /**
     * Shoulder, stick-click and centre keys map directly, and keyboard sources then get a few
     * letter shortcuts. Anything else goes through GamepadMapping's gameplay action, whose
     * single-bit result is rebased into this layout, with 256 and 2048 sharing one bit. Unmapped
     * codes yield 0.
     */
    @JvmStatic
    fun map(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
        when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_L1 -> return 0
            KeyEvent.KEYCODE_BUTTON_R1 -> return 1 shl 3
            KeyEvent.KEYCODE_BUTTON_L2 -> return 1 shl 10
            KeyEvent.KEYCODE_BUTTON_R2 -> return 1 shl 11
            KeyEvent.KEYCODE_BUTTON_THUMBL -> return 1 shl 8
            KeyEvent.KEYCODE_BUTTON_THUMBR -> return 1 shl 9
            KeyEvent.KEYCODE_DPAD_CENTER -> return 1 shl 14
        }
        if (GamepadMapping.isKeyboardSource(source)) {
            when (keyCode) {
                KeyEvent.KEYCODE_A -> return 1 shl 14
                KeyEvent.KEYCODE_W -> return 1 shl 12
                KeyEvent.KEYCODE_D -> return 1 shl 13
                KeyEvent.KEYCODE_E -> return 1 shl 10
                KeyEvent.KEYCODE_Q -> return 1 shl 15
                KeyEvent.KEYCODE_R -> return 1 shl 11
            }
        }
        return when (GamepadMapping.mapGameplayAction(keyCode, source, nintendoLabels)) {
            1 -> 1 shl 4
            2 -> 1 shl 6
            4 -> 1 shl 7
            8 -> 1 shl 5
            16 -> 1 shl 14
            32 -> 1 shl 13
            64 -> 1 shl 15
            128 -> 1 shl 12
            256, 2048 -> 1 shl 3
            512 -> 1
            4096 -> 1 shl 10
            8192 -> 1 shl 11
            else -> 0
        }
    }

    /**
     * Maps -1..1 onto 0..255 with 128 as centre: 0 gives 127.5, rounded to 128, and 0.5 gives
     * 191.25, rounded to 191. NaN falls back to 0x80, the same centre.
     */
    @JvmStatic
    fun stickByte(value: Float): Int {
        if (value.isNaN()) return 0x80
        val clamped = max(-1f, min(1f, value))
        return max(0, min(255, ((clamped + 1f) * 127.5f).roundToInt()))
    }

    /**
     * Left X lands in bits 0-7, left Y in 8-15, right X in 16-23 and right Y in 24-31, so the Int
     * is negative when right Y is 128 or more.
     */
    @JvmStatic
    fun packSticks(leftX: Float, leftY: Float, rightX: Float, rightY: Float): Int =
        stickByte(leftX) or (stickByte(leftY) shl 8) or
            (stickByte(rightX) shl 16) or (stickByte(rightY) shl 24)
}

/*
 * Turns Android key events into a button bit mask for the Game Boy Advance core. The event
 * overload reads the key code, source and Nintendo-label flag and defers to the second overload.
 * Shoulder keys, d-pad centre and, for keyboards only, four letter keys are matched first; every
 * other key goes through GamepadMapping.mapGameplayAction, whose single-bit results are moved to
 * different bit positions.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent

internal object GameBoyAdvanceGamepad {
    @JvmStatic
    fun map(event: KeyEvent): Int {
        return map(
            event.keyCode,
            event.source,
            GamepadMapping.labelsNintendo(event)
        )
    }

    // 把按键映射为 GBA 按键位掩码；未映射的按键返回 0。
    @JvmStatic
    fun map(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
        // L1 returns 0 here, so it sets no bit and never reaches the general mapping.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            return 0
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            return 1 shl 10
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            return 1 shl 8
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            return 1 shl 9
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return 1 shl 4
        }
        // Letter keys count only when the source is a keyboard; A gives 1 shl 4 = 16, the same bit
        // as DPAD_CENTER.
        if (GamepadMapping.isKeyboardSource(source)) {
            if (keyCode == KeyEvent.KEYCODE_A) {
                return 1 shl 4
            }
            if (keyCode == KeyEvent.KEYCODE_Q) {
                return 1 shl 8
            }
            if (keyCode == KeyEvent.KEYCODE_D) {
                return 1 shl 5
            }
            if (keyCode == KeyEvent.KEYCODE_E) {
                return 1 shl 9
            }
        }
        // Several results share a bit: 256 and 2048 both give 1 shl 10 = 1024 like R1, 4096 gives
        // 256 like L2, and 8192 gives 512 like R2; unlisted results give 0.
        return when (
            GamepadMapping.mapGameplayAction(keyCode, source, nintendoLabels)
        ) {
            1 -> 1 shl 3
            2 -> 1 shl 2
            4 -> 1 shl 1
            8 -> 1 shl 0
            16 -> 1 shl 5
            32 -> 1 shl 4
            256 -> 1 shl 10
            512 -> 1 shl 11
            2048 -> 1 shl 10
            4096 -> 1 shl 8
            8192 -> 1 shl 9
            else -> 0
        }
    }
}

/*
 * Turns Android key events into PC Engine pad bit values. A few keys get fixed bits or none, and
 * keyboard A and D get their own bits. All other keys go through the shared gameplay action
 * mapping, whose bits are then renumbered for this pad.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent

internal object PCEGamepad {
    @JvmStatic fun map(event: KeyEvent): Int =
        map(event.keyCode, event.source, GamepadMapping.labelsNintendo(event))

    @JvmStatic fun map(keyCode: Int, source: Int, nintendoLabels: Boolean): Int = when (keyCode) {
        // These three shoulder buttons yield 0 and press nothing; R1 alone gets 0x8.
        KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2 -> 0
        KeyEvent.KEYCODE_BUTTON_R1 -> 0x8
        KeyEvent.KEYCODE_DPAD_CENTER -> 0x1
        else -> {
            val keyboard = GamepadMapping.isKeyboardSource(source)
            if (keyboard && keyCode == KeyEvent.KEYCODE_A) 0x1
            else if (keyboard && keyCode == KeyEvent.KEYCODE_D) 0x2
            // Remaps the shared gameplay action bits to PC Engine pad bits.
            else when (GamepadMapping.mapGameplayAction(keyCode, source, nintendoLabels)) {
                0x1 -> 0x10
                0x2 -> 0x40
                0x4 -> 0x80
                0x8 -> 0x20
                0x10 -> 0x2
                0x20 -> 0x1
                0x100, 0x800 -> 0x8
                0x200 -> 0x4
                else -> 0
            }
        }
    }
}

/*
 * Turns Android key events into the bitmask the Game Boy core reads, returning 0 for keys it
 * leaves unmapped. Fixed key codes are checked first, then the keyboard-only A and D keys. Any
 * other key goes through GamepadMapping's positional action, which a table turns into core bits.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent

import kotlin.jvm.JvmStatic

/**
 * 把按键事件映射为 Game Boy 核心的按键位掩码；L1、L2、R2 不映射，返回 0。
 */
object GameBoyGamepad {
    @JvmStatic
    fun map(event: KeyEvent): Int {
        return map(event.keyCode, event.source, GamepadMapping.labelsNintendo(event));
    }

    @JvmStatic
    fun map(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
        return when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_L2,
            KeyEvent.KEYCODE_BUTTON_R2 -> 0;
            KeyEvent.KEYCODE_BUTTON_R1 -> 0x400;
            KeyEvent.KEYCODE_DPAD_CENTER -> 0x10;
            else -> {
                // Only keyboard sources take these shortcuts; on a gamepad the same key codes fall
                // through to the positional mapping.
                if (GamepadMapping.isKeyboardSource(source)
                        && keyCode == KeyEvent.KEYCODE_A) return 0x10;
                if (GamepadMapping.isKeyboardSource(source)
                        && keyCode == KeyEvent.KEYCODE_D) return 0x20;
                val positional = GamepadMapping.mapGameplayAction(
                        keyCode, source, nintendoLabels);
                // Several inputs share a bit: positional 256 and 2048 both give 0x400, the same as
                // R1.
                when (positional) {
                    1 -> 0x08;
                    2 -> 0x04;
                    4 -> 0x02;
                    8 -> 0x01;
                    16 -> 0x20;
                    32 -> 0x10;
                    256 -> 0x400;
                    512 -> 0x800;
                    2048 -> 0x400;
                    else -> 0;
                }
            }
        }
    }
}

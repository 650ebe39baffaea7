/*
 * Turns Android key events into Saturn button bitmasks, remembers a controller type for each disc
 * and packs analog input into one Int for the core. Key mapping checks a keyboard-only table first
 * and then falls through to a gamepad table, returning 0 for keys it does not know. The controller
 * choice is stored in SharedPreferences under the disc's SHA-256, and PAD is treated as the
 * default whether a value is missing or unknown.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.view.KeyEvent
import kotlin.math.roundToInt

object SaturnGamepad {
    // Stored preference value and the device id handed to the core for each peripheral.
    enum class Controller(val storedValue: String, val device: Int) {
        PAD("pad", 1),
        PAD_3D("pad-3d", 2),
        MOUSE("mouse", 3),
        GUN("gun", 8);

        /**
         * Cycles through the entries in declaration order, so GUN wraps back to PAD.
         */
        fun next(): Controller = entries[(ordinal + 1) % entries.size]

        /**
         * True for every controller except PAD.
         */
        val usesLeftStickAsAxis: Boolean get() = this != PAD

        fun label(english: Boolean): String = when (this) {
            PAD -> if (english) "Saturn Pad" else "Saturn 标准手柄"
            PAD_3D -> if (english) "3D Control Pad" else "3D 控制手柄"
            MOUSE -> if (english) "Shuttle Mouse" else "Shuttle Mouse 鼠标"
            GUN -> if (english) "Virtua Gun / Stunner" else "Virtua Gun 光枪"
        }

        companion object {
            const val PREFERENCES = "fc-saturn-controller-v1"

            @JvmStatic
            fun fromStored(value: String?) = entries.firstOrNull { it.storedValue == value } ?: PAD

            @JvmStatic
            fun stored(context: Context, discSHA256: String) =
                fromStored(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(discSHA256, null))

            @JvmStatic
            fun store(context: Context, discSHA256: String, value: Controller) {
                val editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                // PAD is stored by removing the key, which reads back as PAD through fromStored.
                if (value == PAD) editor.remove(discSHA256) else editor.putString(discSHA256, value.storedValue)
                editor.apply()
            }
        }
    }

    @JvmStatic
    fun map(event: KeyEvent): Int = map(event.keyCode, event.source)

    @JvmStatic
    fun map(keyCode: Int, source: Int): Int {
        // Keyboard letters take priority; a keyboard key not listed here, such as an arrow key,
        // still goes through the general table below.
        if (GamepadMapping.isKeyboardSource(source)) {
            when (keyCode) {
                KeyEvent.KEYCODE_A -> return 1024
                KeyEvent.KEYCODE_Q -> return 4
                KeyEvent.KEYCODE_S -> return 256
                KeyEvent.KEYCODE_W -> return 2
                KeyEvent.KEYCODE_Z -> return 32768
                KeyEvent.KEYCODE_ENTER -> return 2048
                KeyEvent.KEYCODE_C -> return 8
                KeyEvent.KEYCODE_D -> return 512
                KeyEvent.KEYCODE_E -> return 1
            }
        }

        return when (keyCode) {
            // Several keys share a bit: MENU, R1 and START all give 2048, and both BUTTON_A and
            // DPAD_CENTER give 256.
            KeyEvent.KEYCODE_MENU -> 2048
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER -> 256
            KeyEvent.KEYCODE_BUTTON_B -> 512
            KeyEvent.KEYCODE_BUTTON_X -> 1024
            KeyEvent.KEYCODE_BUTTON_Y -> 4
            KeyEvent.KEYCODE_DPAD_UP -> 16
            KeyEvent.KEYCODE_DPAD_DOWN -> 32
            KeyEvent.KEYCODE_DPAD_LEFT -> 64
            KeyEvent.KEYCODE_DPAD_RIGHT -> 128
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_START -> 2048
            KeyEvent.KEYCODE_BUTTON_L2 -> 32768
            KeyEvent.KEYCODE_BUTTON_R2 -> 8
            KeyEvent.KEYCODE_BUTTON_THUMBL -> 2
            KeyEvent.KEYCODE_BUTTON_THUMBR -> 1
            else -> 0
        }
    }

    /** Returns 0 only when the peripheral list is known and contains neither 'E' nor 'A'; otherwise 1. */
    @JvmStatic
    fun analogPadMode(peripherals: String?): Int =
        if (peripherals.isNullOrEmpty() || peripherals.any { it == 'E' || it == 'A' }) 1 else 0

    @JvmStatic
    fun stickByte(value: Float): Int {
        // NaN maps to the centre value 128.
        if (value.isNaN()) return 128
        // -1 gives 0, 0 gives 127.5 which rounds to 128, and 1 gives 255; values beyond ±1 are
        // clamped first.
        return (((value.coerceIn(-1f, 1f) + 1f) * 127.5f).roundToInt()).coerceIn(0, 255)
    }

    @JvmStatic
    fun triggerByte(value: Float): Int {
        // NaN counts as a released trigger.
        if (value.isNaN()) return 0
        // A half-pressed trigger at 0.5 gives 127.5, which rounds to 128.
        return (value.coerceIn(0f, 1f) * 255f).roundToInt().coerceIn(0, 255)
    }

    @JvmStatic
    fun packAnalog(x: Float, y: Float, leftTrigger: Float, rightTrigger: Float): Int =
        stickByte(x) or (stickByte(y) shl 8) or (triggerByte(leftTrigger) shl 16) or
            (triggerByte(rightTrigger) shl 24)
}

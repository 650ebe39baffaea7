/*
 * Defines what a layout binding does (press one or two keypad keys, change speed by one step, or
 * use the second controller's stick), built from text tokens by parse.
 */
package com.lorbelio.fcemulator.android

sealed class Atari5200LayoutAction {
    data class Keys(val keys: List<Int>) : Atari5200LayoutAction()
    data class SpeedStep(val delta: Int) : Atari5200LayoutAction()
    object SecondControllerStick : Atari5200LayoutAction()

    companion object {
        /** Parse a layout action token: one or two keypad characters, `speed+`/`speed-`, or `stick2`. */
        @JvmStatic
        fun parse(text: String): Atari5200LayoutAction? = when (text) {
            "speed+" -> SpeedStep(1)
            "speed-" -> SpeedStep(-1)
            "stick2" -> SecondControllerStick
            else -> {
                val keys = ArrayList<Int>()
                for (i in text.indices) {
                    // Unmapped characters are skipped rather than aborting, so the size check
                    // below catches them. "1*" gives two keys and is kept, "1x" gives one and
                    // returns null, as do "" and any three-character token.
                    keys.add(Atari5200Keypad.key(text[i]) ?: continue)
                }
                if (text.length in 1..2 && keys.size == text.length) Keys(keys) else null
            }
        }
    }
}

package com.lorbelio.fcemulator.android

/** Atari 5200 keypad input bit masks: digits 0-9, *, # and Start. */
object Atari5200Keypad {
    const val STAR: Int = 1 shl 10
    const val POUND: Int = 1 shl 11
    const val START: Int = 1 shl 12

    /** The bit mask of a keypad digit. */
    @JvmStatic
    fun digit(value: Int): Int = 1 shl value

    /** The keypad key for a dialer character; null for any other character. */
    @JvmStatic
    fun key(character: Char): Int? = when (character) {
        '*' -> STAR
        '#' -> POUND
        in '0'..'9' -> digit(character - '0')
        else -> null
    }
}

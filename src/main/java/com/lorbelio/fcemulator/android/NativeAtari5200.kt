/*
 * Bindings and constants for an Atari 5200 core in fcnes_jni. nativeCreate needs both a cartridge
 * ROM and a BIOS plus a board id, and returns the handle that frame runs, state save/load and
 * destroy take. Each frame passes pot values as bytes and button masks as ints, and fills
 * caller-owned pixel, audio and result arrays.
 */
package com.lorbelio.fcemulator.android

internal object NativeAtari5200 {
    /**
     * A WIDTH × HEIGHT frame is 92,160 pixels.
     */
    const val WIDTH = 384
    const val HEIGHT = 240
    /**
     * At these rates one frame spans about 63,920 / 59.92 ≈ 1,066.7 audio samples.
     */
    const val FRAME_RATE = 59.92
    const val SAMPLE_RATE = 63_920

    /**
     * Board ids run from 0x2001 to 0x200b. They are listed here out of numeric order.
     */
    const val BOUNTY_BOB = 0x2006
    const val BOUNTY_BOB_ALT = 0x2007
    const val ONE_CHIP_16K = 0x2003
    const val TWO_CHIP_16K = 0x2004
    const val STANDARD_4K = 0x2001
    const val STANDARD_8K = 0x2002
    const val STANDARD_32K = 0x2005
    const val SUPERCART_64K = 0x2008
    const val SUPERCART_128K = 0x2009
    const val SUPERCART_256K = 0x200a
    const val SUPERCART_512K = 0x200b

    /**
     * Keypad keys use bits 0 to 14, and KEYPAD_MASK (0x7fff) covers exactly those 15 bits.
     */
    const val KEYPAD_0 = 1 shl 0
    const val KEYPAD_1 = 1 shl 1
    const val KEYPAD_2 = 1 shl 2
    const val KEYPAD_3 = 1 shl 3
    const val KEYPAD_4 = 1 shl 4
    const val KEYPAD_5 = 1 shl 5
    const val KEYPAD_6 = 1 shl 6
    const val KEYPAD_7 = 1 shl 7
    const val KEYPAD_8 = 1 shl 8
    const val KEYPAD_9 = 1 shl 9
    const val KEYPAD_STAR = 1 shl 10
    const val KEYPAD_POUND = 1 shl 11
    const val KEYPAD_START = 1 shl 12
    const val KEYPAD_PAUSE = 1 shl 13
    const val KEYPAD_RESET = 1 shl 14
    const val KEYPAD_MASK = 0x7fff

    /**
     * The fire bits sit at bits 16 and 17, above KEYPAD_MASK, so they never overlap a key.
     */
    const val PRIMARY_FIRE = 0x0001_0000
    const val SECONDARY_FIRE = 0x0002_0000
    /**
     * A pot value the code names as the centre position.
     */
    const val POT_CENTER = 114

    @JvmStatic
    external fun nativeCreate(
        rom: ByteArray,
        bios: ByteArray,
        board: Int
    ): Long
    @JvmStatic
    external fun nativeRunFrame(
        handle: Long,
        pots: ByteArray,
        buttons: IntArray,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    )
    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    @JvmStatic external fun nativeDestroy(handle: Long)

    init {
        System.loadLibrary("fcnes_jni")
    }

}

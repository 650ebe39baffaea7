/*
 * Bindings and constants for an Atari 2600 core in fcnes_jni. nativeCreate takes a ROM, a board id
 * and a TV standard and returns a handle for frame runs, state save/load and destroy.
 * nativeRunFrame fills arrays the caller provides.
 */
package com.lorbelio.fcemulator.android

internal object NativeAtari2600 {
    const val WIDTH = 160
    /**
     * A WIDTH × MAX_HEIGHT buffer holds 43,840 pixels.
     */
    const val MAX_HEIGHT = 274
    /**
     * Values for the standard argument of nativeCreate.
     */
    const val NTSC = 0x01
    const val PAL = 0x02
    const val SECAM = 0x03
    /**
     * Bits ORed into an input mask, so UP or FIRE gives 0x11. Console switches start at 0x100, and
     * the paddle fire bits at 0x1000.
     */
    const val UP = 0x01
    const val DOWN = 0x02
    const val LEFT = 0x04
    const val RIGHT = 0x08
    const val FIRE = 0x10
    const val RESET = 0x100
    const val SELECT = 0x200
    const val COLOR = 0x400
    const val DIFFICULTY_A = 0x800
    const val PADDLE_FIRE_A = 0x1000
    const val PADDLE_FIRE_B = 0x2000
    /**
     * Board ids for nativeCreate's board argument, running 0x1001 to 0x100D.
     */
    const val FLAT_2K = 0x1001
    const val FLAT_4K = 0x1002
    const val F8 = 0x1003
    const val F6 = 0x1004
    const val F4 = 0x1005
    const val FE = 0x1006
    const val E0 = 0x1007
    const val E7 = 0x1008
    const val THREE_F = 0x1009
    const val THREE_E = 0x100A
    const val FA = 0x100B
    const val DPC = 0x100C
    const val FOUR_K_SC = 0x100D

    @JvmStatic
    external fun nativeCreate(
        rom: ByteArray,
        board: Int,
        standard: Int
    ): Long
    @JvmStatic
    external fun nativeRunFrame(
        handle: Long,
        inputs: IntArray,
        paddlePositions: IntArray,
        paddleConnectedMask: Int,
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

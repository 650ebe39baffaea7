/*
 * Declares the JNI entry points of the Mega Drive core and the codes they use. nativeValidateRom
 * and nativePreferredRegion work on content without a handle, before nativeCreate. nativeCreate
 * takes a region, a pad code for each port and optional persistence bytes with their kind. The
 * handle then runs frames with two player bitmasks and copies or restores persistence by kind.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

object NativeMegaDrive {
    init { System.loadLibrary("fcnes_jni") }

    /**
     * 320 × 480 = 153,600 pixels at most.
     */
    const val MAXIMUM_WIDTH = 320
    const val MAXIMUM_HEIGHT = 480
    const val REGION_JAPAN = 1
    const val REGION_USA = 2
    const val REGION_EUROPE = 3

    /**
     * Button bits 0 to 11 are all used: directions at 0 to 3, B, C and A at 4 to 6, X, Y and Z at
     * 7 to 9, START at 10 and MODE at 11.
     */
    const val INPUT_UP = 1 shl 3
    const val INPUT_DOWN = 1 shl 2
    const val INPUT_LEFT = 1 shl 1
    const val INPUT_RIGHT = 1 shl 0
    const val INPUT_B = 1 shl 4
    const val INPUT_C = 1 shl 5
    const val INPUT_A = 1 shl 6
    const val INPUT_START = 1 shl 10
    const val INPUT_Z = 1 shl 9
    const val INPUT_Y = 1 shl 8
    const val INPUT_X = 1 shl 7
    const val INPUT_MODE = 1 shl 11

    /**
     * Persistence kinds are 6 and 7 and pad codes are 1 and 2. nativeCreate takes one
     * persistenceKind and one pad code per port.
     */
    const val PERSISTENCE_SRAM = 6
    const val PERSISTENCE_EEPROM = 7
    const val PAD3 = 1
    const val PAD6 = 2

    @JvmStatic
    external fun nativePreferredRegion(content: ByteArray): Int

    /**
     * Has no return value; the caller learns nothing beyond whether the call returns normally.
     */
    @JvmStatic
    external fun nativeValidateRom(content: ByteArray)

    @JvmStatic
    external fun nativeCreate(
        content: ByteArray,
        region: Int,
        pad0: Int,
        pad1: Int,
        eepromType: Int,
        eepromBoard: Int,
        persistenceKind: Int,
        persistence: ByteArray?
    ): Long

    @JvmStatic
    external fun nativeRunFrame(
        handle: Long,
        player0: Int,
        player1: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    )

    /**
     * Takes a kind alongside the handle, just as nativeCreate pairs persistenceKind with
     * persistence.
     */
    @JvmStatic
    external fun nativeCopyPersistence(handle: Long, kind: Int): ByteArray

    @JvmStatic
    external fun nativeSaveState(handle: Long): ByteArray

    @JvmStatic
    external fun nativeLoadState(
        handle: Long,
        state: ByteArray
    ): Boolean

    @JvmStatic
    external fun nativeCapabilities(handle: Long): IntArray

    @JvmStatic
    external fun nativeRestorePersistence(
        handle: Long,
        kind: Int,
        data: ByteArray
    ): Boolean

    @JvmStatic
    external fun nativeDestroy(handle: Long)
}

/*
 * Declares the JNI surface of the Atari 7800 core in the fcnes_jni library, along with the Int
 * codes it exchanges with Kotlin. nativeCreate returns a Long handle. Each of the other calls
 * except nativePersistentFromState takes that handle, and nativeDestroy ends the session.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeAtari7800 {
    /**
     * Runs once, on first access to the object, so the library is loaded before any external
     * function here can be called.
     */
    init {
        System.loadLibrary("fcnes_jni")
    }

    /**
     * 320 × 260 gives 83,200 pixels.
     */
    const val WIDTH = 320
    const val HEIGHT = 260
    const val NTSC = 0
    const val PAL = 1

    /**
     * Board codes run from 0x3001 to 0x3008. ACTIVISION sits at 0x3007 and ABSOLUTE at 0x3008.
     */
    const val FLAT = 0x3001
    const val SUPERGAME = 0x3002
    const val SUPERGAME_RAM = 0x3003
    const val SUPERGAME_9_BANK = 0x3004
    const val SUPERGAME_BANKED_RAM = 0x3005
    const val MIRROR_RAM = 0x3006
    const val ABSOLUTE = 0x3008
    const val ACTIVISION = 0x3007

    /**
     * Masks combine with or. Bits 6 and 7 are not assigned, so the console switches start at bit
     * 8.
     */
    const val UP = 1 shl 0
    const val DOWN = 1 shl 1
    const val LEFT = 1 shl 2
    const val RIGHT = 1 shl 3
    const val BUTTON_A = 1 shl 4
    const val BUTTON_B = 1 shl 5
    const val RESET = 1 shl 8
    const val SELECT = 1 shl 9
    const val PAUSE = 1 shl 10
    const val DIFFICULTY_A = 1 shl 11

    /**
     * highScoreROM and initialPersistent may be null; rom and bios may not.
     */
    @JvmStatic external fun nativeCreate(
        rom: ByteArray,
        bios: ByteArray,
        board: Int,
        standard: Int,
        pokeyConfiguration: Int,
        highScoreROM: ByteArray?,
        initialPersistent: ByteArray?
    ): Long
    @JvmStatic external fun nativeRunFrame(
        handle: Long,
        inputs: IntArray,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    )
    @JvmStatic external fun nativeCopyPersistent(handle: Long): ByteArray
    @JvmStatic external fun nativePersistentWritten(handle: Long): Boolean
    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    @JvmStatic external fun nativeRestorePersistent(handle: Long, persistent: ByteArray): Boolean
    /**
     * Takes no handle, so persistent data can be read out of a saved state without a running
     * session.
     */
    @JvmStatic external fun nativePersistentFromState(state: ByteArray): ByteArray
    @JvmStatic external fun nativeDestroy(handle: Long)
}

/*
 * Declares the JNI entry points of the Game Boy and Game Boy Color core in fcnes_jni, plus the Int
 * codes they take. nativeInspect reads raw content without a handle. nativeCreate opens a session
 * whose handle feeds frame, capability, battery and state calls until nativeDestroy. Input is a
 * single bitmask Int per frame, not an array.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

object NativeGameBoy {
    init { System.loadLibrary("fcnes_jni") }

    const val WIDTH = 160
    const val HEIGHT = 144
    const val CLOCK_BYTES = 48
    const val SYSTEM_GAME_BOY = 7
    const val SYSTEM_GAME_BOY_COLOR = 8
    /**
     * Mapper codes skip 4: the values are 0, 1, 2, 3 and 5.
     */
    const val MAPPER_NONE = 0
    const val MAPPER_MBC1 = 1
    const val MAPPER_MBC2 = 2
    const val MAPPER_MBC3 = 3
    const val MAPPER_MBC5 = 5
    const val MODEL_DMG = 0x500
    const val MODEL_POCKET = 0x501
    const val MODEL_COLOR = 0x502
    /**
     * Masks for nativeRunFrame's buttons. DOWN is bit 2 and UP bit 3, START is bit 10 and SELECT
     * bit 11, and bits 6 to 9 are unused.
     */
    const val INPUT_RIGHT = 1 shl 0
    const val INPUT_LEFT = 1 shl 1
    const val INPUT_UP = 1 shl 3
    const val INPUT_DOWN = 1 shl 2
    const val INPUT_A = 1 shl 4
    const val INPUT_B = 1 shl 5
    const val INPUT_SELECT = 1 shl 11
    const val INPUT_START = 1 shl 10

    /**
     * battery may be null; content may not.
     */
    @JvmStatic external fun nativeCreate(content: ByteArray, system: Int, model: Int, battery: ByteArray?): Long
    @JvmStatic external fun nativeInspect(content: ByteArray): IntArray
    @JvmStatic external fun nativeRunFrame(
        handle: Long,
        buttons: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    )
    @JvmStatic external fun nativeCapabilities(handle: Long): IntArray
    @JvmStatic external fun nativePersistentWritten(handle: Long): Boolean
    @JvmStatic external fun nativeCopyPersistence(handle: Long): ByteArray
    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    @JvmStatic external fun nativeRestorePersistence(handle: Long, battery: ByteArray): Boolean
    @JvmStatic external fun nativeDestroy(handle: Long)
}

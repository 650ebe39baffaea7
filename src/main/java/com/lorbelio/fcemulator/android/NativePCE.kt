/*
 * Declares the JNI surface for the PCE core. nativeCreate opens a session from content bytes, a
 * region code and an optional disc path. It returns a handle that every other call uses until
 * nativeDestroy. Backup RAM and save states move as byte arrays, and nativeBackupRamWritten
 * reports writes to backup RAM. nativeRunFrame turns one input mask into caller-supplied pixel,
 * audio and result arrays.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativePCE {
    init {
        System.loadLibrary("fcnes_jni")
    }

    const val SAMPLE_RATE = 44100
    /**
     * At SAMPLE_RATE, one frame spans about 44100 / 59.826 ≈ 737 samples.
     */
    const val FRAME_RATE = 59.82610342762434
    const val HEIGHT = 242
    /**
     * A buffer of MAXIMUM_WIDTH × HEIGHT needs 544 × 242 = 131,648 pixels.
     */
    const val MAXIMUM_WIDTH = 544
    const val BACKUP_RAM_BYTES = 2048
    /**
     * The region argument of nativeCreate takes one of these two codes.
     */
    const val REGION_JAPAN = 0
    const val REGION_USA = 1
    const val INPUT_I = 1 shl 0
    const val INPUT_II = 1 shl 1
    const val INPUT_SELECT = 1 shl 2
    const val INPUT_RUN = 1 shl 3
    const val INPUT_UP = 1 shl 4
    const val INPUT_RIGHT = 1 shl 5
    const val INPUT_DOWN = 1 shl 6
    const val INPUT_LEFT = 1 shl 7

    @JvmStatic external fun nativeCreate(
        content: ByteArray,
        region: Int,
        discPath: String?
    ): Long
    @JvmStatic external fun nativeIsDisc(path: String): Boolean
    @JvmStatic external fun nativeDestroy(handle: Long)
    @JvmStatic external fun nativeCopyBackupRam(handle: Long): ByteArray?
    @JvmStatic external fun nativeRestoreBackupRam(handle: Long, data: ByteArray?): Boolean
    @JvmStatic external fun nativeBackupRamWritten(handle: Long): Boolean
    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    @JvmStatic external fun nativeRunFrame(
        handle: Long,
        input: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    )
}

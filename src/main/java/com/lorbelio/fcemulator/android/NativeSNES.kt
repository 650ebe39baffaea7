package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeSNES {
    init {
        System.loadLibrary("fcnes_jni")
    }

    /**
     * Returns nothing, so a rejected cartridge can only be reported by a thrown IOException.
     */
    @JvmStatic external fun nativeValidateRom(content: ByteArray)

    /**
     * True when the cartridge image already carries the program of its coprocessor, so no
     * separate coprocessor firmware is needed.
     */
    @JvmStatic external fun nativeOwnCoprocessorProgram(content: ByteArray): Boolean

    /**
     * firmware is the 64-byte sound IPL. A zero handle means the core refused the cartridge.
     */
    @JvmStatic external fun nativeCreate(
        content: ByteArray,
        firmware: ByteArray,
        coprocessorFirmware: ByteArray?,
        model: Int,
        region: Int,
        persistence: ByteArray?,
        clock: ByteArray?,
    ): Long

    /**
     * [max width, max height, sample rate, channels, model, region, SRAM bytes, frames per
     * second × 1000].
     */
    @JvmStatic external fun nativeCapabilities(handle: Long): IntArray
    @JvmStatic external fun nativeRTCBytes(handle: Long): Int

    /**
     * Fills result with [stereo sample frames, width, height].
     */
    @JvmStatic external fun nativeRunFrame(
        handle: Long,
        player0: Int,
        player1: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray,
    )
    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    @JvmStatic external fun nativeCopyPersistence(handle: Long): ByteArray?
    @JvmStatic external fun nativeRestorePersistence(handle: Long, data: ByteArray): Boolean
    @JvmStatic external fun nativeCopyRealTimeClock(handle: Long): ByteArray?
    @JvmStatic external fun nativeCopyRTCPersistence(handle: Long): ByteArray?
    @JvmStatic external fun nativeRestoreRealTimeClock(handle: Long, data: ByteArray): Boolean
    @JvmStatic external fun nativeDestroy(handle: Long)
}

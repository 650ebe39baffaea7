package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeSega8 {
    init {
        System.loadLibrary("fcnes_jni")
    }

    /**
     * Returns nothing, so a rejected image can only be reported by a thrown IOException.
     */
    @JvmStatic external fun nativeValidateRom(content: ByteArray)

    /**
     * The region the cartridge header asks for: 1 Japan, 2 USA, 3 Europe.
     */
    @JvmStatic external fun nativePreferredRegion(content: ByteArray): Int

    /**
     * system 9 is the Master System and 10 the Game Gear. A zero handle means refusal.
     */
    @JvmStatic external fun nativeCreate(
        content: ByteArray,
        system: Int,
        model: Int,
        region: Int,
        mapper: Int,
        persistence: ByteArray?,
    ): Long

    /**
     * [width, height, sample rate, channels, region, 13, cartridge RAM bytes, frames per second ×
     * 1000, system, model].
     */
    @JvmStatic external fun nativeCapabilities(handle: Long): IntArray

    /**
     * Fills result with [width, height, stereo sample frames].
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
    @JvmStatic external fun nativePersistentWritten(handle: Long): Boolean
    @JvmStatic external fun nativeCopyPersistence(handle: Long): ByteArray
    @JvmStatic external fun nativeRestorePersistence(handle: Long, data: ByteArray): Boolean
    @JvmStatic external fun nativeDestroy(handle: Long)
}

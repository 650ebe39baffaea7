package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeWonderSwan {
    init {
        System.loadLibrary("fcnes_jni")
    }

    /**
     * Returns nothing, so a rejected image can only be reported by a thrown IOException.
     */
    @JvmStatic external fun nativeValidateRom(content: ByteArray)

    /**
     * A zero handle means the core refused the cartridge.
     */
    @JvmStatic external fun nativeCreate(content: ByteArray): Long

    /**
     * [width 224, height 144, sample rate, battery bytes].
     */
    @JvmStatic external fun nativeCapabilities(handle: Long): IntArray

    /**
     * Fills result with [stereo sample frames].
     */
    @JvmStatic external fun nativeRunFrame(
        handle: Long,
        buttons: Int,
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

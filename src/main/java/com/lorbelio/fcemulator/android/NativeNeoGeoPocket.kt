/*
 * Exposes a native emulator core through a handle-based JNI interface. nativeCreate returns a Long
 * handle that every other call takes until nativeDestroy releases it. Persistence data and save
 * states cross the boundary as byte arrays. nativeRunFrame fills caller-owned pixel, audio and
 * result arrays from a button mask built with the INPUT_ bits.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeNeoGeoPocket {
    init {
        System.loadLibrary("fcnes_jni")
    }

    const val WIDTH = 160
    const val HEIGHT = 152
    /**
     * Each input is a separate bit, so inputs combine by OR; up plus A gives 0x0001 or 0x0010 =
     * 0x0011.
     */
    const val INPUT_UP = 0x0001
    const val INPUT_DOWN = 0x0002
    const val INPUT_LEFT = 0x0004
    const val INPUT_RIGHT = 0x0008
    const val INPUT_A = 0x0010
    const val INPUT_B = 0x0020
    const val INPUT_OPTION = 0x0040

    @JvmStatic external fun nativeCreate(content: ByteArray, bios: ByteArray, nvram: ByteArray?, color: Boolean): Long
    @JvmStatic external fun nativeDestroy(handle: Long)
    @JvmStatic external fun nativeCapabilities(handle: Long): IntArray
    @JvmStatic external fun nativeCopyPersistence(handle: Long): ByteArray?
    @JvmStatic external fun nativeRestorePersistence(handle: Long, battery: ByteArray?): Boolean
    @JvmStatic external fun nativePersistentWritten(handle: Long): Boolean
    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    @JvmStatic external fun nativeRunFrame(handle: Long, buttons: Int, pixels: IntArray, audio: ShortArray, result: IntArray)
}

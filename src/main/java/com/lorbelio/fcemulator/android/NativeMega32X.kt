/*
 * Declares the JNI entry points of the Mega 32X core. A session is created from a cartridge with
 * optional master, slave and gside images. Its handle then runs frames, reports the sample rate
 * and saves or loads state. No constants are defined here, so the region, line-count and pad-kind
 * codes come from callers.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeMega32X {
    init { System.loadLibrary("fcnes_jni") }

    @JvmStatic
    external fun nativeCreate(
        cartridge: ByteArray,
        master: ByteArray?,
        slave: ByteArray?,
        gside: ByteArray?,
        region: Int
    ): Long

    @JvmStatic
    external fun nativeRunFrame(
        handle: Long,
        lines: Int,
        player0: Int,
        player1: Int,
        pad0Kind: Int,
        pad1Kind: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    )

    @JvmStatic
    external fun nativeSampleRate(handle: Long): Int

    @JvmStatic
    external fun nativeSaveState(handle: Long): ByteArray

    @JvmStatic
    external fun nativeLoadState(handle: Long, state: ByteArray): Boolean

    @JvmStatic
    external fun nativeDestroy(handle: Long)
}

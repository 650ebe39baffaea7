/*
 * Declares the JNI entry points of the Nintendo 64 core and the index tables for the arrays they
 * fill. nativeCreate writes into a status array and returns a handle. The handle takes per-port
 * input, and nativeRun fills a pixel ByteBuffer, audio and a result LongArray whose slots are read
 * by the R_ indices. Media are exported by kind and port, and phase timings land in an array
 * indexed by P_.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.nio.ByteBuffer

import kotlin.jvm.JvmStatic

object NativeN64 {
    init {
        System.loadLibrary("fcnes_jni")
    }

    const val OUTPUT_SAMPLE_RATE = 48_000
    /**
     * 187,500,000 master ticks make one second. For example, 375,000,000 ticks are 2 s.
     */
    const val MASTER_TICKS_PER_SECOND = 187_500_000L
    const val MAX_PIXELS = 1_045_506
    const val STATUS_OK = 0
    const val STATUS_INVALID_IMAGE = 2
    const val STATUS_INCOMPATIBLE_STATE = 10

    /**
     * Bits 15 to 8 and 5 to 0 are used. Bits 6 and 7 are unassigned, and C_RIGHT is 1 shl 0.
     */
    const val BUTTON_A = 1 shl 15
    const val BUTTON_B = 1 shl 14
    const val BUTTON_Z = 1 shl 13
    const val BUTTON_START = 1 shl 12
    const val DPAD_UP = 1 shl 11
    const val DPAD_DOWN = 1 shl 10
    const val DPAD_LEFT = 1 shl 9
    const val DPAD_RIGHT = 1 shl 8
    const val BUTTON_L = 1 shl 5
    const val BUTTON_R = 1 shl 4
    const val C_UP = 1 shl 3
    const val C_DOWN = 1 shl 2
    const val C_LEFT = 1 shl 1
    const val C_RIGHT = 1

    const val MEDIA_EEPROM = 1
    const val MEDIA_SRAM = 2
    const val MEDIA_FLASH = 3
    const val MEDIA_PAK = 4
    /**
     * R_MEDIA0 = 8 through 14 gives seven media slots, ending just before R_FIELD = 15.
     */
    const val R_MEDIA_COUNT = 7

    const val R_STATUS = 0
    const val R_NEW_FRAME = 1
    const val R_WIDTH = 2
    const val R_HEIGHT = 3
    const val R_ASPECT_MICRO = 4
    const val R_PCM_SHORTS = 5
    const val R_READ_MASK = 6
    const val R_MASTER_TICK = 7
    const val R_MEDIA0 = 8
    const val R_FIELD = 15
    const val R_LATCHED_FIELD = 16
    /**
     * One more than the highest index, R_LATCHED_FIELD = 16, so 17 slots cover every R_ index.
     */
    const val R_COUNT = 17

    const val P_GPU_WAIT = 0
    const val P_VI_WAIT = 1
    const val P_HLE = 2
    const val P_RUN = 3
    /**
     * P_COUNT = 4 covers P_ indices 0 to 3 in nativePhaseTimes's out array.
     */
    const val P_COUNT = 4

    @JvmStatic
    external fun nativeInspect(rom: ByteArray): IntArray

    /**
     * status is an array the native side can write, alongside the returned handle.
     */
    @JvmStatic
    external fun nativeCreate(
        rom: ByteArray,
        config: IntArray,
        mediaKinds: IntArray,
        mediaPorts: IntArray,
        mediaBytes: Array<ByteArray?>,
        rtcTime: ByteArray?,
        state: ByteArray?,
        keepMedia: Boolean,
        status: IntArray
    ): Long

    @JvmStatic
    external fun nativeDestroy(handle: Long)

    @JvmStatic
    external fun nativeSetInput(handle: Long, port: Int, buttons: Int, stickX: Int, stickY: Int): Int

    @JvmStatic
    external fun nativeRun(handle: Long, pixels: ByteBuffer, audio: ShortArray, result: LongArray)

    @JvmStatic
    external fun nativeFlushVideo(handle: Long, pixels: ByteBuffer, result: LongArray)

    @JvmStatic
    external fun nativeTerminalDetail(handle: Long): String

    @JvmStatic
    external fun nativeSaveState(handle: Long): ByteArray

    /**
     * kind and port follow the pairing that nativeCreate receives as mediaKinds and mediaPorts.
     */
    @JvmStatic
    external fun nativeExportMedium(handle: Long, kind: Int, port: Int, size: Int): ByteArray

    @JvmStatic
    external fun nativeExecutionInfo(handle: Long): String

    @JvmStatic
    external fun nativeSetPipelineCachePath(path: String)

    /**
     * The file name inside directory is fixed, so the caller chooses only the folder. No handle is
     * needed, so this can run before nativeCreate.
     */
    @JvmStatic
    fun setPipelineCacheDirectory(directory: File) {
        nativeSetPipelineCachePath(File(directory, "n64-vulkan-pipelines.bin").path)
    }

    @JvmStatic
    external fun nativeSetPhaseTiming(enabled: Boolean)

    @JvmStatic
    external fun nativePhaseTimes(handle: Long, out: LongArray)
}

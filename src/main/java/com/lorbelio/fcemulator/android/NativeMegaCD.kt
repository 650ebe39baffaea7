/*
 * Declares the JNI entry points of the Mega CD core. Unlike the cartridge cores, discs are given
 * by path. A session reports its disc count and current index, and swaps discs by opening the tray
 * and then closing it on an index. Backup RAM is copied out and restored separately from full save
 * states.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeMegaCD {
    init {
        System.loadLibrary("fcnes_jni")
    }

    /**
     * 8 × 1024 = 8,192 bytes.
     */
    const val BACKUP_RAM_BYTES = 8 * 1024

    @JvmStatic
    external fun nativeCreate(
        bios: ByteArray,
        region: Int,
        discPath: String
    ): Long

    @JvmStatic
    external fun nativeInspect(discPath: String): Int

    @JvmStatic
    external fun nativeDiscCount(handle: Long): Int

    @JvmStatic
    external fun nativeDiscIndex(handle: Long): Int

    @JvmStatic
    external fun nativeOpenTray(handle: Long)

    @JvmStatic
    external fun nativeCloseTray(handle: Long, index: Int): Boolean

    @JvmStatic
    external fun nativeRunFrame(
        handle: Long,
        lines: Int,
        player0: Int,
        player1: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    )

    @JvmStatic
    external fun nativeSaveState(handle: Long): ByteArray

    @JvmStatic
    external fun nativeLoadState(handle: Long, state: ByteArray): Boolean

    /**
     * May return null, unlike nativeSaveState.
     */
    @JvmStatic
    external fun nativeCopyBackupRam(handle: Long): ByteArray?

    @JvmStatic
    external fun nativeRestoreBackupRam(handle: Long, ram: ByteArray): Boolean

    @JvmStatic
    external fun nativeSampleRate(handle: Long): Int

    @JvmStatic
    external fun nativeDestroy(handle: Long)
}

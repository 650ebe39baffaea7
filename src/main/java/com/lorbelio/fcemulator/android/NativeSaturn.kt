package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeSaturn {
    init {
        System.loadLibrary("fcnes_jni")
    }

    /**
     * The disc is opened from a path rather than passed as bytes like the BIOS. clock holds year
     * (1994..2099), month (1..12), day, hour, minute and second for the SMPC real-time clock.
     */
    @JvmStatic
    external fun nativeCreate(
        bios: ByteArray,
        discPath: String,
        areaCode: Int,
        cart: Int,
        cpuCache: Int,
        drive: Int,
        controller: Int,
        clock: IntArray
    ): Long

    @JvmStatic external fun nativeAnalogPadMode(handle: Long): Int
    @JvmStatic external fun nativePeripherals(handle: Long): String
    @JvmStatic external fun nativeDiscCount(handle: Long): Int
    /**
     * -1 means the tray holds no disc.
     */
    @JvmStatic external fun nativeDiscIndex(handle: Long): Int
    @JvmStatic external fun nativeOpenTray(handle: Long): Boolean
    @JvmStatic external fun nativeCloseTray(handle: Long, index: Int): Boolean
    @JvmStatic external fun nativeSetController(handle: Long, device: Int)

    /**
     * Takes one frame of SaturnPointerInput.take: relative motion, absolute aim and buttons.
     */
    @JvmStatic
    external fun nativeSetPointer(
        handle: Long,
        port: Int,
        dx: Int,
        dy: Int,
        aimX: Int,
        aimY: Int,
        buttons: Int
    )

    /**
     * result receives width, height, stereo audio frames at 44.1 kHz, write flags (1 backup RAM,
     * 2 cart backup), disc authentication, tray open, master PC, and the data-sector count as low
     * and high 32 bits.
     */
    @JvmStatic
    external fun nativeRunFrame(
        handle: Long,
        pad1: Int,
        pad2: Int,
        analog1: Int,
        analog2: Int,
        holdReset: Boolean,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    )

    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    @JvmStatic external fun nativeCopyBackupRam(handle: Long): ByteArray?
    @JvmStatic external fun nativeCopyCartBackup(handle: Long): ByteArray?
    @JvmStatic external fun nativeRestoreBackupRam(handle: Long, ram: ByteArray): Boolean
    @JvmStatic external fun nativeRestoreCartBackup(handle: Long, ram: ByteArray): Boolean
    @JvmStatic external fun nativeDestroy(handle: Long)
}

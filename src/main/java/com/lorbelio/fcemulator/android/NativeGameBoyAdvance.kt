/*
 * Declares the JNI entry points of the Game Boy Advance core and the codes they exchange. Content
 * is inspected or used to create a session. The returned handle then drives frames, persistence of
 * the backup medium and save states until nativeDestroy. The BIOS and the backup medium are
 * optional at creation.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

object NativeGameBoyAdvance {
    init { System.loadLibrary("fcnes_jni") }

    const val WIDTH = 240
    const val HEIGHT = 160
    /**
     * 16 × 1024 = 16,384 bytes.
     */
    const val BIOS_BYTES = 16 * 1024
    /**
     * The size of two Ints plus one Long: 2 × 4 + 8 = 16 bytes.
     */
    const val CLOCK_BYTES = 2 * Int.SIZE_BYTES + Long.SIZE_BYTES
    /**
     * Backup codes start at 1, so 0 matches none of them.
     */
    const val BACKUP_NONE = 1
    const val BACKUP_SRAM = 2
    const val BACKUP_FLASH64 = 3
    const val BACKUP_FLASH128 = 4
    const val BACKUP_EEPROM512 = 5
    const val BACKUP_EEPROM8K = 6
    const val BACKUP_EEPROM = 7
    /**
     * Button bits are 0 to 5 and 8 to 11. L is bit 8 and R bit 9; bits 6 and 7 are unused.
     */
    const val INPUT_RIGHT = 1 shl 0
    const val INPUT_LEFT = 1 shl 1
    const val INPUT_DOWN = 1 shl 2
    const val INPUT_UP = 1 shl 3
    const val INPUT_A = 1 shl 4
    const val INPUT_B = 1 shl 5
    const val INPUT_R = 1 shl 9
    const val INPUT_L = 1 shl 8
    const val INPUT_START = 1 shl 10
    const val INPUT_SELECT = 1 shl 11

    @JvmStatic external fun nativeCreate(content: ByteArray, bios: ByteArray?, medium: ByteArray?): Long
    /**
     * Unlike nativeCreate, this accepts null content.
     */
    @JvmStatic external fun nativeInspect(content: ByteArray?): IntArray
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
    @JvmStatic external fun nativeRestorePersistence(handle: Long, medium: ByteArray): Boolean
    @JvmStatic external fun nativeDestroy(handle: Long)
}

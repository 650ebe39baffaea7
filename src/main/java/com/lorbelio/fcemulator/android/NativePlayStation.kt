/*
 * Declares the JNI surface for a native console core whose session is a Long handle from
 * nativeCreate. nativeCreate takes BIOS bytes, a disc path, an optional memory card image and an
 * analog-port setting. The handle also drives disc changes through the lid and disc-index calls.
 * It copies, restores, inserts and tracks writes to memory cards, either by slot or without one,
 * and it handles save states. nativeRunFrame takes two pad masks built from the PAD_ bits and two
 * packed stick words, and fills caller arrays.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativePlayStation {
    init {
        System.loadLibrary("fcnes_jni")
    }

    const val SAMPLE_RATE = 44100
    const val FRAME_RATE = 59.826
    /**
     * Dividing the clock by FRAME_RATE gives about 33,868,800 / 59.826 ≈ 566,122 cycles per frame.
     */
    const val CPU_CLOCK_HZ = 33.8688e6
    const val MAX_WIDTH = 768
    const val MAX_HEIGHT = 576

    /**
     * Each button is one bit of a 16-bit mask; Start plus Cross gives 0x0008 or 0x4000 = 0x4008.
     */
    const val PAD_SELECT = 0x0001
    const val PAD_L3 = 0x0002
    const val PAD_R3 = 0x0004
    const val PAD_START = 0x0008
    const val PAD_UP = 0x0010
    const val PAD_RIGHT = 0x0020
    const val PAD_DOWN = 0x0040
    const val PAD_LEFT = 0x0080
    const val PAD_L2 = 0x0100
    const val PAD_R2 = 0x0200
    const val PAD_L1 = 0x0400
    const val PAD_R1 = 0x0800
    const val PAD_TRIANGLE = 0x1000
    const val PAD_CIRCLE = 0x2000
    const val PAD_CROSS = 0x4000
    const val PAD_SQUARE = 0x8000
    /**
     * Each of the four bytes is 0x80 = 128, the middle of 0..255. The hex literal exceeds
     * Int.MAX_VALUE, so Kotlin types it as a Long, and toInt() keeps the same 32 bits as a
     * negative Int.
     */
    const val STICKS_CENTRED = 0x80808080.toInt()

    @JvmStatic external fun nativeCreate(
        bios: ByteArray,
        discPath: String,
        card: ByteArray?,
        analogPorts: Int
    ): Long
    @JvmStatic external fun nativeInspect(discPath: String): Int
    @JvmStatic external fun nativeDestroy(handle: Long)
    @JvmStatic external fun nativeDiscCount(handle: Long): Int
    @JvmStatic external fun nativeDiscIndex(handle: Long): Int
    @JvmStatic external fun nativeOpenLid(handle: Long): Boolean
    @JvmStatic external fun nativeCloseLid(handle: Long, index: Int): Boolean
    @JvmStatic external fun nativeBootWithoutOpening(handle: Long): Boolean
    @JvmStatic external fun nativeCopyMemoryCard(handle: Long): ByteArray?
    @JvmStatic external fun nativeCopyMemoryCardForSlot(handle: Long, slot: Int): ByteArray?
    @JvmStatic external fun nativeRestoreMemoryCard(handle: Long, card: ByteArray?): Boolean
    @JvmStatic external fun nativeRestoreMemoryCardForSlot(handle: Long, slot: Int, card: ByteArray?): Boolean
    @JvmStatic external fun nativeMemoryCardWriteCount(handle: Long): Long
    @JvmStatic external fun nativeMemoryCardWriteCountForSlot(handle: Long, slot: Int): Long
    @JvmStatic external fun nativeMemoryCardWritten(handle: Long): Boolean
    @JvmStatic external fun nativeSetMemoryCardPresent(handle: Long, slot: Int, present: Boolean): Boolean
    @JvmStatic external fun nativeSaveState(handle: Long): ByteArray
    @JvmStatic external fun nativeLoadState(handle: Long, state: ByteArray): Boolean
    @JvmStatic external fun nativeRunFrame(
        handle: Long,
        port1: Int,
        port2: Int,
        sticks1: Int,
        sticks2: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    )
}

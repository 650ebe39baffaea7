/*
 * Binds native archive routines. One routine extracts a single ZIP member from a file path, given
 * its offset, sizes, method and CRC-32. Others list 7z entries and extract one by index, and one
 * decodes a raw LZMA buffer in memory. The extract calls take an optional Checkpoint object that
 * is handed to native code.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal object NativeOpticalTransport {
    init {
        System.loadLibrary("fcnes_jni")
    }

    /**
     * As a fun interface, Checkpoint can be supplied as a Kotlin lambda.
     */
    fun interface Checkpoint {
        fun check()
    }

    @JvmStatic external fun extractZip(
        input: String,
        offset: Long,
        packed: Long,
        expanded: Long,
        method: Int,
        crc32: Long,
        output: String,
        checkpoint: Checkpoint?
    )

    @JvmStatic external fun sevenZipEntries(input: String): Array<String>

    @JvmStatic external fun extractSevenZip(
        input: String,
        index: Int,
        output: String,
        checkpoint: Checkpoint?
    )

    @JvmStatic external fun decodeLzma(
        input: ByteArray,
        expanded: Int,
        dictionary: Int
    ): ByteArray
}

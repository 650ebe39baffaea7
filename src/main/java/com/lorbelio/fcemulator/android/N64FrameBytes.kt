/*
 * Reads emulator frames stored as four bytes per pixel (red, green, blue, alpha) in a direct
 * native-order buffer. It converts them to ARGB ints or raw byte copies, and hashes them. Every
 * reader starts at offset 0, using either absolute gets or a duplicate, so the shared buffer's own
 * position is never moved.
 */
package com.lorbelio.fcemulator.android

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.JvmStatic

object N64FrameBytes {
    const val CAPACITY_BYTES = 4182024
    private const val FNV_PRIME = 1099511628211L
    private const val FNV_CHUNK_PIXELS = 16 * 1024

    @JvmStatic
    fun allocate(): ByteBuffer =
        ByteBuffer.allocateDirect(CAPACITY_BYTES).order(ByteOrder.nativeOrder())

    @JvmStatic
    fun argbAt(buffer: ByteBuffer, index: Int): Int {
        val offset = index * 4
        val red = buffer.get(offset).toInt() and 0xff
        val green = buffer.get(offset + 1).toInt() and 0xff
        val blue = buffer.get(offset + 2).toInt() and 0xff
        val alpha = buffer.get(offset + 3).toInt() and 0xff
        return (alpha shl 24) or (red shl 16) or (green shl 8) or blue
    }

    @JvmStatic
    fun bytes(buffer: ByteBuffer, pixels: Int): ByteArray {
        // This throws if pixels times four exceeds the buffer's limit.
        val copy = ByteArray(pixels * 4)
        buffer.duplicate().apply { position(0); get(copy) }
        return copy
    }

    @JvmStatic
    fun argb(buffer: ByteBuffer, count: Int): IntArray = argb(bytes(buffer, count), count)

    @JvmStatic
    fun argb(bytes: ByteArray, count: Int): IntArray = IntArray(count) { index ->
        val offset = index * 4
        ((bytes[offset + 3].toInt() and 0xff) shl 24) or
            ((bytes[offset].toInt() and 0xff) shl 16) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            (bytes[offset + 2].toInt() and 0xff)
    }

    @JvmStatic
    fun fnv(hash: Long, buffer: ByteBuffer, pixels: Int): Long {
        // The hash starts from the caller's value, so hashes can be chained. Each byte is XORed in
        // and then multiplied by the 64-bit FNV prime, wrapping on overflow.
        var result = hash
        val duplicate = buffer.duplicate().apply { position(0) }
        val chunk = ByteArray(FNV_CHUNK_PIXELS * 4)
        var remaining = pixels
        while (remaining > 0) {
            // At most 16,384 pixels (65,536 bytes) are read at a time. For example, 40,000 pixels
            // are hashed in chunks of 16,384, 16,384 and 7,232.
            val count = minOf(remaining, FNV_CHUNK_PIXELS)
            duplicate.get(chunk, 0, count * 4)
            // Relative to the layout argbAt reads, this byte order is blue, green, red, alpha.
            for (index in 0 until count) {
                val offset = index * 4
                // Each pixel is hashed as bytes 2, 1, 0, then 3.
                result = (result xor (chunk[offset + 2].toLong() and 0xffL)) * FNV_PRIME
                result = (result xor (chunk[offset + 1].toLong() and 0xffL)) * FNV_PRIME
                result = (result xor (chunk[offset].toLong() and 0xffL)) * FNV_PRIME
                result = (result xor (chunk[offset + 3].toLong() and 0xffL)) * FNV_PRIME
            }
            remaining -= count
        }
        return result
    }
}

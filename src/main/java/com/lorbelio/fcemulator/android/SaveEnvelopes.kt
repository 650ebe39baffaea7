/*
 * Provides helpers for reading save data. It hashes bytes with SHA-256, converting a missing
 * algorithm into IOException so callers handle a single exception type, and decodes UTF-8 strictly
 * from a ByteBuffer.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SaveEnvelopes {
    @Throws(IOException::class)
    @JvmStatic
    fun sha256(bytes: ByteArray): ByteArray = try {
        MessageDigest.getInstance("SHA-256").digest(bytes)
    } catch (error: NoSuchAlgorithmException) {
        throw IOException(error)
    }

    @Throws(IOException::class)
    @JvmStatic
    fun sha256(bytes: ByteArray, offset: Int, length: Int): ByteArray = try {
        // Only bytes[offset, offset + length) are hashed.
        MessageDigest.getInstance("SHA-256").apply { update(bytes, offset, length) }.digest()
    } catch (error: NoSuchAlgorithmException) {
        throw IOException(error)
    }

    @Throws(IOException::class)
    @JvmStatic
    fun utf8(input: ByteBuffer, count: Int, invalidMessage: String): String {
        val bytes = ByteArray(count)
        // This advances the buffer position by count, or throws BufferUnderflowException if fewer
        // than count bytes remain.
        input.get(bytes)
        val value = String(bytes, StandardCharsets.UTF_8)
        // Malformed UTF-8 decodes to replacement characters that re-encode to different bytes, so
        // a mismatch after the round trip means the input was not valid UTF-8.
        if (!bytes.contentEquals(value.toByteArray(StandardCharsets.UTF_8))) {
            throw IOException(invalidMessage)
        }
        return value
    }
}

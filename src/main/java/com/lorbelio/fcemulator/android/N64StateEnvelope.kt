/*
 * Wraps a Nintendo 64 core state in a self-checking envelope tied to one game digest and one
 * hardware fingerprint. encode writes a fixed 188-byte header, then the Deflate-compressed state,
 * then a SHA-256 over everything before it. decode checks these in reverse order: the trailer
 * digest, magic and version, content and fingerprint, declared sizes, and finally the digest of
 * the inflated state. Only a content or fingerprint mismatch raises IncompatibleException, so
 * callers can tell a foreign save apart from a damaged one.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

internal object N64StateEnvelope {
    const val MAXIMUM_STATE_BYTES = 16 * 1_024 * 1_024

    private val magic = "FCN64ID1".toByteArray(Charsets.US_ASCII)
    private const val version = 1
    // magic(8) + version(4) + content digest(64) + fingerprint(64) + state size(8) + state digest(32) + compressed size(8)
    private const val headerBytes = 188

    class IncompatibleException : IOException("Nintendo 64 即时存档与当前游戏或硬件声明不符")

    @JvmStatic
    fun encode(contentSHA256: String, fingerprint: String, state: ByteArray): ByteArray {
        /**
         * Both identifiers must be 64 lowercase hex characters, so each one fills its 64-byte
         * header slot exactly and decode's fixed offsets line up.
         */
        if (!digest(contentSHA256) || !digest(fingerprint) ||
            state.isEmpty() || state.size > MAXIMUM_STATE_BYTES
        ) {
            throw IOException("Nintendo 64 即时存档无效")
        }
        val compressed = deflate(state)
        val output = ByteBuffer.allocate(headerBytes + compressed.size)
        output.put(magic).putInt(version)
        output.put(contentSHA256.toByteArray(Charsets.US_ASCII))
        output.put(fingerprint.toByteArray(Charsets.US_ASCII))
        output.putLong(state.size.toLong()).put(sha256(state))
        output.putLong(compressed.size.toLong()).put(compressed)
        val unsigned = output.array()
        /**
         * The trailing 32-byte SHA-256 covers the header and compressed data, so any changed byte
         * fails decode's first check.
         */
        return unsigned + sha256(unsigned)
    }

    @JvmStatic
    fun decode(encoded: ByteArray, contentSHA256: String, fingerprint: String): ByteArray {
        // Anything no longer than header plus trailer (220 bytes) cannot hold even one compressed
        // byte.
        if (encoded.size <= headerBytes + 32) throw IOException("Nintendo 64 即时存档长度无效")
        val unsigned = encoded.copyOfRange(0, encoded.size - 32)
        if (!MessageDigest.isEqual(sha256(unsigned), encoded.copyOfRange(encoded.size - 32, encoded.size))) {
            throw IOException("Nintendo 64 即时存档校验失败")
        }
        val input = ByteBuffer.wrap(unsigned)
        val actualMagic = ByteArray(magic.size).also { input.get(it) }
        if (!actualMagic.contentEquals(magic) || input.int != version) {
            throw IOException("Nintendo 64 即时存档格式无效")
        }
        val actualContent = ByteArray(64).also { input.get(it) }.toString(Charsets.US_ASCII)
        val actualFingerprint = ByteArray(64).also { input.get(it) }.toString(Charsets.US_ASCII)
        if (actualContent != contentSHA256 || actualFingerprint != fingerprint) throw IncompatibleException()
        val stateBytes = input.long
        val expected = ByteArray(32).also { input.get(it) }
        val compressedBytes = input.long
        // The compressed size must equal every byte between header and trailer, so extra or
        // missing bytes are rejected before inflating.
        if (stateBytes !in 1L..MAXIMUM_STATE_BYTES.toLong() ||
            compressedBytes != (unsigned.size - headerBytes).toLong()
        ) {
            throw IOException("Nintendo 64 即时存档长度无效")
        }
        val state = inflate(unsigned, headerBytes, unsigned.size - headerBytes, stateBytes.toInt())
        if (!MessageDigest.isEqual(sha256(state), expected)) throw IOException("Nintendo 64 即时存档校验失败")
        return state
    }

    private fun deflate(bytes: ByteArray): ByteArray {
        val compressor = Deflater(Deflater.BEST_SPEED)
        return try {
            compressor.setInput(bytes)
            compressor.finish()
            // The buffer starts at a quarter of the input plus 64 bytes and grows as needed, and
            // the loop drains 64 KiB chunks until the stream is finished.
            ByteArrayOutputStream(bytes.size / 4 + 64).also { output ->
                val chunk = ByteArray(65_536)
                while (!compressor.finished()) output.write(chunk, 0, compressor.deflate(chunk))
            }.toByteArray()
        } finally {
            // end() frees the compressor's native memory even if compression throws.
            compressor.end()
        }
    }

    private fun inflate(bytes: ByteArray, offset: Int, length: Int, expected: Int): ByteArray {
        val decompressor = Inflater()
        return try {
            decompressor.setInput(bytes, offset, length)
            // The output is sized to the declared state length, so a stream that inflates to more
            // than that can never finish and is rejected below.
            ByteArray(expected).also { output ->
                var count = 0
                while (count < output.size && !decompressor.finished()) {
                    val copied = decompressor.inflate(output, count, output.size - count)
                    // Breaking when no bytes were produced and more input or a dictionary is
                    // needed stops a truncated stream from looping forever.
                    if (copied == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) break
                    count += copied
                }
                // Both checks are needed: a full buffer with an unfinished stream means the data
                // is longer than declared, and a finished stream with a short count means it is
                // shorter.
                if (count != output.size || !decompressor.finished()) {
                    throw IOException("Nintendo 64 即时存档解压失败")
                }
            }
        } catch (exception: DataFormatException) {
            throw IOException("Nintendo 64 即时存档解压失败", exception)
        } finally {
            decompressor.end()
        }
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * \A and \z anchor the whole string, so a trailing newline or uppercase hex fails.
     */
    private fun digest(value: String): Boolean = value.matches("""\A[0-9a-f]{64}\z""".toRegex())
}

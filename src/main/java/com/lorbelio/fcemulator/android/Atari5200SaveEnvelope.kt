/*
 * Wraps an Atari 5200 save state in a binary header that ties it to one ROM, one BIOS and one
 * hardware fingerprint, and that carries a SHA-256 of the payload. encode writes the magic, the
 * little-endian payload length, the three identity digests as raw bytes, the payload checksum and
 * then the payload. decode reads that layout back and throws IOException on a wrong length, magic,
 * identity or checksum. Both use digest to turn the caller's hex identities into bytes, so an
 * identity that is not 64 lowercase hex characters makes either call fail.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.jvm.JvmStatic
import kotlin.text.Regex

internal object Atari5200SaveEnvelope {
    /**
     * The header is 9 magic bytes, plus 4 length bytes, plus four 32-byte digests, which makes
     * 141.
     */
    private const val HEADER_BYTES = 141
    private const val DIGEST_BYTES = 32
    private const val MAX_STATE_BYTES = 4 * 1024 * 1024
    private val MAGIC = "FCAT52S01".toByteArray(StandardCharsets.US_ASCII)
    /**
     * \A and \z anchor the whole string, so uppercase hex, whitespace or a trailing newline does
     * not match.
     */
    private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")

    @JvmStatic
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun encode(romSHA256: String?, biosSHA256: String?, hardwareFingerprint: String?, payload: ByteArray?): ByteArray {
        val rom = digest(romSHA256, "ROM")
        val bios = digest(biosSHA256, "BIOS")
        val hardware = digest(hardwareFingerprint, "硬件")
        if (payload == null || payload.isEmpty() || payload.size > MAX_STATE_BYTES)
            throw IOException("Atari 5200 状态长度无效")
        val output = ByteArrayOutputStream(HEADER_BYTES + payload.size)
        output.write(MAGIC)
        // Example: a 1000-byte payload writes the length bytes E8 03 00 00 and gives a 1141-byte
        // envelope.
        output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.size).array())
        output.write(rom)
        output.write(bios)
        output.write(hardware)
        output.write(sha256(payload))
        output.write(payload)
        return output.toByteArray()
    }

    @JvmStatic
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun decode(
        encoded: ByteArray?,
        romSHA256: String?,
        biosSHA256: String?,
        hardwareFingerprint: String?,
    ): ByteArray {
        // Requiring more than HEADER_BYTES also rejects an envelope whose payload is empty.
        if (encoded == null || encoded.size <= HEADER_BYTES ||
            encoded.size > HEADER_BYTES + MAX_STATE_BYTES
        ) {
            throw IOException("Atari 5200 状态长度无效")
        }
        val input = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(MAGIC.size)
        input.get(magic)
        // At this point remaining() leaves out the 13 bytes already read, so a 1141-byte envelope
        // has 1128 left and size must equal 1000.
        val size = input.int
        // Four digests (ROM, BIOS, hardware, payload checksum) follow the length field.
        if (!magic.contentEquals(MAGIC) || size <= 0 || size > MAX_STATE_BYTES ||
            size != input.remaining() - DIGEST_BYTES * 4
        ) {
            throw IOException("不是 FCAT52S01 Atari 5200 状态")
        }
        val romHeader = ByteArray(DIGEST_BYTES)
        val biosHeader = ByteArray(DIGEST_BYTES)
        val hardwareHeader = ByteArray(DIGEST_BYTES)
        val stateChecksum = ByteArray(DIGEST_BYTES)
        input.get(romHeader)
        input.get(biosHeader)
        input.get(hardwareHeader)
        input.get(stateChecksum)
        // Identity is compared before the checksum, so a state from another ROM, BIOS or hardware
        // reports a mismatch and not a checksum error.
        if (!MessageDigest.isEqual(romHeader, digest(romSHA256, "ROM")) ||
            !MessageDigest.isEqual(biosHeader, digest(biosSHA256, "BIOS")) ||
            !MessageDigest.isEqual(hardwareHeader, digest(hardwareFingerprint, "硬件"))
        ) {
            throw IOException("Atari 5200 状态与 ROM、BIOS 或硬件不一致")
        }
        val state = ByteArray(size)
        input.get(state)
        if (!MessageDigest.isEqual(stateChecksum, sha256(state))) {
            throw IOException("Atari 5200 状态校验和错误")
        }
        return state
    }

    private fun digest(hex: String?, label: String): ByteArray {
        if (hex == null || !SHA256_HEX.matches(hex)) {
            throw IOException("Atari 5200 $label 身份无效")
        }
        // Each pair of hex digits becomes one byte: "ff" parses to 255, and toByte stores it as
        // -1.
        return ByteArray(DIGEST_BYTES) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)
}

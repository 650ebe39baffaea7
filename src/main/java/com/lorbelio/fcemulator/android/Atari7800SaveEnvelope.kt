/*
 * Wraps an Atari 7800 save state in a fixed 141-byte header so that it can be restored only
 * against the ROM, BIOS and hardware identity it was made with. encode writes the magic, the
 * little-endian payload length, three identity digests parsed from hex and a SHA-256 of the
 * payload, then the payload itself. decode reads the same fields in the same order and throws
 * IOException on any mismatch. Both methods parse identities with digest(), so an identity that is
 * not 64 lowercase hex characters fails either call.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays

internal object Atari7800SaveEnvelope {
    private val MAGIC = "FCAT78S06".toByteArray(StandardCharsets.US_ASCII)
    private const val DIGEST_BYTES = 32

    // Magic, payload length, ROM/BIOS/hardware identities and payload digest.
    private const val HEADER_BYTES = 9 + 4 + DIGEST_BYTES + DIGEST_BYTES + DIGEST_BYTES + DIGEST_BYTES
    /**
     * Caps the payload at 4 MiB (4,194,304 bytes). decode accepts that size plus the header.
     */
    private const val MAX_STATE_BYTES = 4 * 1024 * 1024
    /**
     * Matches exactly 64 lowercase hex characters. Uppercase digits are rejected, not folded to
     * lowercase.
     */
    private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    @JvmStatic
    fun encode(
        romSHA256: String?,
        biosSHA256: String?,
        hardwareFingerprint: String?,
        payload: ByteArray?,
    ): ByteArray {
        val rom = digest(romSHA256, "ROM")
        val bios = digest(biosSHA256, "BIOS")
        val hardware = digest(hardwareFingerprint, "硬件")
        // Empty payloads are refused here, which lets decode reject any input no longer than the
        // header.
        if (payload == null || payload.isEmpty() || payload.size > MAX_STATE_BYTES) {
            throw IOException("Atari 7800 状态长度无效")
        }
        // Sized to the exact output length: header plus payload.
        val output = ByteArrayOutputStream(HEADER_BYTES + payload.size)
        output.write(MAGIC)
        output.write(
            ByteBuffer
                .allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.size)
                .array(),
        )
        output.write(rom)
        output.write(bios)
        output.write(hardware)
        output.write(sha256(payload))
        output.write(payload)
        return output.toByteArray()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    @JvmStatic
    fun decode(
        encoded: ByteArray?,
        romSHA256: String?,
        biosSHA256: String?,
        hardwareFingerprint: String?,
    ): ByteArray {
        // Size bounds are checked before any parsing. An input of exactly 141 bytes would carry no
        // payload.
        if (encoded == null || encoded.size <= HEADER_BYTES || encoded.size > MAX_STATE_BYTES + HEADER_BYTES) {
            throw IOException("Atari 7800 状态长度无效")
        }
        val buffer =
            ByteBuffer
                .wrap(encoded)
                .order(ByteOrder.LITTLE_ENDIAN)
        val storedMagic = ByteArray(MAGIC.size)
        buffer.get(storedMagic)
        val payloadLength = buffer.int
        // The 128 is the four 32-byte digests that still lie ahead of the payload. For a
        // 1,000-byte payload the input is 1,141 bytes, 1,128 remain after the magic and length,
        // and 1,128 − 128 = 1,000. Trailing or missing bytes therefore fail here.
        if (!Arrays.equals(storedMagic, MAGIC) ||
            payloadLength <= 0 ||
            payloadLength > MAX_STATE_BYTES ||
            payloadLength != buffer.remaining() - 128
        ) {
            throw IOException("不是 FCAT78S06 Atari 7800 状态")
        }
        val storedRom = ByteArray(DIGEST_BYTES).also(buffer::get)
        val storedBios = ByteArray(DIGEST_BYTES).also(buffer::get)
        val storedHardware = ByteArray(DIGEST_BYTES).also(buffer::get)
        val storedPayloadDigest = ByteArray(DIGEST_BYTES).also(buffer::get)
        // Identities are compared before the payload is hashed, so a state from another game or
        // BIOS reports a mismatch rather than a checksum error.
        if (!MessageDigest.isEqual(storedRom, digest(romSHA256, "ROM")) ||
            !MessageDigest.isEqual(storedBios, digest(biosSHA256, "BIOS")) ||
            !MessageDigest.isEqual(storedHardware, digest(hardwareFingerprint, "硬件"))
        ) {
            throw IOException("Atari 7800 状态与 ROM、BIOS 或硬件不一致")
        }
        val payload = ByteArray(payloadLength).also(buffer::get)
        if (!MessageDigest.isEqual(storedPayloadDigest, sha256(payload))) {
            throw IOException("Atari 7800 状态校验和错误")
        }
        return payload
    }

    private fun digest(
        hex: String?,
        label: String,
    ): ByteArray {
        if (hex == null || !SHA256_HEX.matches(hex)) {
            throw IOException("Atari 7800 $label 身份无效")
        }
        // Each output byte comes from two hex characters. For example, a string starting "0a"
        // yields 10 as the first byte.
        return ByteArray(DIGEST_BYTES) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
}

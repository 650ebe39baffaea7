/*
 * Wraps an Atari 2600 save-state payload in a binary envelope and unwraps it again, so a state
 * only loads for the ROM and hardware it was made with. encode writes a 9-byte magic, the payload
 * length as a little-endian int, the ROM digest, the hardware digest, the payload's SHA-256 and
 * then the payload. decode reads the fields back in that same order and checks each one before
 * returning the payload. Both methods turn the two identity strings into raw bytes through digest,
 * so the same hex rules apply to both.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Atari 2600 state envelope binding a state to its ROM and hardware identities.
 */
object Atari2600SaveEnvelope {
    private val MAGIC = "FCAT26S08".toByteArray(Charsets.US_ASCII)
    private const val DIGEST_BYTES = 32
    // Magic (9) + payload length (4) + three SHA-256 digests (96).
    private const val HEADER_BYTES = 109
    /**
     * Limits the payload to 4 MiB; decode uses it to bound the whole buffer at HEADER_BYTES plus
     * this value.
     */
    private const val MAX_STATE_BYTES = 4 * 1024 * 1024
    /**
     * Accepts exactly 64 lowercase hex characters; uppercase input is rejected.
     */
    private val SHA256_HEX = Regex("""\A[0-9a-f]{64}\z""")

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    @JvmStatic
    fun encode(
        romSHA256: String?,
        hardwareFingerprint: String?,
        payload: ByteArray?
    ): ByteArray {
        val rom = digest(romSHA256, "ROM")
        val hardware = digest(hardwareFingerprint, "硬件")
        // Identities are checked before the payload, so a bad identity string fails first even
        // when the payload is also bad.
        if (payload == null || payload.isEmpty() || payload.size > MAX_STATE_BYTES) {
            throw IOException("Atari 2600 状态长度无效")
        }
        val output = ByteArrayOutputStream(HEADER_BYTES + payload.size)
        output.write(MAGIC)
        output.write(
            ByteBuffer.allocate(Int.SIZE_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.size)
                .array()
        )
        output.write(rom)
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
        hardwareFingerprint: String?
    ): ByteArray {
        // Requires at least one payload byte after the 109-byte header.
        if (encoded == null ||
            encoded.size <= HEADER_BYTES ||
            encoded.size > HEADER_BYTES + MAX_STATE_BYTES
        ) {
            throw IOException("Atari 2600 状态长度无效")
        }
        val header = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(MAGIC.size)
        header.get(magic)
        val payloadSize = header.int
        if (!magic.contentEquals(MAGIC) ||
            payloadSize <= 0 ||
            payloadSize > MAX_STATE_BYTES ||
            payloadSize != header.remaining() - DIGEST_BYTES * 3
        ) {
            throw IOException("不是 FCAT26S08 Atari 2600 状态")
        }
        val storedRom = ByteArray(DIGEST_BYTES).also(header::get)
        val storedHardware = ByteArray(DIGEST_BYTES).also(header::get)
        val storedPayloadHash = ByteArray(DIGEST_BYTES).also(header::get)
        // ROM and hardware mismatches are reported before the payload checksum is computed.
        if (
            !MessageDigest.isEqual(storedRom, digest(romSHA256, "ROM")) ||
            !MessageDigest.isEqual(storedHardware, digest(hardwareFingerprint, "硬件"))
        ) {
            throw IOException("Atari 2600 状态与 ROM 或硬件不一致")
        }
        val payload = ByteArray(payloadSize).also(header::get)
        if (!MessageDigest.isEqual(storedPayloadHash, sha256(payload))) {
            throw IOException("Atari 2600 状态校验和错误")
        }
        return payload
    }

    @Throws(IOException::class)
    private fun digest(hex: String?, label: String): ByteArray {
        if (hex == null || !SHA256_HEX.matches(hex)) {
            throw IOException("Atari 2600 $label 身份无效")
        }
        // Converts each pair of hex characters into one byte, so 64 characters become 32 bytes.
        return ByteArray(DIGEST_BYTES) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun sha256(bytes: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(bytes)
    }
}

/*
 * Packs a Mega CD save state and an optional 8 KiB backup RAM into one binary record, and checks
 * such records against a disc hash and the console hardware. encode writes a magic tag, a
 * big-endian header, the identity text, the hardware fingerprint, a revision tag, the state and
 * the backup RAM, then a SHA-256 of all those bytes. decode checks that digest first, then the
 * header, the lengths and compatibility, and only then builds an instance, which is the only way
 * to get one.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

class MegaCDSaveEnvelope private constructor(
    val state: ByteArray,
    val backupRam: ByteArray?,
) {
    companion object {
        private val MAGIC = "FCMCSV01".toByteArray(StandardCharsets.US_ASCII)
        private const val VERSION = 1
        private val REVISION = "fcmegacd-state-v1".toByteArray(StandardCharsets.UTF_8)
        /**
         * \A and \z anchor the whole input, so only exactly 64 lowercase hex characters match.
         */
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")
        private const val MAX_STATE = 16 * 1024 * 1024

        @JvmStatic
        fun identity(discSHA: String): String = "v$VERSION:megaCD:$discSHA"

        @JvmStatic
        fun encode(
            discSHA: String?,
            hardware: MegaCDHardware?,
            state: ByteArray?,
            backupRam: ByteArray?,
        ): ByteArray {
            // Rejects bad input before anything is written: a hash that isn't 64 lowercase hex,
            // missing hardware or state, an empty state or one over 16 MiB, or backup RAM that is
            // not exactly 8192 bytes.
            if (
                discSHA == null ||
                !SHA256_HEX.matches(discSHA) ||
                hardware == null ||
                state == null ||
                state.isEmpty() ||
                state.size > MAX_STATE ||
                backupRam != null && backupRam.size != 8 * 1024
            ) {
                throw IOException("Mega CD 存档内容无效")
            }
            val identityBytes = identity(discSHA).toByteArray(StandardCharsets.UTF_8)
            val fingerprintBytes = hardware.fingerprint.toByteArray(StandardCharsets.UTF_8)
            val backupLength = backupRam?.size ?: 0
            val output = ByteArrayOutputStream(
                16 +
                    16 +
                    identityBytes.size +
                    fingerprintBytes.size +
                    REVISION.size +
                    state.size +
                    backupLength +
                    32
            )
            output.write(MAGIC)
            // This 24-byte header is read by decode in the same order: version, envelope major and
            // minor, region, a zero byte, three 16-bit lengths, a zero short, then the state and
            // backup lengths.
            val header = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN)
            header.putInt(VERSION)
            header.put(1)
            header.put(1)
            // Only the low byte is kept, and decode reads it unsigned, so regionCode() must be
            // within 0..255 to match.
            header.put(hardware.regionCode().toByte())
            header.put(0)
            header.putShort(identityBytes.size.toShort())
            header.putShort(fingerprintBytes.size.toShort())
            header.putShort(REVISION.size.toShort())
            header.putShort(0)
            header.putInt(state.size)
            header.putInt(backupLength)
            output.write(header.array())
            output.write(identityBytes)
            output.write(fingerprintBytes)
            output.write(REVISION)
            output.write(state)
            if (backupRam != null) {
                output.write(backupRam)
            }
            // The digest covers everything written so far and is appended to the same stream.
            val body = output.toByteArray()
            output.write(sha256(body))
            return output.toByteArray()
        }

        @JvmStatic
        fun decode(
            encoded: ByteArray?,
            discSHA: String,
            hardware: MegaCDHardware,
        ): MegaCDSaveEnvelope {
            if (
                encoded == null ||
                encoded.size < 16 + 16 + 32 ||
                encoded.size > 16786496
            ) {
                throw IOException("Mega CD 存档长度无效")
            }
            // The trailing 32 bytes are checked before any field is parsed, so a change to any
            // byte fails here.
            val body = encoded.copyOf(encoded.size - 32)
            if (!MessageDigest.isEqual(
                    sha256(body),
                    encoded.copyOfRange(body.size, encoded.size),
                )
            ) {
                throw IOException("Mega CD 存档校验和无效")
            }
            val buffer = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(8)
            buffer.get(magic)
            if (!magic.contentEquals(MAGIC) || buffer.int != VERSION) {
                throw IOException("Mega CD 存档版本无效")
            }
            val envelopeMajor = buffer.get().toInt() and 0xFF
            val envelopeMinor = buffer.get().toInt() and 0xFF
            val region = buffer.get().toInt() and 0xFF
            val reserved = buffer.get().toInt() and 0xFF
            val discBytes = buffer.short.toInt() and 0xFFFF
            val fingerprintBytes = buffer.short.toInt() and 0xFFFF
            val revisionBytes = buffer.short.toInt() and 0xFFFF
            if (buffer.short.toInt() != 0 || reserved != 0) {
                throw IOException("Mega CD 存档保留字段无效")
            }
            val stateBytes = buffer.int
            val backupBytes = buffer.int
            // Each length must be in range, the fingerprint must be 64 bytes, and the lengths must
            // add up to exactly the bytes left, so the reads below cannot run short and no bytes
            // trail. Example: 74 + 64 + 17 + a 1000-byte state + 8192 backup bytes needs 9347
            // remaining.
            if (
                discBytes !in 1..512 ||
                fingerprintBytes != 64 ||
                revisionBytes !in 1..128 ||
                stateBytes !in 1..MAX_STATE ||
                backupBytes != 0 && backupBytes != 8 * 1024 ||
                discBytes + fingerprintBytes + revisionBytes + stateBytes + backupBytes != buffer.remaining()
            ) {
                throw IOException("Mega CD 存档字段长度无效")
            }
            val identity = utf8(buffer, discBytes)
            val fingerprint = utf8(buffer, fingerprintBytes)
            val revision = ByteArray(revisionBytes)
            buffer.get(revision)
            val state = ByteArray(stateBytes)
            buffer.get(state)
            val backupRam = if (backupBytes == 0) null else ByteArray(backupBytes).also(buffer::get)
            // Compatibility is checked last: the record needs this disc's identity, this
            // hardware's fingerprint and region, envelope 1.1 and the same revision tag.
            if (
                identity != identity(discSHA) ||
                fingerprint != hardware.fingerprint ||
                envelopeMajor != 1 ||
                envelopeMinor != 1 ||
                region != hardware.regionCode() ||
                !revision.contentEquals(REVISION)
            ) {
                throw IOException("Mega CD 存档与光盘或地区不兼容")
            }
            return MegaCDSaveEnvelope(state, backupRam)
        }

        private fun utf8(input: ByteBuffer, count: Int): String =
            SaveEnvelopes.utf8(input, count, "Mega CD 存档文本无效")

        private fun sha256(bytes: ByteArray): ByteArray =
            SaveEnvelopes.sha256(bytes)
    }
}

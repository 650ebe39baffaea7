/*
 * Packs a PC Engine save state and optional 2048-byte backup RAM into a versioned binary envelope,
 * and unpacks it again. encode writes the magic, a fixed header, the identity, the hardware
 * fingerprint, a revision tag, the state and the RAM, then a trailing SHA-256 of everything before
 * it. decode checks the digest first and then every header field and length. Finally it checks
 * that identity, fingerprint, hardware codes and revision match the hardware and content hash the
 * caller supplies. Any failure throws IOException.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

internal class PCESaveEnvelope private constructor(
    @JvmField
    val state: ByteArray,
    @JvmField
    val backupRam: ByteArray?
) {
    companion object {
        private const val VERSION = 1
        private const val MAX_STATE = 1024 * 1024
        private val MAGIC = "FCPCSV01".toByteArray(StandardCharsets.US_ASCII)
        private val REVISION = "fcpce-state-v3".toByteArray(StandardCharsets.UTF_8)
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")

        @JvmStatic
        fun identity(hardware: PCEHardware, contentSHA: String) =
            "v1:${hardware.system}:$contentSHA"

        @JvmStatic
        @Throws(IOException::class)
        fun encode(
            contentSHA: String?,
            hardware: PCEHardware?,
            state: ByteArray?,
            backupRam: ByteArray?
        ): ByteArray {
            // contentSHA must be 64 lowercase hex digits, state must be 1 byte to 1 MiB, and
            // backup RAM must be absent or exactly 2048 bytes.
            if (
                contentSHA?.matches(SHA256_HEX) != true || hardware == null || state == null ||
                state.isEmpty() || state.size > MAX_STATE ||
                backupRam != null && backupRam.size != 2048
            ) {
                throw IOException("PC Engine 存档内容无效")
            }
            val identity = identity(hardware, contentSHA).toByteArray(StandardCharsets.UTF_8)
            val fingerprint = hardware.fingerprint.toByteArray(StandardCharsets.UTF_8)
            val ramSize = backupRam?.size ?: 0
            // The first 32 in the capacity covers the 8-byte magic plus the 24-byte header, and
            // the last 32 covers the trailing digest.
            val output = ByteArrayOutputStream(
                identity.size + 32 + fingerprint.size + REVISION.size +
                    state.size + ramSize + 32
            )
            output.write(MAGIC)
            // Fixed 24-byte header following the magic.
            val header = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN)
            // Layout: version int (4 bytes), then system, model, board and a zero byte (4), then
            // three short lengths plus a zero short (8), then the state and RAM lengths (8), for
            // 24 bytes in all.
            header.putInt(VERSION)
            header.put(hardware.systemCode().toByte())
            header.put(hardware.modelCode().toByte())
            header.put(hardware.boardCode().toByte())
            header.put(0)
            header.putShort(identity.size.toShort())
            header.putShort(fingerprint.size.toShort())
            header.putShort(REVISION.size.toShort())
            header.putShort(0)
            header.putInt(state.size)
            header.putInt(ramSize)
            output.write(header.array())
            output.write(identity)
            output.write(fingerprint)
            output.write(REVISION)
            output.write(state)
            backupRam?.let(output::write)
            // The digest is computed over the bytes written so far and then appended to the same
            // stream, so it covers everything from the magic through the backup RAM.
            val withoutDigest = output.toByteArray()
            output.write(sha256(withoutDigest))
            return output.toByteArray()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decode(
            encoded: ByteArray?,
            contentSHA: String,
            hardware: PCEHardware
        ): PCESaveEnvelope {
            // The magic, header and digest alone add up to 64 bytes.
            if (encoded == null || encoded.size < 64 || encoded.size > 1051712) {
                throw IOException("PC Engine 存档长度无效")
            }
            val withoutDigest = encoded.copyOf(encoded.size - 32)
            val expectedDigest = encoded.copyOfRange(withoutDigest.size, encoded.size)
            // The digest is checked with a constant-time comparison before any field is parsed.
            if (!MessageDigest.isEqual(sha256(withoutDigest), expectedDigest)) {
                throw IOException("PC Engine 存档校验和无效")
            }
            val input = ByteBuffer.wrap(withoutDigest).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size)
            input.get(magic)
            if (!magic.contentEquals(MAGIC) || input.int != VERSION) {
                throw IOException("PC Engine 存档版本无效")
            }
            val system = input.get().toInt() and 0xff
            val model = input.get().toInt() and 0xff
            val board = input.get().toInt() and 0xff
            val reserved = input.get().toInt() and 0xff
            val identityLength = input.short.toInt() and 0xffff
            val fingerprintLength = input.short.toInt() and 0xffff
            val revisionLength = input.short.toInt() and 0xffff
            val reserved16 = input.short.toInt()
            // Both reserved fields must be zero, matching what encode writes.
            if (reserved16 != 0 || reserved != 0) {
                throw IOException("PC Engine 存档保留字段无效")
            }
            val stateLength = input.int
            val ramLength = input.int
            if (
                identityLength !in 1..512 ||
                fingerprintLength != 64 || revisionLength !in 1..128 ||
                stateLength !in 1..MAX_STATE ||
                ramLength != 0 && ramLength != 2048 ||
                identityLength + fingerprintLength + revisionLength + stateLength + ramLength != input.remaining()
            ) {
                throw IOException("PC Engine 存档字段长度无效")
            }
            val actualIdentity = utf8(input, identityLength)
            val fingerprint = utf8(input, fingerprintLength)
            val revision = ByteArray(revisionLength)
            input.get(revision)
            val state = ByteArray(stateLength)
            input.get(state)
            // A RAM length of zero decodes to null, which is the same form encode takes for no
            // backup RAM.
            val backupRam = if (ramLength == 0) null else ByteArray(ramLength).also(input::get)
            // Identity is recomputed from the caller's hardware and contentSHA, so a save made for
            // other content or hardware is rejected even when its digest is valid.
            if (
                identity(hardware, contentSHA) != actualIdentity ||
                hardware.fingerprint != fingerprint ||
                system != hardware.systemCode() || model != hardware.modelCode() ||
                board != hardware.boardCode() || !revision.contentEquals(REVISION)
            ) {
                throw IOException("PC Engine 存档与卡带或主机不兼容")
            }
            return PCESaveEnvelope(state, backupRam)
        }

        private fun utf8(input: ByteBuffer, length: Int) =
            SaveEnvelopes.utf8(input, length, "PC Engine 存档文本无效")

        private fun sha256(bytes: ByteArray) = SaveEnvelopes.sha256(bytes)
    }
}

/*
 * Packs a Game Boy Advance save state, with optional persistence bytes, into a versioned binary
 * record and reads it back. encode writes a magic tag, a 24-byte big-endian header, the identity
 * string, the hardware fingerprint, a revision tag, the state and the persistence bytes, then
 * appends a SHA-256 digest of everything before it. decode checks that digest first, then the
 * header, then the field lengths, and last that the record matches the given content hash and
 * hardware. Every rejection is an IOException.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

class GameBoyAdvanceSaveEnvelope private constructor(
    @JvmField val state: ByteArray,
    @JvmField val persistence: ByteArray?
) {
    companion object {
        private val MAGIC = "FCGASV01".toByteArray(Charsets.US_ASCII)
        private val REVISION = "fcgba-state-v1".toByteArray(Charsets.UTF_8)
        private const val VERSION = 1
        private const val MAX_STATE = 2 * 1024 * 1024
        /**
         * Leaves room for 128 KiB of backup data plus the 16 trailing clock bytes that the sync
         * codec splits off the end.
         */
        private const val MAX_PERSISTENCE = 128 * 1024 + 16
        /**
         * \A and \z anchor the whole string, so only exactly 64 lowercase hex digits pass and
         * uppercase hashes are rejected.
         */
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")

        /**
         * A valid hash gives an 82-byte string, the 18 characters of "v1:gameBoyAdvance:" plus 64.
         * decode compares it with the stored copy, so a save decodes only for the same content
         * hash.
         */
        @JvmStatic
        fun identity(contentSHA: String): String = "v$VERSION:gameBoyAdvance:$contentSHA"

        @JvmStatic
        @Throws(IOException::class)
        fun encode(
            contentSHA: String?,
            hardware: GameBoyAdvanceHardware?,
            state: ByteArray?,
            persistence: ByteArray?
        ): ByteArray {
            if (contentSHA == null || !SHA256_HEX.matches(contentSHA) || hardware == null) throw IOException("Game Boy Advance 存档内容无效")
            if (state == null || state.isEmpty() || state.size > MAX_STATE) throw IOException("Game Boy Advance 存档内容无效")
            // A null persistence is allowed and is written as length 0. Otherwise its size must
            // also be one the hardware accepts.
            if (persistence != null && (persistence.size > MAX_PERSISTENCE || !hardware.acceptsMediumBytes(persistence.size))) throw IOException("Game Boy Advance 存档内容无效")
            val sync = identity(contentSHA).toByteArray(Charsets.UTF_8)
            val fingerprint = hardware.fingerprint.toByteArray(Charsets.UTF_8)
            // The extra 64 bytes cover the 8-byte magic, the 24-byte header and the 32-byte
            // digest.
            val output = ByteArrayOutputStream(
                sync.size + fingerprint.size + REVISION.size + state.size + (persistence?.size ?: 0) + 64
            )
            output.write(MAGIC)
            // The header holds a 4-byte version, system and model codes (both 1), the board code,
            // a clock flag, three 2-byte lengths, a reserved zero short and two 4-byte lengths, 24
            // bytes in all. The clock flag is set only when persistence is present, because decode
            // rejects a set clock flag without persistence.
            output.write(ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN).apply {
                putInt(VERSION)
                put(1)
                put(1)
                put(GameBoyAdvanceHardware.boardCode(hardware.board).toByte())
                put((if (persistence != null && hardware.hasClock) 1 else 0).toByte())
                putShort(sync.size.toShort())
                putShort(fingerprint.size.toShort())
                putShort(REVISION.size.toShort())
                putShort(0)
                putInt(state.size)
                putInt(persistence?.size ?: 0)
            }.array())
            output.write(sync)
            output.write(fingerprint)
            output.write(REVISION)
            output.write(state)
            persistence?.let(output::write)
            // The digest covers the magic, the header and all payload bytes, and becomes the final
            // 32 bytes.
            output.write(sha256(output.toByteArray()))
            return output.toByteArray()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decode(
            encoded: ByteArray?,
            contentSHA: String,
            hardware: GameBoyAdvanceHardware
        ): GameBoyAdvanceSaveEnvelope {
            // 32 + 32 is the smallest record: the 8-byte magic and 24-byte header, then the
            // digest. The upper bound rejects oversized input before any hashing.
            if (encoded == null || encoded.size < 32 + 32 || encoded.size > MAX_STATE + MAX_PERSISTENCE + 1088) {
                throw IOException("Game Boy Advance 存档长度无效")
            }
            val body = encoded.copyOf(encoded.size - 32)
            // The digest is verified before any parsing, so header fields are only read from
            // intact records. isEqual compares in constant time.
            if (!MessageDigest.isEqual(sha256(body), encoded.copyOfRange(body.size, encoded.size))) {
                throw IOException("Game Boy Advance 存档校验和无效")
            }
            val input = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size).also(input::get)
            if (!MAGIC.contentEquals(magic) || input.int != VERSION) {
                throw IOException("Game Boy Advance 存档版本无效")
            }
            val systemCode = input.get().unsigned()
            val modelCode = input.get().unsigned()
            val board = input.get().unsigned()
            val clock = input.get().unsigned()
            val syncLength = input.short.unsigned()
            val fingerprintLength = input.short.unsigned()
            val revisionLength = input.short.unsigned()
            // The reserved short must be zero and the clock flag must be 0 or 1.
            if (input.short.toInt() != 0 || clock > 1) throw IOException("Game Boy Advance 存档保留字段无效")
            val stateLength = input.int
            val persistenceLength = input.int
            // The lengths must add up exactly to the remaining bytes, so trailing or missing data
            // fails. For example, sync 82 + fingerprint 64 + revision 14 + state 1000 + no
            // persistence needs 1160 remaining.
            if (syncLength !in 1..512 || fingerprintLength != 64 || revisionLength !in 1..128 ||
                stateLength !in 1..MAX_STATE || persistenceLength !in 0..MAX_PERSISTENCE ||
                syncLength + fingerprintLength + revisionLength + stateLength + persistenceLength != input.remaining()
            ) throw IOException("Game Boy Advance 存档字段长度无效")
            val sync = utf8(input, syncLength)
            val fingerprint = utf8(input, fingerprintLength)
            val revision = ByteArray(revisionLength).also(input::get)
            val state = ByteArray(stateLength).also(input::get)
            // A zero length yields null, mirroring how encode writes 0 for a null persistence.
            val persistence = persistenceLength.takeIf { it != 0 }?.let { ByteArray(it).also(input::get) }
            if (identity(contentSHA) != sync || hardware.fingerprint != fingerprint || systemCode != 1 || modelCode != 1 ||
                board != GameBoyAdvanceHardware.boardCode(hardware.board) || (persistence != null && (!hardware.acceptsMediumBytes(persistence.size) || (clock == 1) != hardware.hasClock)) ||
                (persistence == null && clock != 0) || !REVISION.contentEquals(revision)
            ) throw IOException("Game Boy Advance 存档与 ROM 或硬件不兼容")
            return GameBoyAdvanceSaveEnvelope(state, persistence)
        }
        private fun Byte.unsigned(): Int = toInt() and 0xff
        private fun Short.unsigned(): Int = toInt() and 0xffff

        private fun utf8(input: ByteBuffer, count: Int): String =
            SaveEnvelopes.utf8(input, count, "Game Boy Advance 存档文本无效")

        private fun sha256(bytes: ByteArray): ByteArray = SaveEnvelopes.sha256(bytes)
    }
}

/*
 * Packs a Game Boy save state and optional battery data into a self-checking binary envelope, and
 * unpacks it only if it matches the current ROM hash and hardware. The layout is the magic, a
 * 24-byte big-endian header, the identity string, the hardware fingerprint, the revision tag, the
 * state, the battery bytes, then a SHA-256 of everything before it. decode checks the checksum
 * first, then magic and version, reserved fields, exact field lengths, and finally compatibility.
 * The private code mappers throw IOException for unlisted hardware values, so both directions
 * reject unsupported hardware.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.jvm.JvmStatic
import kotlin.text.Regex

class GameBoySaveEnvelope private constructor(
    @JvmField val state: ByteArray,
    @JvmField val persistence: ByteArray?,
) {
    companion object {
        private const val VERSION = 1
        private const val MAX_STATE = 1048576
        private const val MAX_PERSISTENCE = 131120
        private val MAGIC = "FCGBSV01".toByteArray(StandardCharsets.US_ASCII)
        private val REVISION = "fcgb-state-v1".toByteArray(StandardCharsets.UTF_8)
        /**
         * Exactly 64 lowercase hex characters; \A and \z anchor the whole string.
         */
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")

        @JvmStatic
        fun identity(contentSHA: String, hardware: GameBoyHardware) =
            "v1:${GameBoyHardware.systemName(hardware.system)}:$contentSHA"

        @JvmStatic
        @Throws(IOException::class)
        fun encode(
            contentSHA: String?,
            hardware: GameBoyHardware?,
            state: ByteArray?,
            persistence: ByteArray?,
        ): ByteArray {
            // Persistence may be null; if present it must be non-empty and exactly
            // hardware.batteryBytes() long. Because && binds tighter than ||, each persistence
            // test applies only when persistence is non-null.
            if (
                contentSHA == null || !contentSHA.matches(SHA256_HEX) ||
                hardware == null || state == null || state.isEmpty() ||
                state.size > MAX_STATE || persistence != null &&
                persistence.size != hardware.batteryBytes() || persistence != null &&
                persistence.isEmpty()
            ) throw IOException("Game Boy 存档内容无效")
            val fileIdentity = identity(contentSHA, hardware)
            val fileIdentityBytes = fileIdentity.toByteArray(StandardCharsets.UTF_8)
            val hardwareBytes = hardware.fingerprint.toByteArray(StandardCharsets.UTF_8)
            // Zero length is written when there is no battery data, and decode turns zero back
            // into null.
            val batteryBytes = persistence?.size ?: 0
            // Presized to the final length, including the 32-byte digest, so the stream does not
            // need to grow.
            val output = ByteArrayOutputStream(
                MAGIC.size + 24 + fileIdentityBytes.size + hardwareBytes.size +
                    REVISION.size + state.size + batteryBytes + 32,
            )
            output.write(MAGIC)
            // Fixed 24-byte big-endian header following the magic.
            val header = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN)
            header.putInt(VERSION)
            // Header: version int (4), four code bytes (4), four shorts (8) and two ints (8) make
            // 24 bytes.
            header.put(systemCode(hardware.system).toByte())
            header.put(modelCode(hardware.model).toByte())
            header.put(boardCode(hardware.mapper).toByte())
            // The clock flag is set only alongside battery data; decode rejects a nonzero flag
            // when there is no persistence.
            header.put((if (persistence != null && hardware.hasClock) 1 else 0).toByte())
            header.putShort(fileIdentityBytes.size.toShort())
            header.putShort(hardwareBytes.size.toShort())
            header.putShort(REVISION.size.toShort())
            // Reserved short; decode requires it to be zero.
            header.putShort(0)
            header.putInt(state.size)
            header.putInt(batteryBytes)
            output.write(header.array())
            output.write(fileIdentityBytes)
            output.write(hardwareBytes)
            output.write(REVISION)
            output.write(state)
            persistence?.let(output::write)
            // Snapshot taken before the digest is appended, so the hash covers the magic through
            // the battery bytes.
            val body = output.toByteArray()
            // Trailing SHA-256 over everything written so far.
            output.write(sha256(body))
            return output.toByteArray()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decode(
            encoded: ByteArray?,
            contentSHA: String,
            hardware: GameBoyHardware,
        ): GameBoySaveEnvelope {
            if (
                encoded == null || encoded.size < MAGIC.size + 24 + 32 ||
                encoded.size > MAX_STATE + 1088 + MAX_PERSISTENCE
            ) throw IOException("Game Boy 存档长度无效")
            val body = encoded.copyOf(encoded.size - 32)
            // MessageDigest.isEqual compares the stored and recomputed digests without stopping at
            // the first differing byte.
            if (!MessageDigest.isEqual(sha256(body), encoded.copyOfRange(body.size, encoded.size))) {
                throw IOException("Game Boy 存档校验和无效")
            }
            val input = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size)
            input.get(magic)
            if (!MAGIC.contentEquals(magic) || input.int != VERSION) {
                throw IOException("Game Boy 存档版本无效")
            }
            // Masking reads the byte as unsigned, giving 0..255 instead of a negative value.
            val systemCode = input.get().toInt() and 0xFF
            val modelCode = input.get().toInt() and 0xFF
            val mapperCode = input.get().toInt() and 0xFF
            val clockCode = input.get().toInt() and 0xFF
            val identityLength = input.short.toInt() and 0xFFFF
            val hardwareLength = input.short.toInt() and 0xFFFF
            val revisionLength = input.short.toInt() and 0xFFFF
            if (input.short.toInt() != 0 || clockCode > 1) {
                throw IOException("Game Boy 存档保留字段无效")
            }
            val stateLength = input.int
            val persistenceLength = input.int
            if (
                identityLength !in 1..512 || hardwareLength != 64 ||
                revisionLength !in 1..128 || stateLength !in 1..MAX_STATE ||
                persistenceLength !in 0..MAX_PERSISTENCE ||
                identityLength + hardwareLength + revisionLength + stateLength +
                persistenceLength != input.remaining()
            ) throw IOException("Game Boy 存档字段长度无效")
            val embeddedIdentity = input.utf8(identityLength)
            val embeddedHardware = input.utf8(hardwareLength)
            val revision = ByteArray(revisionLength).also(input::get)
            val state = ByteArray(stateLength).also(input::get)
            // A zero length maps back to null, mirroring encode.
            val persistence = if (persistenceLength == 0) {
                null
            } else {
                ByteArray(persistenceLength).also(input::get)
            }
            val currentIdentity = identity(contentSHA, hardware)
            // Recomputing the identity and codes from the caller's hardware ties the save to this
            // ROM and hardware. Battery length and the clock flag must agree with
            // hardware.batteryBytes() and hasClock. The code mappers can themselves throw if the
            // current hardware is unsupported.
            if (
                currentIdentity != embeddedIdentity ||
                hardware.fingerprint != embeddedHardware ||
                systemCode != systemCode(hardware.system) ||
                modelCode != modelCode(hardware.model) ||
                mapperCode != boardCode(hardware.mapper) ||
                (persistence != null && (
                    persistence.size != hardware.batteryBytes() ||
                        (clockCode == 1) != hardware.hasClock
                )) ||
                (persistence == null && clockCode != 0) ||
                !REVISION.contentEquals(revision)
            ) throw IOException("Game Boy 存档与 ROM 或硬件不兼容")
            // Only the state and the battery bytes are kept; the header and text fields served
            // only for validation.
            return GameBoySaveEnvelope(state, persistence)
        }

        /**
         * Maps a hardware system value to its header byte; any unlisted value throws, which stops
         * encode or decode.
         */
        private fun systemCode(system: Int) = when (system) {
            7 -> 1
            8 -> 2
            else -> throw IOException("存档主机无效")
        }

        private fun modelCode(model: Int) = when (model) {
            1280 -> 1
            1281 -> 2
            1282 -> 3
            else -> throw IOException("存档主机型号无效")
        }

        /**
         * The listed mapper values are stored unchanged; any other mapper throws IOException.
         */
        private fun boardCode(mapper: Int) = when (mapper) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            5 -> 5
            else -> throw IOException("存档卡带控制芯片无效")
        }

        private fun ByteBuffer.utf8(count: Int): String =
            SaveEnvelopes.utf8(this, count, "Game Boy 存档文本无效")

        private fun sha256(bytes: ByteArray): ByteArray =
            SaveEnvelopes.sha256(bytes)
    }
}

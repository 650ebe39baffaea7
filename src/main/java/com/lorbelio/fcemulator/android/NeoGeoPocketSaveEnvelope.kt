/*
 * Builds and checks the binary Neo Geo Pocket save file. The file holds a magic tag, a 24-byte
 * big-endian header, the identity text, the hardware fingerprint, a revision tag, the state and
 * optional persistence data, followed by a SHA-256 digest of everything before it. encode checks
 * its inputs and writes these parts in order. decode checks the length, digest, header and field
 * lengths, then matches the file against the expected content hash and hardware before it returns
 * the state and persistence.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

class NeoGeoPocketSaveEnvelope private constructor(
    @JvmField val state: ByteArray,
    @JvmField val persistence: ByteArray?
) {
    companion object {
        private const val VERSION = 1
        private const val MAX_PERSISTENCE = 4 * 1024 * 1024
        private const val MAX_STATE = 1024 * 1024
        private val MAGIC = "FCNPSV01".toByteArray(Charsets.US_ASCII)
        private val REVISION = "fcngp-state-v1".toByteArray(Charsets.UTF_8)
        /**
         * \A and \z anchor the match to the whole string, so only exactly 64 lowercase hex digits
         * pass.
         */
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")

        @JvmStatic
        fun identity(contentSHA: String): String = "v1:neoGeoPocket:$contentSHA"

        @JvmStatic
        fun encode(
            contentSHA: String?,
            hardware: NeoGeoPocketHardware?,
            state: ByteArray?,
            persistence: ByteArray?
        ): ByteArray {
            // Persistence may be null but not empty, and it is accepted only when the hardware
            // reports a persistence kind.
            if (contentSHA == null || !SHA256_HEX.matches(contentSHA) || hardware == null ||
                state == null || state.isEmpty() || state.size > MAX_STATE ||
                persistence != null && persistence.isEmpty() || persistence != null && persistence.size > MAX_PERSISTENCE ||
                persistence != null && hardware.persistenceKind() == null
            ) throw IOException("Neo Geo Pocket 存档内容无效")
            val identity = identity(contentSHA).toByteArray(Charsets.UTF_8)
            val hashBytes = hardware.fingerprint.toByteArray(Charsets.UTF_8)
            val persistenceSize = persistence?.size ?: 0
            // The capacity is the exact final size: 8 magic, 24 header, the three text fields,
            // state, persistence and a 32-byte digest.
            val output = ByteArrayOutputStream(
                8 + 24 + identity.size + hashBytes.size + REVISION.size + state.size + persistenceSize + 32
            )
            output.write(MAGIC)
            // Header: version, hardware codes, field lengths and payload sizes.
            output.write(
                ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN)
                    .putInt(VERSION)
                    .put(NeoGeoPocketHardware.modelCode(hardware.model).toByte())
                    .put(NeoGeoPocketHardware.regionCode(hardware.region).toByte())
                    .put(NeoGeoPocketHardware.boardCode(hardware.board).toByte())
                    .put(0)
                    .putShort(identity.size.toShort())
                    .putShort(hashBytes.size.toShort())
                    .putShort(REVISION.size.toShort())
                    .putShort(0)
                    .putInt(state.size)
                    .putInt(persistenceSize)
                    .array()
            )
            output.write(identity)
            output.write(hashBytes)
            output.write(REVISION)
            output.write(state)
            if (persistence != null) output.write(persistence)
            // The body is taken before the digest is appended, so the digest covers everything
            // from the magic through the persistence data.
            val body = output.toByteArray()
            output.write(sha256(body))
            return output.toByteArray()
        }

        @JvmStatic
        fun decode(encoded: ByteArray?, contentSHA: String, hardware: NeoGeoPocketHardware): NeoGeoPocketSaveEnvelope {
            // The minimum of 64 bytes is magic plus header plus digest with no fields. The maximum
            // allows 512 bytes each for identity and hash text, plus the largest state and
            // persistence.
            if (encoded == null || encoded.size < 8 + 24 + 32 || encoded.size > 8 + 24 + 512 + 512 + 32 + MAX_STATE + MAX_PERSISTENCE) {
                throw IOException("Neo Geo Pocket 存档长度无效")
            }
            // The body is every byte except the trailing 32-byte digest.
            val body = encoded.copyOf(encoded.size - 32)
            // MessageDigest.isEqual compares the whole digest without stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(sha256(body), encoded.copyOfRange(body.size, encoded.size))) {
                throw IOException("Neo Geo Pocket 存档校验和无效")
            }
            val input = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size).also(input::get)
            if (!MAGIC.contentEquals(magic) || input.int != VERSION) throw IOException("Neo Geo Pocket 存档版本无效")
            // Masking with 0xFF reads each hardware code as an unsigned value from 0 to 255.
            val model = input.get().toInt() and 0xFF
            val region = input.get().toInt() and 0xFF
            val board = input.get().toInt() and 0xFF
            if (input.get().toInt() != 0) throw IOException("Neo Geo Pocket 存档保留字段无效")
            val identityLength = input.short.toInt() and 0xFFFF
            val hashLength = input.short.toInt() and 0xFFFF
            val revisionLength = input.short.toInt() and 0xFFFF
            if (input.short.toInt() != 0) throw IOException("Neo Geo Pocket 存档保留字段无效")
            val stateLength = input.int
            val persistenceLength = input.int
            // The field lengths must add up to exactly the bytes left after the header. For
            // example, lengths of 20+64+14+1000+0 need exactly 1098 remaining bytes, so truncated
            // or extra data is rejected.
            if (identityLength !in 1..512 || hashLength != 64 || revisionLength !in 1..128 ||
                stateLength !in 1..MAX_STATE || persistenceLength !in 0..MAX_PERSISTENCE ||
                identityLength + hashLength + revisionLength + stateLength + persistenceLength != input.remaining()
            ) throw IOException("Neo Geo Pocket 存档字段长度无效")
            val identity = input.utf8(identityLength)
            val hashHex = input.utf8(hashLength)
            val revision = ByteArray(revisionLength).also(input::get)
            val state = ByteArray(stateLength).also(input::get)
            // A length of zero is read back as null, which mirrors encode writing 0 when there is
            // no persistence.
            val persistence = if (persistenceLength == 0) null else ByteArray(persistenceLength).also(input::get)
            // Even a file with a valid digest is refused unless its identity, fingerprint, all
            // three hardware codes and revision match the current ROM and hardware.
            if (identity(contentSHA) != identity || hardware.fingerprint != hashHex ||
                model != NeoGeoPocketHardware.modelCode(hardware.model) ||
                region != NeoGeoPocketHardware.regionCode(hardware.region) ||
                board != NeoGeoPocketHardware.boardCode(hardware.board) ||
                persistence != null && hardware.persistenceKind() == null || !REVISION.contentEquals(revision)
            ) throw IOException("Neo Geo Pocket 存档与 ROM 或硬件不兼容")
            return NeoGeoPocketSaveEnvelope(state, persistence)
        }

        private fun ByteBuffer.utf8(count: Int) = SaveEnvelopes.utf8(this, count, "Neo Geo Pocket 存档文本无效")

        private fun sha256(bytes: ByteArray) = SaveEnvelopes.sha256(bytes)
    }
}

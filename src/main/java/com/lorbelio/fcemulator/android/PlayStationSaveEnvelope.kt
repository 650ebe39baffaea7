/*
 * Packs a PlayStation save state and up to two 131072-byte memory card images into a binary
 * envelope, and unpacks it again. The envelope is bound to one disc hash and one hardware
 * fingerprint. encode checks its inputs and writes the magic, a fixed 24-byte big-endian header,
 * the identity, fingerprint and revision bytes, the state, the cards, and then a SHA-256 trailer.
 * decode checks things in a fixed order: the trailer first, then the magic and version, then the
 * header lengths. Last, it checks that the identity, flags, region and revision match the caller's
 * disc and hardware.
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

/**
 * Because the constructor is private, instances come only from decode; memoryCard is null when the
 * stored first-card length is 0.
 */
class PlayStationSaveEnvelope private constructor(
    @JvmField val state: ByteArray,
    @JvmField val memoryCard: ByteArray?,
    @JvmField val memoryCard2: ByteArray? = null
) {
    companion object {
        private const val VERSION = 1
        /**
         * This cap on the state blob is enforced by both encode and decode.
         */
        private const val MAX_STATE = 8388608
        private val MAGIC = "FCPSSV01".toByteArray(StandardCharsets.US_ASCII)
        private val REVISION = "fcps1-state-v1".toByteArray(StandardCharsets.UTF_8)
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")

        @JvmStatic
        fun identity(discSHA: String): String = "v1:playStation:$discSHA"

        @JvmStatic
        @Throws(IOException::class)
        fun encode(discSHA: String?, hardware: PlayStationHardware?, state: ByteArray?, memoryCard: ByteArray?, memoryCard2: ByteArray? = null): ByteArray {
            // A second card may be passed without a first one; the first-card length is then 0
            // while the second-card flag is 1, and decode accepts that.
            if (discSHA == null || !discSHA.matches(SHA256_HEX) || hardware == null ||
                state == null || state.isEmpty() || state.size > MAX_STATE ||
                memoryCard != null && memoryCard.size != 131072 ||
                memoryCard2 != null && memoryCard2.size != 131072
            ) throw IOException("PlayStation 存档内容无效")
            val identity = identity(discSHA).toByteArray(StandardCharsets.UTF_8)
            val fingerprint = hardware.fingerprint.toByteArray(StandardCharsets.UTF_8)
            // This pre-sizes the stream, and the extra 32 bytes leave room for the digest.
            val payloadSize = MAGIC.size + 24 + identity.size + fingerprint.size + REVISION.size + state.size + (memoryCard?.size ?: 0) + (memoryCard2?.size ?: 0)
            val output = ByteArrayOutputStream(payloadSize + 32)
            output.write(MAGIC)
            // The 24-byte header holds the version (4), the media, hardware, region and second-card
            // bytes (4), three 16-bit lengths plus a reserved zero short (8), and the state and
            // memory card lengths (8).
            val header = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN)
            header.putInt(VERSION)
            // These are the media and hardware flags; decode rejects any value other than 1.
            header.put(1)
            header.put(1)
            header.put(PlayStationHardware.regionCode(hardware.region).toByte())
            // 1 when a second 131072-byte card follows the first; one-card envelopes keep 0.
            header.put(if (memoryCard2 != null) 1 else 0)
            header.putShort(identity.size.toShort())
            header.putShort(fingerprint.size.toShort())
            header.putShort(REVISION.size.toShort())
            // This is the reserved short; decode rejects the envelope if it is nonzero.
            header.putShort(0)
            header.putInt(state.size)
            // Only the first card's length is recorded; whether a second card is present comes
            // from the flag byte alone.
            header.putInt(memoryCard?.size ?: 0)
            output.write(header.array())
            output.write(identity)
            output.write(fingerprint)
            output.write(REVISION)
            output.write(state)
            memoryCard?.let(output::write)
            memoryCard2?.let(output::write)
            // The envelope ends with a SHA-256 digest of everything before it.
            val body = output.toByteArray()
            // The digest is appended to the same stream, so the returned array is the body
            // followed by 32 digest bytes.
            output.write(sha256(body))
            return output.toByteArray()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decode(encoded: ByteArray?, discSHA: String, hardware: PlayStationHardware): PlayStationSaveEnvelope {
            // Out-of-range lengths are rejected before any hashing or parsing is done.
            if (encoded == null || encoded.size < 64 || encoded.size > 8520768 + 131072)
                throw IOException("PlayStation 存档长度无效")
            val body = encoded.copyOf(encoded.size - 32)
            // The trailer is verified before any header field is trusted.
            if (!MessageDigest.isEqual(sha256(body), encoded.copyOfRange(body.size, encoded.size)))
                throw IOException("PlayStation 存档校验和无效")
            val input = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size)
            input.get(magic)
            if (!MAGIC.contentEquals(magic) || input.int != VERSION)
                throw IOException("PlayStation 存档版本无效")
            val mediaFlag = input.get().toInt() and 0xff
            val hardwareFlag = input.get().toInt() and 0xff
            val region = input.get().toInt() and 0xff
            // Second-card flag: 0 or 1.
            val secondCardFlag = input.get().toInt() and 0xff
            // Masking with 0xffff reads these 16-bit lengths as unsigned values.
            val identityLength = input.short.toInt() and 0xffff
            val hardwareLength = input.short.toInt() and 0xffff
            val revisionLength = input.short.toInt() and 0xffff
            if (input.short.toInt() != 0 || secondCardFlag !in 0..1)
                throw IOException("PlayStation 存档保留字段无效")
            val stateLength = input.int
            val memoryCardLength = input.int
            // The fingerprint must be exactly 64 bytes, and the sum check rejects both trailing
            // and missing bytes. For example, one card with a 1000-byte state gives
            // 79+64+14+1000+131072 remaining bytes.
            if (identityLength !in 1..512 ||
                hardwareLength != 64 ||
                revisionLength !in 1..128 ||
                stateLength !in 1..MAX_STATE ||
                memoryCardLength != 0 && memoryCardLength != 131072 ||
                identityLength + hardwareLength + revisionLength + stateLength + memoryCardLength + secondCardFlag * 131072 != input.remaining()
            ) throw IOException("PlayStation 存档字段长度无效")
            val identity = utf8(input, identityLength)
            val savedFingerprint = utf8(input, hardwareLength)
            val revision = ByteArray(revisionLength)
            input.get(revision)
            val state = ByteArray(stateLength)
            input.get(state)
            // also(input::get) fills the new array straight from the buffer.
            val memoryCard = if (memoryCardLength == 0) null else ByteArray(memoryCardLength).also(input::get)
            val memoryCard2 = if (secondCardFlag == 0) null else ByteArray(131072).also(input::get)
            // The compatibility checks run only after the whole layout has parsed, and any
            // mismatch fails with this exception.
            if (identity != identity(discSHA) || savedFingerprint != hardware.fingerprint ||
                mediaFlag != 1 || hardwareFlag != 1 ||
                region != PlayStationHardware.regionCode(hardware.region) ||
                !REVISION.contentEquals(revision)
            ) throw IOException("PlayStation 存档与光盘或地区不兼容")
            return PlayStationSaveEnvelope(state, memoryCard, memoryCard2)
        }

        /**
         * This delegates to SaveEnvelopes.utf8 with the PlayStation-specific error text.
         */
        @Throws(IOException::class)
        private fun utf8(input: ByteBuffer, count: Int): String =
            SaveEnvelopes.utf8(input, count, "PlayStation 存档文本无效")

        @Throws(IOException::class)
        private fun sha256(bytes: ByteArray): ByteArray = SaveEnvelopes.sha256(bytes)
    }
}

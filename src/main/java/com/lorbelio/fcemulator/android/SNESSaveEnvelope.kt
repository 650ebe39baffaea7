/*
 * Packs an SNES save state, optional battery SRAM and optional 16-byte clock data into one
 * self-checking binary envelope, and unpacks it again. encode and encodeBattery both go through
 * encodePayload. It validates the inputs, then writes the magic, a fixed 24-byte big-endian
 * header, the variable sections in a fixed order, and a digest of everything before it. decode and
 * decodeSyncedProgress both go through decodePayload. It checks the digest first, then every
 * header field and length, then that the stored identity matches the supplied hardware, and
 * finally runs the same validate as encoding.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Only decodePayload builds an instance, so each one has passed the digest, identity and validate
 * checks, and state is empty exactly when batteryOnly is true.
 */
class SNESSaveEnvelope private constructor(
    @JvmField val state: ByteArray,
    @JvmField val persistence: ByteArray?,
    @JvmField val rtcPersistence: ByteArray?,
    @JvmField val batteryOnly: Boolean,
) {
    companion object {
        private val MAGIC = "FCSNSV01".toByteArray(StandardCharsets.US_ASCII)
        private val REVISION = "fcsnes-state-v1".toByteArray(StandardCharsets.UTF_8)
        /**
         * The anchors apply to the whole string, so uppercase digits, other lengths or a trailing
         * newline all fail.
         */
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")
        private const val MAX_STATE = 16 * 1024 * 1024
        private const val MAX_PERSISTENCE = 128 * 1024

        @JvmStatic
        @JvmOverloads
        fun encode(
            contentSHA: String,
            hardware: SNESHardware,
            state: ByteArray,
            persistence: ByteArray?,
            rtcPersistence: ByteArray? = null,
        ): ByteArray = encodePayload(contentSHA, hardware, state, persistence, rtcPersistence, false)

        /**
         * Writes a version-3 envelope with an empty state section, and validate then requires SRAM
         * or clock data. Only decodeSyncedProgress accepts such an envelope; decode rejects
         * version 3.
         */
        @JvmStatic
        fun encodeBattery(
            contentSHA: String,
            hardware: SNESHardware,
            persistence: ByteArray?,
            rtcPersistence: ByteArray?,
        ): ByteArray = encodePayload(contentSHA, hardware, ByteArray(0), persistence, rtcPersistence, true)

        private fun encodePayload(
            contentSHA: String,
            hardware: SNESHardware,
            state: ByteArray,
            persistence: ByteArray?,
            rtcPersistence: ByteArray?,
            batteryOnly: Boolean,
        ): ByteArray {
            validate(contentSHA, hardware, state, persistence, rtcPersistence, batteryOnly)
            // Worked size: a 64-hex contentSHA makes this header 72 bytes. With a 64-byte
            // fingerprint, the 15-byte REVISION, a 1000-byte state and no SRAM or clock, the
            // result is 8 + 24 + 72 + 64 + 15 + 1000 + 32 = 1215 bytes.
            val header = "v1:snes:$contentSHA".toByteArray(StandardCharsets.UTF_8)
            val fingerprint = hardware.fingerprint.toByteArray(StandardCharsets.UTF_8)
            val payloadSize = 32 + header.size + fingerprint.size + REVISION.size + state.size + (persistence?.size ?: 0)
            val output = ByteArrayOutputStream(payloadSize + 32)
            output.write(MAGIC)
            // Fixed 24-byte header: version, model, region, presence flags, section lengths
            val fixed = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN)
            // The version encodes the layout: 3 for battery-only (even with clock data), 2 when
            // clock data is present, 1 otherwise.
            fixed.putInt(when {
                batteryOnly -> 3
                rtcPersistence != null -> 2
                else -> 1
            })
            fixed.put(modelCode(hardware.model).toByte())
            fixed.put(hardware.region.toByte())
            fixed.put((if (persistence == null) 0 else 1).toByte())
            fixed.put((if (rtcPersistence == null) 0 else 1).toByte())
            fixed.putShort(header.size.toShort())
            fixed.putShort(fingerprint.size.toShort())
            fixed.putShort(REVISION.size.toShort())
            // This reserved field must stay zero because decodePayload rejects any other value.
            fixed.putShort(0)
            fixed.putInt(state.size)
            fixed.putInt(persistence?.size ?: 0)
            output.write(fixed.array())
            output.write(header)
            output.write(fingerprint)
            output.write(REVISION)
            output.write(state)
            persistence?.let { output.write(it) }
            // Clock data has no length field: its presence flag alone implies 16 bytes, which
            // validate enforces.
            rtcPersistence?.let { output.write(it) }
            val body = output.toByteArray()
            // The digest covers the magic, the header and every section, and is appended to the
            // same stream, so the result is the body followed by its hash.
            output.write(sha256(body))
            return output.toByteArray()
        }

        @JvmStatic
        fun decode(encoded: ByteArray?, contentSHA: String, hardware: SNESHardware?): SNESSaveEnvelope =
            decodePayload(encoded, contentSHA, hardware, false)

        @JvmStatic
        fun decodeSyncedProgress(
            encoded: ByteArray?,
            contentSHA: String,
            hardware: SNESHardware?,
        ): SNESSaveEnvelope = decodePayload(encoded, contentSHA, hardware, true)

        private fun decodePayload(
            encoded: ByteArray?,
            contentSHA: String,
            hardware: SNESHardware?,
            allowBatteryOnly: Boolean,
        ): SNESSaveEnvelope {
            val identity = hardware ?: throw IOException("Super NES 硬件缺失")
            // The minimum is the magic and fixed header plus the digest; the upper bound caps the
            // input before any hashing.
            if (encoded == null || encoded.size < 32 + 32 || encoded.size > MAX_STATE + MAX_PERSISTENCE + 1104)
                throw IOException("Super NES 存档长度无效")
            val body = encoded.copyOf(encoded.size - 32)
            // The digest is verified before any field is parsed.
            if (!MessageDigest.isEqual(sha256(body), encoded.copyOfRange(body.size, encoded.size)))
                throw IOException("Super NES 存档校验和无效")
            val input = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size)
            input.get(magic)
            val version = input.int
            // Version 3 passes only when allowBatteryOnly is set, which only decodeSyncedProgress
            // does.
            if (!MAGIC.contentEquals(magic) || (version != 1 && version != 2 && !(version == 3 && allowBatteryOnly)))
                throw IOException("Super NES 存档版本无效")
            val batteryOnly = version == 3
            val model = decodeModel(input.get().toInt().and(0xff))
            val region = input.get().toInt().and(0xff)
            val hasPersistence = input.get().toInt().and(0xff)
            val hasRTCPersistence = input.get().toInt().and(0xff)
            // Both flags must be 0 or 1. Outside battery-only envelopes, the RTC flag must be set
            // exactly for version 2, mirroring encodePayload.
            if (hasPersistence > 1 || hasRTCPersistence > 1 ||
                (!batteryOnly && (hasRTCPersistence == 1) != (version == 2))
            ) throw IOException("Super NES 存档字段无效")
            val rtcSize = 16 * hasRTCPersistence
            val headerSize = input.short.toInt().and(0xffff)
            val fingerprintSize = input.short.toInt().and(0xffff)
            val revisionSize = input.short.toInt().and(0xffff)
            if (input.short.toInt() != 0) throw IOException("Super NES 存档保留字段无效")
            val stateSize = input.int
            val persistenceSize = input.int
            // The lengths must respect their caps and the state rule for the version, and the SRAM
            // flag must agree with a non-zero SRAM length. All sections must exactly fill the
            // bytes before the digest, so the reads below cannot run short and no trailing bytes
            // are ignored.
            if (headerSize < 1 || headerSize > 512 || fingerprintSize != 64 || revisionSize < 1 ||
                revisionSize > 128 || (if (batteryOnly) stateSize != 0 else stateSize < 1) || stateSize > MAX_STATE ||
                persistenceSize < 0 || persistenceSize > MAX_PERSISTENCE ||
                (hasPersistence == 1) != (persistenceSize > 0) ||
                headerSize + fingerprintSize + revisionSize + stateSize + persistenceSize + rtcSize != input.remaining()
            ) throw IOException("Super NES 存档字段长度无效")
            val storedSHA = utf8(input, headerSize)
            val storedFingerprint = utf8(input, fingerprintSize)
            val storedRevision = ByteArray(revisionSize)
            input.get(storedRevision)
            val state = ByteArray(stateSize)
            input.get(state)
            val persistence = if (persistenceSize == 0) null else ByteArray(persistenceSize).also { input.get(it) }
            val rtcPersistence = if (rtcSize == 0) null else ByteArray(rtcSize).also { input.get(it) }
            // An envelope for another content hash, fingerprint, model, region, revision or
            // SRAM/clock size is rejected here even when its digest is correct.
            if ("v1:snes:$contentSHA" != storedSHA || storedFingerprint != identity.fingerprint ||
                model != identity.model || region != identity.region || !REVISION.contentEquals(storedRevision) ||
                (persistence?.size ?: 0) != identity.persistenceBytes || rtcSize != identity.rtcBytes
            ) throw IOException("Super NES 存档与 ROM、IPL 或硬件不兼容")
            validate(contentSHA, identity, state, persistence, rtcPersistence, batteryOnly)
            return SNESSaveEnvelope(state, persistence, rtcPersistence, batteryOnly)
        }

        private fun validate(
            contentSHA: String?,
            hardware: SNESHardware?,
            state: ByteArray?,
            persistence: ByteArray?,
            rtcPersistence: ByteArray?,
            batteryOnly: Boolean,
        ) {
            // Shared by encoding and decoding. A battery-only envelope needs an empty state plus
            // SRAM or clock data; otherwise the state must be non-empty. SRAM and clock sizes,
            // counted as 0 when null, must equal the hardware's sizes, and clock data is always 16
            // bytes.
            if (contentSHA == null || !SHA256_HEX.matches(contentSHA) || hardware == null || state == null ||
                state.size > MAX_STATE ||
                (batteryOnly && (state.isNotEmpty() || (persistence == null && rtcPersistence == null))) ||
                (!batteryOnly && state.isEmpty()) ||
                (persistence != null && (persistence.isEmpty() || persistence.size > MAX_PERSISTENCE)) ||
                (persistence?.size ?: 0) != hardware.persistenceBytes ||
                (rtcPersistence != null && rtcPersistence.size != 16) ||
                (rtcPersistence?.size ?: 0) != hardware.rtcBytes
            ) throw IOException("Super NES 存档内容无效")
        }

        /**
         * decodeModel is the exact inverse; any other value throws IOException in either
         * direction.
         */
        private fun modelCode(model: Int): Int = when (model) {
            1024 -> 1
            1025 -> 2
            else -> throw IOException("Super NES 存档机型无效")
        }

        private fun decodeModel(code: Int): Int = when (code) {
            1 -> 1024
            2 -> 1025
            else -> throw IOException("Super NES 存档机型无效")
        }

        private fun utf8(input: ByteBuffer, count: Int): String =
            SaveEnvelopes.utf8(input, count, "Super NES 存档文本无效")

        private fun sha256(bytes: ByteArray): ByteArray = SaveEnvelopes.sha256(bytes)
    }
}

/*
 * Wraps an emulator save state, plus optional cartridge RAM, in a binary envelope that can only be
 * restored against the same ROM and hardware setup. encode checks its inputs and writes an 8-byte
 * magic, a 24-byte big-endian header, five sections and a SHA-256 trailer. decode checks the
 * trailer, magic, version, header and lengths in that order. It then compares the stored identity,
 * fingerprint, hardware codes and revision with the caller's hardware, and throws IOException on
 * any mismatch.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The constructor is private, so instances come only from decode and have already passed every
 * check there; persistence is null when the save carried no cartridge RAM.
 */
class Sega8SaveEnvelope private constructor(
    @JvmField val state: ByteArray,
    @JvmField val persistence: ByteArray?
) {
    companion object {
        private const val VERSION = 1
        private val MAGIC = "FCS8SV01".toByteArray(StandardCharsets.US_ASCII)
        private val REVISION = "fcsms-state-v2".toByteArray(StandardCharsets.UTF_8)
        /**
         * \A and \z anchor the whole input, so encode accepts exactly 64 lowercase hex digits and
         * rejects uppercase or padded hashes.
         */
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")
        private const val MAX_STATE = 4 * 1024 * 1024
        private const val MAX_PERSISTENCE = 64 * 1024

        /**
         * For VERSION 1 and a gameSystem of "sg1000" this gives "v1:sg1000:" followed by the hash;
         * decode rebuilds the same string and compares it with the stored one.
         */
        @JvmStatic
        fun identity(contentSHA: String, hardware: Sega8Hardware): String =
            "v${VERSION}:${hardware.gameSystem}:$contentSHA"

        @JvmStatic
        fun encode(
            contentSHA: String?,
            hardware: Sega8Hardware?,
            state: ByteArray?,
            persistence: ByteArray?
        ): ByteArray {
            // A persistence array may be absent but not empty, because decode turns a zero
            // persistence length back into null; a round trip therefore keeps null and non-null
            // apart.
            if (contentSHA == null || !contentSHA.matches(SHA256_HEX) || hardware == null ||
                state == null || state.isEmpty() || state.size > MAX_STATE ||
                persistence != null && (persistence.isEmpty() || persistence.size > MAX_PERSISTENCE)
            ) {
                throw IOException("Master System / Game Gear 存档内容无效")
            }
            val identity = identity(contentSHA, hardware).toByteArray(StandardCharsets.UTF_8)
            val fingerprint = hardware.fingerprint.toByteArray(StandardCharsets.UTF_8)
            val persistenceLength = persistence?.size ?: 0
            // Pre-sizes the stream to 8 bytes of magic, 24 of header, all variable sections and 32
            // bytes of digest, so the buffer never has to grow.
            val capacity = 8 + 24 + identity.size + fingerprint.size + REVISION.size +
                state.size + persistenceLength + 32
            val output = ByteArrayOutputStream(capacity)
            output.write(MAGIC)
            // Header layout: 4-byte version, four 1-byte codes, four 2-byte fields (three section
            // lengths and a reserved zero), then the 4-byte state and persistence lengths, 24
            // bytes in total.
            val header = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN).apply {
                putInt(VERSION)
                put(systemCode(hardware).toByte())
                put(modelCode(hardware).toByte())
                put(regionCode(hardware.region).toByte())
                put(mapperCode(hardware.mapper).toByte())
                putShort(identity.size.toShort())
                putShort(fingerprint.size.toShort())
                putShort(REVISION.size.toShort())
                // Reserved field; decode rejects any save where it is not zero.
                putShort(0)
                putInt(state.size)
                putInt(persistenceLength)
            }
            output.write(header.array())
            output.write(identity)
            output.write(fingerprint)
            output.write(REVISION)
            output.write(state)
            persistence?.let(output::write)
            // The digest covers the magic, header and every section; decode hashes everything
            // except the last 32 bytes, which matches this layout.
            val body = output.toByteArray()
            output.write(sha256(body))
            return output.toByteArray()
        }

        @JvmStatic
        fun decode(
            encoded: ByteArray?,
            contentSHA: String,
            hardware: Sega8Hardware
        ): Sega8SaveEnvelope {
            // 64 bytes is magic, header and digest with every section empty, so shorter input
            // cannot even hold a header; the upper bound rejects oversized input before any
            // hashing.
            if (encoded == null || encoded.size < 64 || encoded.size > 4_260_928) {
                throw IOException("Master System / Game Gear 存档长度无效")
            }
            val body = encoded.copyOf(encoded.size - 32)
            // The checksum is verified before any field is parsed, so a corrupted length never
            // drives a read.
            if (!MessageDigest.isEqual(sha256(body), encoded.copyOfRange(body.size, encoded.size))) {
                throw IOException("Master System / Game Gear 存档校验和无效")
            }
            val input = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(8).also(input::get)
            if (!MAGIC.contentEquals(magic) || input.int != VERSION) {
                throw IOException("Master System / Game Gear 存档版本无效")
            }
            // Bytes and shorts are masked to unsigned values, so for example a stored 0xFF reads
            // as 255 rather than -1.
            val system = input.get().toInt() and 0xff
            val model = input.get().toInt() and 0xff
            val region = input.get().toInt() and 0xff
            val mapper = input.get().toInt() and 0xff
            val identityLength = input.short.toInt() and 0xffff
            val fingerprintLength = input.short.toInt() and 0xffff
            val revisionLength = input.short.toInt() and 0xffff
            if (input.short.toInt() != 0) throw IOException("Master System / Game Gear 存档保留字段无效")
            val stateLength = input.int
            val persistenceLength = input.int
            // The declared sections must add up exactly to the bytes left, so trailing or missing
            // data fails here; every bound is small, so the sum cannot overflow an Int.
            if (identityLength !in 1..512 || fingerprintLength != 64 || revisionLength !in 1..128 ||
                stateLength !in 1..MAX_STATE || persistenceLength !in 0..MAX_PERSISTENCE ||
                identityLength + fingerprintLength + revisionLength + stateLength +
                persistenceLength != input.remaining()
            ) {
                throw IOException("Master System / Game Gear 存档字段长度无效")
            }
            // Sections are read in the order encode writes them.
            val storedIdentity = utf8(input, identityLength)
            val storedFingerprint = utf8(input, fingerprintLength)
            val revision = ByteArray(revisionLength).also(input::get)
            val state = ByteArray(stateLength).also(input::get)
            // A zero length gives null and skips the read, which mirrors encode's null
            // persistence.
            val persistence = ByteArray(persistenceLength).takeIf { it.isNotEmpty() }
                ?.also(input::get)
            // This rejects a save whose ROM hash, fingerprint, system, model, region, mapper or
            // state revision differs from the current setup.
            if (storedIdentity != identity(contentSHA, hardware) ||
                storedFingerprint != hardware.fingerprint ||
                system != systemCode(hardware) || model != modelCode(hardware) ||
                region != regionCode(hardware.region) || mapper != mapperCode(hardware.mapper) ||
                !REVISION.contentEquals(revision)
            ) {
                throw IOException("Master System / Game Gear 存档与 ROM 或硬件不兼容")
            }
            return Sega8SaveEnvelope(state, persistence)
        }

        /**
         * The gameSystem check comes first, so "sg1000" maps to 3 whatever its system number; an
         * unsupported system throws, which makes both encode and decode fail.
         */
        private fun systemCode(hardware: Sega8Hardware): Int = when {
            hardware.gameSystem == "sg1000" -> 3
            hardware.system == 9 -> 1
            hardware.system == 10 -> 2
            else -> throw IOException("存档主机无效")
        }

        /**
         * "sg1000" always maps to 5; otherwise only models 1536 to 1539 are accepted, mapped to 1
         * to 4.
         */
        private fun modelCode(hardware: Sega8Hardware): Int =
            if (hardware.gameSystem == "sg1000") {
                5
            } else when (hardware.model) {
                1536 -> 1
                1537 -> 2
                1538 -> 3
                1539 -> 4
                else -> throw IOException("存档主机型号无效")
            }

        /**
         * Values pass through unchanged, but anything outside 1 to 3 throws, which keeps
         * unexpected regions out of the header.
         */
        private fun regionCode(region: Int): Int = when (region) {
            1 -> 1
            2 -> 2
            3 -> 3
            else -> throw IOException("存档地区无效")
        }

        /**
         * Only mappers 0 to 3 are written or accepted; any other value throws IOException.
         */
        private fun mapperCode(mapper: Int): Int = when (mapper) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            else -> throw IOException("存档 mapper 无效")
        }

        private fun utf8(input: ByteBuffer, length: Int): String =
            SaveEnvelopes.utf8(input, length, "Master System / Game Gear 存档文本无效")

        private fun sha256(bytes: ByteArray): ByteArray = SaveEnvelopes.sha256(bytes)
    }
}

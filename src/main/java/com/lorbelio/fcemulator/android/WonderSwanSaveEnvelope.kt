/*
 * Packs a WonderSwan emulator state and optional battery persistence into a self-checking binary
 * envelope, and unpacks it only when it matches a given ROM hash and hardware. encode checks its
 * inputs and then writes the data in this order: an 8-byte magic, a 24-byte big-endian header of
 * version, hardware codes and field lengths, then identity text, hardware fingerprint, revision
 * tag, state and persistence, and finally a SHA-256 of everything before it. decode runs its
 * checks in this order: length bounds, checksum, magic and version, reserved zeros, exact field
 * lengths, then a match against the caller's ROM hash and hardware. Each failure is thrown as
 * IOException.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Holds only the decoded payloads; instances come from decode, and persistence is null when the
 * envelope carried none.
 */
class WonderSwanSaveEnvelope private constructor(
    @JvmField val state: ByteArray,
    @JvmField val persistence: ByteArray?,
) {
    companion object {
        private val magic = "FCWSSV01".toByteArray(Charsets.US_ASCII)
        private val revision = "fcws-state-v1".toByteArray(Charsets.UTF_8)
        private const val VERSION = 1
        private const val MAX_STATE = 1_048_576
        private const val MAX_PERSISTENCE = 1_048_576
        /**
         * Accepts exactly 64 lowercase hex digits; \A and \z anchor the whole string, so uppercase
         * digits or a trailing newline are rejected.
         */
        private val sha256Hex = Regex("\\A[0-9a-f]{64}\\z")

        /**
         * Ties a save to a ROM hash: a 64-digit hash after the 14-character prefix gives a 78-byte
         * identity.
         */
        @JvmStatic
        fun identity(contentSHA: String): String =
            "v1:wonderSwan:$contentSHA"

        @JvmStatic
        fun encode(
            contentSHA: String?,
            hardware: WonderSwanHardware?,
            state: ByteArray?,
            persistence: ByteArray?,
        ): ByteArray {
            // State must be 1 byte to 1 MiB, and persistence, when given, likewise; an empty
            // persistence array is refused because decode reads a zero length back as null.
            if (contentSHA == null ||
                !sha256Hex.matches(contentSHA) ||
                hardware == null ||
                state == null ||
                state.isEmpty() ||
                state.size > MAX_STATE ||
                persistence != null &&
                (persistence.isEmpty() || persistence.size > MAX_PERSISTENCE)
            ) {
                throw IOException("WonderSwan 存档内容无效")
            }
            // Persistence is accepted only for hardware that reports a persistence kind, the same
            // condition decode checks.
            if (persistence != null && hardware.persistenceKind() == null) {
                throw IOException("WonderSwan 存档内容无效")
            }
            val expectedIdentity = identity(contentSHA).toByteArray(Charsets.UTF_8)
            val encodedHardware = hardware.fingerprint.toByteArray(Charsets.UTF_8)
            val persistenceBytes = persistence?.size ?: 0
            // The extra 64 bytes cover the 8-byte magic, the 24-byte header and the 32-byte
            // digest.
            val output = ByteArrayOutputStream(
                64 + expectedIdentity.size + encodedHardware.size +
                    revision.size + state.size + persistenceBytes,
            )
            output.write(magic)
            // Layout: 4-byte version, three code bytes and a zero pad, three 16-bit lengths and a
            // zero pad, then 32-bit state and persistence lengths, 24 bytes in all.
            val header = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN)
            header.putInt(VERSION)
            header.put(WonderSwanHardware.modelCode(hardware.model).toByte())
            header.put(WonderSwanHardware.regionCode(hardware.region).toByte())
            header.put(WonderSwanHardware.boardCode(hardware.board).toByte())
            header.put(0)
            header.putShort(expectedIdentity.size.toShort())
            header.putShort(encodedHardware.size.toShort())
            header.putShort(revision.size.toShort())
            header.putShort(0)
            header.putInt(state.size)
            header.putInt(persistenceBytes)
            output.write(header.array())
            output.write(expectedIdentity)
            output.write(encodedHardware)
            output.write(revision)
            output.write(state)
            persistence?.let(output::write)
            // The digest covers magic, header and body; writing it to the same stream makes the
            // result exactly 32 bytes longer than unsigned.
            val unsigned = output.toByteArray()
            output.write(unsigned.sha256())
            return output.toByteArray()
        }

        @JvmStatic
        fun decode(
            encoded: ByteArray?,
            contentSHA: String,
            hardware: WonderSwanHardware,
        ): WonderSwanSaveEnvelope {
            // 64 bytes is the size with every field empty; the upper bound admits both payload
            // maxima plus the framing and text fields.
            if (encoded == null ||
                encoded.size < 64 ||
                encoded.size > MAX_STATE + MAX_PERSISTENCE + 1_088
            ) {
                throw IOException("WonderSwan 存档长度无效")
            }
            // The checksum is verified before any header field is read, so a corrupted length can
            // never steer the parsing below.
            val unsigned = encoded.copyOf(encoded.size - 32)
            val expectedChecksum = unsigned.sha256()
            val checksumOK = MessageDigest.isEqual(
                expectedChecksum,
                encoded.copyOfRange(unsigned.size, encoded.size),
            )
            if (!checksumOK) {
                throw IOException("WonderSwan 存档校验和无效")
            }
            val input = ByteBuffer.wrap(unsigned).order(ByteOrder.BIG_ENDIAN)
            val fileMagic = ByteArray(8)
            input.get(fileMagic)
            if (!magic.contentEquals(fileMagic) || input.int != VERSION) {
                throw IOException("WonderSwan 存档版本无效")
            }
            // Codes are read unsigned (0 to 255) so they compare with the int codes computed from
            // the caller's hardware.
            val modelCode = input.get().toInt() and 0xff
            val regionCode = input.get().toInt() and 0xff
            val boardCode = input.get().toInt() and 0xff
            if (input.get() != 0.toByte()) {
                throw IOException("WonderSwan 存档保留字段无效")
            }
            val identityBytes = input.short.toInt() and 0xffff
            val fingerprintBytes = input.short.toInt() and 0xffff
            val revisionBytes = input.short.toInt() and 0xffff
            if (input.short != 0.toShort()) {
                throw IOException("WonderSwan 存档保留字段无效")
            }
            val stateBytes = input.int
            val persistenceBytes = input.int
            // The fingerprint must be exactly 64 bytes, and the lengths must add up to exactly the
            // bytes left before the digest, so trailing or missing bytes are rejected.
            if (identityBytes !in 1..512 ||
                fingerprintBytes != 64 ||
                revisionBytes !in 1..128 ||
                stateBytes !in 1..MAX_STATE ||
                persistenceBytes !in 0..MAX_PERSISTENCE ||
                identityBytes + fingerprintBytes + revisionBytes + stateBytes +
                persistenceBytes != input.remaining()
            ) {
                throw IOException("WonderSwan 存档字段长度无效")
            }
            val storedIdentity = utf8(input, identityBytes)
            val storedFingerprint = utf8(input, fingerprintBytes)
            val storedRevision = ByteArray(revisionBytes)
            input.get(storedRevision)
            val state = ByteArray(stateBytes)
            input.get(state)
            // A zero persistence length is returned as null rather than as an empty array.
            val persistence =
                if (persistenceBytes == 0) null else ByteArray(persistenceBytes)
            persistence?.let(input::get)
            // A save whose checksum is valid is still refused if the ROM identity, fingerprint,
            // any hardware code, persistence support or revision tag differs.
            val matches = storedIdentity == identity(contentSHA) &&
                storedFingerprint == hardware.fingerprint &&
                modelCode == WonderSwanHardware.modelCode(hardware.model) &&
                regionCode == WonderSwanHardware.regionCode(hardware.region) &&
                boardCode == WonderSwanHardware.boardCode(hardware.board) &&
                (persistence == null || hardware.persistenceKind() != null) &&
                revision.contentEquals(storedRevision)
            if (!matches) {
                throw IOException("WonderSwan 存档与 ROM 或硬件不兼容")
            }
            return WonderSwanSaveEnvelope(state, persistence)
        }

        private fun utf8(input: ByteBuffer, count: Int): String =
            SaveEnvelopes.utf8(input, count, "WonderSwan 存档文本无效")

        private fun ByteArray.sha256(): ByteArray = SaveEnvelopes.sha256(this)
    }
}

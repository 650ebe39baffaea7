/*
 * Serializes a Mega Drive save state, plus optional cartridge persistence bytes, into a versioned
 * binary envelope, and parses it back with strict checks. encode validates its inputs, then writes
 * an 8-byte magic, a 24-byte big-endian header, the identity text, the hardware fingerprint, the
 * revision tag, the state and the persistence, and finally appends a SHA-256 of everything before
 * it. decode checks in this order: length bounds, digest, magic and version, header lengths, then
 * field contents. Last, it rejects envelopes whose ROM identity, hardware or persistence kind
 * differ from the caller's. The persistence kind is stored on disk as a small code, separate from
 * the native kind numbers.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Arrays
import kotlin.text.Regex

/**
 * Instances come only from decode, so state is never empty and persistence is null exactly when
 * persistenceKind is 0.
 */
class MegaDriveSaveEnvelope private constructor(
    @JvmField val state: ByteArray,
    @JvmField val persistenceKind: Int,
    @JvmField val persistence: ByteArray?
) {
    companion object {
        private const val VERSION = 2
        private const val MAX_STATE = 16 * 1024 * 1024
        private const val MAX_PERSISTENCE = 64 * 1024
        private val MAGIC = "FCMDSV02".toByteArray(StandardCharsets.US_ASCII)
        private val REVISION = "fcmegadrive-state-v1".toByteArray(StandardCharsets.UTF_8)
        /**
         * \A and \z anchor the whole string, so only exactly 64 lowercase hex digits pass; an
         * uppercase hash is rejected.
         */
        private val SHA256_HEX = Regex("\\A[0-9a-f]{64}\\z")

        @JvmStatic
        @Throws(IOException::class)
        fun encode(contentSHA: String?, hardware: MegaDriveHardware?, state: ByteArray?, persistenceKind: Int, persistence: ByteArray?): ByteArray {
            // Runs first, so the non-null assertions on hardware and state below hold, and an
            // unsupported persistenceKind throws before anything is written.
            validateIdentity(contentSHA, hardware, state, persistenceKind, persistence)
            val identity = "v1:megaDrive:$contentSHA".toByteArray(StandardCharsets.UTF_8)
            val fingerprint = hardware!!.fingerprint.toByteArray(StandardCharsets.UTF_8)
            val persistenceBytes = persistence?.size ?: 0
            // The 32 here accounts for the 8-byte magic plus the 24-byte header; the buffer
            // capacity below adds the payloads and the 32-byte trailing digest.
            val fixedSize = identity.size + 32 + fingerprint.size + REVISION.size
            val output = ByteArrayOutputStream(fixedSize + state!!.size + persistenceBytes + 32)
            output.write(MAGIC)
            // Fixed 24-byte header: version, hardware bytes, medium code, field lengths.
            val header = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN).apply {
                putInt(VERSION)
                put(hardware.region.toByte())
                put(hardware.pad0.toByte())
                put(hardware.pad1.toByte())
                put(persistenceCode(persistenceKind).toByte())
                putShort(identity.size.toShort())
                putShort(fingerprint.size.toShort())
                putShort(REVISION.size.toShort())
                // Reserved short; decode rejects any nonzero value in this slot.
                putShort(0)
                putInt(state.size)
                // Written as 0 when persistence is null, which pairs with medium code 0 written
                // above.
                putInt(persistenceBytes)
            }
            output.write(header.array())
            output.write(identity)
            output.write(fingerprint)
            output.write(REVISION)
            output.write(state)
            if (persistence != null) {
                output.write(persistence)
            }
            // The digest covers magic, header and all fields, so a 200-byte body yields a 232-byte
            // envelope.
            output.write(sha256(output.toByteArray()))
            return output.toByteArray()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decode(encoded: ByteArray?, contentSHA: String, hardware: MegaDriveHardware): MegaDriveSaveEnvelope {
            // Upper bound covers maximum state and persistence plus header and text fields.
            if (encoded == null || encoded.size < 64 || encoded.size > 16843840) {
                throw IOException("Mega Drive 存档长度无效")
            }
            // Everything except the last 32 bytes is the digested body; the 64-byte minimum leaves
            // at least the 32 bytes of magic and header in front of the digest.
            val body = encoded.copyOf(encoded.size - 32)
            // The checksum is verified before any header field is read, so a corrupted length
            // never drives the reads below.
            if (!MessageDigest.isEqual(sha256(body), encoded.copyOfRange(body.size, encoded.size))) {
                throw IOException("Mega Drive 存档校验和无效")
            }
            val buffer = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size).also(buffer::get)
            // Because || short-circuits, the version int right after the magic is read only when
            // the magic matched.
            if (!Arrays.equals(MAGIC, magic) || buffer.int != VERSION) {
                throw IOException("Mega Drive 存档版本无效")
            }
            val region = buffer.get().toInt() and 0xff
            val pad0 = buffer.get().toInt() and 0xff
            val pad1 = buffer.get().toInt() and 0xff
            val persistenceCode = buffer.get().toInt() and 0xff
            val identityBytes = buffer.short.toInt() and 0xffff
            val fingerprintBytes = buffer.short.toInt() and 0xffff
            val revisionBytes = buffer.short.toInt() and 0xffff
            if (buffer.short.toInt() != 0) {
                throw IOException("Mega Drive 存档保留字段无效")
            }
            val stateBytes = buffer.int
            val persistenceBytes = buffer.int
            // Each length is bounded, and the fingerprint must be exactly 64 bytes. A zero medium
            // code must pair with zero persistence bytes. The lengths must sum to exactly what
            // remains, so trailing bytes are rejected. Example: identity 77, fingerprint 64,
            // revision 20, state 1000 and persistence 0 require exactly 1161 remaining bytes.
            if (identityBytes !in 1..512 || fingerprintBytes != 64 || revisionBytes !in 1..128 || stateBytes !in 1..MAX_STATE
                || persistenceBytes !in 0..MAX_PERSISTENCE || (persistenceCode == 0) != (persistenceBytes == 0)
                || identityBytes + fingerprintBytes + revisionBytes + stateBytes + persistenceBytes != buffer.remaining()
            ) {
                throw IOException("Mega Drive 存档字段长度无效")
            }
            val identity = buffer.utf8(identityBytes)
            val fingerprint = buffer.utf8(fingerprintBytes)
            val revision = ByteArray(revisionBytes).also(buffer::get)
            val state = ByteArray(stateBytes).also(buffer::get)
            val persistence = if (persistenceBytes == 0) null else ByteArray(persistenceBytes).also(buffer::get)
            // Maps the stored code back to the native kind; an unknown code throws here.
            val persistenceKind = nativePersistenceKind(persistenceCode)
            // The identity is compared case-sensitively, so contentSHA must be given in the
            // lowercase form that encode requires. A hardware declaredPersistenceKind of 0 accepts
            // any stored kind.
            if (identity != "v1:megaDrive:$contentSHA"
                || fingerprint != hardware.fingerprint || region != hardware.region || pad0 != hardware.pad0 || pad1 != hardware.pad1
                || !Arrays.equals(REVISION, revision)
                || (hardware.declaredPersistenceKind != 0 && persistenceKind != hardware.declaredPersistenceKind)
            ) {
                throw IOException("Mega Drive 存档与 ROM 或硬件不兼容")
            }
            return MegaDriveSaveEnvelope(state, persistenceKind, persistence)
        }

        private fun validateIdentity(contentSHA: String?, hardware: MegaDriveHardware?, state: ByteArray?, persistenceKind: Int, persistence: ByteArray?) {
            // Besides the SHA format and the size limits, persistence must be present exactly when
            // persistenceKind is nonzero, and when present it cannot be empty.
            if (contentSHA == null || !contentSHA.matches(SHA256_HEX) || hardware == null || state == null
                || state.isEmpty() || state.size > MAX_STATE
                || (persistence != null && (persistence.isEmpty() || persistence.size > MAX_PERSISTENCE))
                || (persistence == null) != (persistenceKind == 0)
            ) {
                throw IOException("Mega Drive 存档内容无效")
            }
            // Called only for its exception, which rejects native kinds other than 0, 6 and 7.
            persistenceCode(persistenceKind)
        }

        /**
         * Native kinds 6 and 7 become codes 1 and 2; nativePersistenceKind below is the exact
         * inverse.
         */
        private fun persistenceCode(nativeKind: Int): Int = when (nativeKind) {
            0 -> 0
            6 -> 1
            7 -> 2
            else -> throw IOException("Mega Drive 存档介质无效")
        }

        private fun nativePersistenceKind(code: Int): Int = when (code) {
            0 -> 0
            1 -> 6
            2 -> 7
            else -> throw IOException("Mega Drive 存档介质无效")
        }

        private fun java.nio.ByteBuffer.utf8(count: Int): String = SaveEnvelopes.utf8(this, count, "Mega Drive 存档文本无效")

        private fun sha256(bytes: ByteArray): ByteArray = SaveEnvelopes.sha256(bytes)
    }
}

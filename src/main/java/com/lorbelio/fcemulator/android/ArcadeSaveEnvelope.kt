/*
 * Builds and checks byte envelopes around save-state payloads. `identity` hashes the content, then
 * the BIOS, security data and driver ID when present, into a 32-byte SHA-256 value. `encode`
 * writes magic, version, identity, payload length and payload, then the SHA-256 of all of those
 * bytes. `decode` checks the bounds, checksum, magic and version, identity and length in that
 * order and returns the payload. Decoding succeeds only with the same identity bytes used when
 * encoding.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.nio.charset.StandardCharsets

/**
 * Wraps an arcade save state with a magic header, a version, the identity of
 * the loaded content and a trailing SHA-256 checksum.
 */
class ArcadeSaveEnvelope private constructor() {
    companion object {
        private const val VERSION = 1
        /**
         * Eight ASCII bytes that begin every envelope.
         */
        private val MAGIC = byteArrayOf(
            'F'.code.toByte(), 'C'.code.toByte(), 'A'.code.toByte(), 'R'.code.toByte(),
            'C'.code.toByte(), 'S'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte()
        )
        /**
         * Caps the payload at 32 MiB.
         */
        private const val MAX_STATE = 32 * 1024 * 1024

        @JvmStatic
        fun identity(content: ByteArray, bios: ByteArray?, security: ByteArray?, driverID: String?): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(content)
            bios?.let(digest::update)
            security?.let(digest::update)
            driverID?.let { digest.update(it.toByteArray(StandardCharsets.UTF_8)) }
            return digest.digest()
        }

        @JvmStatic
        fun encode(identity: ByteArray?, state: ByteArray?): ByteArray {
            validate(identity, state)
            // After `validate` has returned, these assertions let the compiler treat both values
            // as non-null.
            identity!!
            state!!
            val body = ByteArrayOutputStream()
            DataOutputStream(body).use { output ->
                output.write(MAGIC)
                output.writeInt(VERSION)
                output.write(identity)
                // This length prefix lets `decode` require that the payload fills exactly the rest
                // of the content.
                output.writeInt(state.size)
                output.write(state)
            }
            val content = body.toByteArray()
            val envelope = ByteArrayOutputStream()
            envelope.write(content)
            // The total size is 8+4+32+4+n+32, which is n+80 for an n-byte payload.
            envelope.write(MessageDigest.getInstance("SHA-256").digest(content))
            return envelope.toByteArray()
        }

        @JvmStatic
        fun decode(envelope: ByteArray?, expectedIdentity: ByteArray): ByteArray {
            // The bounds follow the encode layout: 80 bytes is the size with an empty payload, and
            // MAX_STATE+80 the largest allowed. Out-of-range input is rejected before any hashing.
            if (envelope == null || envelope.size < MAGIC.size + 4 + 32 + 4 + 32 || envelope.size > MAX_STATE + 80) {
                throw IOException("街机存档封装已损坏")
            }
            val contentEnd = envelope.size - 32
            // Hashes everything except the final 32 bytes and compares the result with that stored
            // trailer.
            val expectedDigest = MessageDigest.getInstance("SHA-256").digest(java.util.Arrays.copyOf(envelope, contentEnd))
            if (!MessageDigest.isEqual(expectedDigest, java.util.Arrays.copyOfRange(envelope, contentEnd, envelope.size))) {
                throw IOException("街机存档校验和不匹配")
            }
            return DataInputStream(ByteArrayInputStream(envelope, 0, contentEnd)).use { input ->
                val magic = ByteArray(MAGIC.size).also { input.readFully(it) }
                // Because the checksum is checked first, a damaged file reports a checksum
                // mismatch rather than a bad header.
                if (!java.util.Arrays.equals(magic, MAGIC) || input.readInt() != VERSION) {
                    throw IOException("街机存档版本无效")
                }
                val actualIdentity = ByteArray(32).also { input.readFully(it) }
                // A 32-byte field is always read here, so an `expectedIdentity` of any other
                // length never matches.
                if (!MessageDigest.isEqual(actualIdentity, expectedIdentity)) {
                    throw IOException("街机存档与当前 ROM/BIOS 不匹配")
                }
                val size = input.readInt()
                // `available()` on a byte-array stream is the exact number of bytes remaining. The
                // payload must therefore end exactly at the checksum: no trailing bytes, no
                // shortfall.
                if (size <= 0 || size > MAX_STATE || size != input.available()) {
                    throw IOException("街机存档大小无效")
                }
                ByteArray(size).also { input.readFully(it) }
            }
        }

        private fun validate(identity: ByteArray?, state: ByteArray?) {
            // Requires a 32-byte identity and a payload of 1 to MAX_STATE bytes.
            if (identity == null || identity.size != 32 || state == null || state.isEmpty() || state.size > MAX_STATE) {
                throw IOException("街机存档身份或载荷无效")
            }
        }
    }
}

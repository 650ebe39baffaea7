package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

import kotlin.jvm.JvmStatic

/**
 * The arcade save that travels to the library server: an optional canonical quick state and the
 * board's persistent media, bound to the system, the ROM identity and the core revision that
 * produced them.
 *
 * Layout: 8-byte magic, 32-byte big-endian header (version, three text lengths, four media
 * lengths, reserved zero), system, identity, revision, the present media in field order, then a
 * 32-byte SHA-256 of everything before it. A zero length means the medium is absent.
 */
class ArcadeSyncEnvelope(
    @JvmField val system: String,
    @JvmField val identity: String,
    @JvmField val coreRevision: String,
    @JvmField val quickState: ByteArray?,
    @JvmField val backupRAM: ByteArray?,
    @JvmField val memoryCard: ByteArray?,
    @JvmField val cpsEEPROM: ByteArray?,
) {
    @Throws(IOException::class)
    fun encode(): ByteArray {
        val systemBytes = system.toByteArray(StandardCharsets.UTF_8)
        val identityBytes = identity.toByteArray(StandardCharsets.UTF_8)
        val revisionBytes = coreRevision.toByteArray(StandardCharsets.UTF_8)
        val media = arrayOf(quickState, backupRAM, memoryCard, cpsEEPROM)
        // Empty media are refused because a zero length reads back as "absent".
        if (systemBytes.size !in 1..64 || identityBytes.size !in 1..256 || revisionBytes.size !in 1..128 ||
            media.all { it == null } ||
            quickState != null && quickState.size !in 1..MAX_STATE ||
            media.drop(1).any { it != null && it.size !in 1..MAX_MEDIUM }
        ) throw IOException("街机同步存档内容无效")
        val output = ByteArrayOutputStream()
        output.write(MAGIC)
        val header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.BIG_ENDIAN)
        header.putInt(VERSION)
        header.putShort(systemBytes.size.toShort())
        header.putShort(identityBytes.size.toShort())
        header.putShort(revisionBytes.size.toShort())
        header.putShort(0)
        for (medium in media) header.putInt(medium?.size ?: 0)
        header.putInt(0)
        output.write(header.array())
        output.write(systemBytes)
        output.write(identityBytes)
        output.write(revisionBytes)
        for (medium in media) medium?.let(output::write)
        // The checksum covers the magic and header as well as the payload.
        output.write(SaveEnvelopes.sha256(output.toByteArray()))
        return output.toByteArray()
    }

    companion object {
        private val MAGIC = "FCARCSY1".toByteArray(StandardCharsets.US_ASCII)
        private const val VERSION = 1
        private const val HEADER_BYTES = 32
        // Same ceiling as the local arcade save envelope.
        private const val MAX_STATE = 32 * 1024 * 1024
        private const val MAX_MEDIUM = 4 * 1024 * 1024
        private val SHA256_HEX = Regex("[0-9a-f]{64}")

        /**
         * "v1:<system>:<lowercase ROM SHA-256>", the identity the save server files the record
         * under.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun identity(system: String, romSHA256: String?): String {
            val sha = romSHA256?.lowercase(Locale.ROOT)
            if (system.isEmpty() || sha == null || !SHA256_HEX.matches(sha)) {
                throw IOException("街机同步存档缺少 ROM 标识")
            }
            return "v1:$system:$sha"
        }

        /**
         * The state revision of the generic arcade core for a system. Boards whose states differ
         * (X-Board, System 1) carry their own revision, see ArcadePersistenceKinds.syncRevision.
         */
        @JvmStatic
        fun coreRevision(system: String): String =
            "fcarcade-${system.lowercase(Locale.ROOT)}-state-v1"

        /**
         * Refuses a payload of another system, ROM identity or core revision. A null expected
         * revision stands for the system's current core revision.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun decode(
            payload: ByteArray?,
            system: String,
            identity: String,
            expectedRevision: String?,
        ): ArcadeSyncEnvelope {
            val fixed = MAGIC.size + HEADER_BYTES + 32
            if (payload == null || payload.size < fixed ||
                payload.size > fixed + 64 + 256 + 128 + MAX_STATE + 3 * MAX_MEDIUM) {
                throw IOException("街机同步存档长度无效")
            }
            // The checksum is verified before any length field is trusted.
            val unsigned = payload.copyOf(payload.size - 32)
            if (!MessageDigest.isEqual(SaveEnvelopes.sha256(unsigned), payload.copyOfRange(unsigned.size, payload.size))) {
                throw IOException("街机同步存档校验和无效")
            }
            val input = ByteBuffer.wrap(unsigned).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size)
            input.get(magic)
            if (!MAGIC.contentEquals(magic) || input.int != VERSION) throw IOException("街机同步存档版本无效")
            val systemBytes = input.short.toInt() and 0xffff
            val identityBytes = input.short.toInt() and 0xffff
            val revisionBytes = input.short.toInt() and 0xffff
            val reserved = input.short.toInt()
            val lengths = IntArray(4) { input.int }
            if (reserved != 0 || input.int != 0) throw IOException("街机同步存档保留字段无效")
            // The lengths must add up to exactly what remains, so trailing bytes are rejected.
            if (systemBytes !in 1..64 || identityBytes !in 1..256 || revisionBytes !in 1..128 ||
                lengths[0] !in 0..MAX_STATE || (1..3).any { lengths[it] !in 0..MAX_MEDIUM } ||
                lengths.all { it == 0 } ||
                systemBytes.toLong() + identityBytes + revisionBytes + lengths.sumOf { it.toLong() } != input.remaining().toLong()
            ) throw IOException("街机同步存档字段长度无效")
            val storedSystem = SaveEnvelopes.utf8(input, systemBytes, "街机同步存档文本无效")
            val storedIdentity = SaveEnvelopes.utf8(input, identityBytes, "街机同步存档文本无效")
            val storedRevision = SaveEnvelopes.utf8(input, revisionBytes, "街机同步存档文本无效")
            val media = Array(4) { index ->
                if (lengths[index] == 0) null else ByteArray(lengths[index]).also { input.get(it) }
            }
            if (storedSystem != system || storedIdentity != identity) {
                throw IOException("街机同步存档属于其他 ROM")
            }
            if (storedRevision != (expectedRevision ?: coreRevision(system))) {
                throw IOException("街机同步存档与当前内核版本不兼容")
            }
            return ArcadeSyncEnvelope(storedSystem, storedIdentity, storedRevision, media[0], media[1], media[2], media[3])
        }
    }
}

package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The FCNESSAV v1 checkpoint: 8-byte magic, 16-byte big-endian header, identity, state, optional
 * battery (for FDS the joined disk sides), then a 32-byte SHA-256 of all preceding bytes.
 * System 1 is a NES cartridge, 2 the Famicom Disk System.
 */
internal class NesSaveEnvelope private constructor(
    @JvmField val canonicalState: ByteArray,
    @JvmField val battery: ByteArray?,
) {
    companion object {
        private const val VERSION = 1
        private const val HEADER = 16
        /**
         * The cloud accepts checkpoints up to 32 MiB, so nothing larger is written or read.
         */
        private const val MAX_ENVELOPE = 33554432
        private val MAGIC = "FCNESSAV".toByteArray(StandardCharsets.US_ASCII)

        @JvmStatic
        @Throws(IOException::class)
        fun romIdentity(rom: ByteArray): ByteArray = SaveEnvelopes.sha256(rom)

        /**
         * The disk image and the BIOS together decide how an FDS state runs, so both are hashed.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun fdsIdentity(image: ByteArray, bios: ByteArray?): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(image)
            bios?.let(digest::update)
            return digest.digest()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun encode(identity: ByteArray?, state: ByteArray, battery: ByteArray?, system: Int): ByteArray {
            if (identity == null || identity.size != 32 || state.isEmpty() || system !in 1..2) {
                throw IOException("NES 存档内容无效")
            }
            val batteryBytes = battery?.size ?: 0
            val total = MAGIC.size.toLong() + HEADER + identity.size + state.size + batteryBytes + 32
            if (total > MAX_ENVELOPE) throw IOException("NES 存档过大")
            val output = ByteArrayOutputStream(total.toInt())
            output.write(MAGIC)
            val header = ByteBuffer.allocate(HEADER).order(ByteOrder.BIG_ENDIAN)
            header.putInt(VERSION)
            header.put(system.toByte())
            header.put(identity.size.toByte())
            // Reserved; decode rejects any nonzero value.
            header.putShort(0)
            header.putInt(state.size)
            header.putInt(batteryBytes)
            output.write(header.array())
            output.write(identity)
            output.write(state)
            battery?.let(output::write)
            // The digest covers magic through battery, and is taken before it is appended.
            output.write(SaveEnvelopes.sha256(output.toByteArray()))
            return output.toByteArray()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decode(bytes: ByteArray, identity: ByteArray?, system: Int): NesSaveEnvelope {
            if (bytes.size < MAGIC.size + HEADER + 32 || bytes.size > MAX_ENVELOPE) {
                throw IOException("NES 存档长度无效")
            }
            val bodyLength = bytes.size - 32
            // The checksum is checked before any header field is trusted.
            if (!MessageDigest.isEqual(
                    SaveEnvelopes.sha256(bytes, 0, bodyLength),
                    bytes.copyOfRange(bodyLength, bytes.size),
                )
            ) throw IOException("NES 存档校验和无效")
            val input = ByteBuffer.wrap(bytes, 0, bodyLength).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size).also(input::get)
            if (!MAGIC.contentEquals(magic) || input.int != VERSION) {
                throw IOException("NES 存档版本无效")
            }
            val storedSystem = input.get().toInt() and 0xFF
            val identityLength = input.get().toInt() and 0xFF
            if (input.short.toInt() != 0) throw IOException("NES 存档保留字段无效")
            val stateLength = input.int
            val batteryLength = input.int
            // Each length is bounded first, so the sum cannot overflow.
            if (identityLength != 32 || stateLength !in 1..MAX_ENVELOPE ||
                batteryLength !in 0..MAX_ENVELOPE ||
                identityLength.toLong() + stateLength + batteryLength != input.remaining().toLong()
            ) throw IOException("NES 存档字段长度无效")
            val storedIdentity = ByteArray(identityLength).also(input::get)
            val state = ByteArray(stateLength).also(input::get)
            val battery = if (batteryLength == 0) null else ByteArray(batteryLength).also(input::get)
            // A save belongs to one system and one ROM (for FDS, disk plus BIOS).
            if (storedSystem != system || identity == null ||
                !MessageDigest.isEqual(storedIdentity, identity)
            ) throw IOException("NES 存档与当前游戏不兼容")
            return NesSaveEnvelope(state, battery)
        }
    }
}

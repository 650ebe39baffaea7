/*
 * Converts N64 save states between the local envelope and a self-checking cloud wire format.
 * encodeLocal unwraps the canonical state, checks its header and test-loads it. It then prepends a
 * header with the ROM hash, hardware fingerprint, size and digest, and appends a SHA-256 of the
 * whole body. decodeToLocal reverses this, checking every field before loading and re-wrapping.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

internal object RommCloudN64State {
    const val EMULATOR = "fc-nintendo64-state-v2"
    private val MAGIC = "FCN64IR1".toByteArray(Charsets.US_ASCII)
    private const val MAXIMUM = 16 * 1048576
    /**
     * 8 magic + 4 version + 64 ROM hash + 64 fingerprint + 8 size + 32 digest + 8 repeated size =
     * 188 bytes.
     */
    private const val HEADER = 8 + 4 + 64 + 64 + 8 + 32 + 8
    fun encodeLocal(local: ByteArray, rom: ByteArray, hardware: N64Hardware.Launch): ByteArray =
        encodeLocal(local, GameLibrary.sha256(rom), hardware.fingerprint) { validateCore(rom, hardware, it) }
    fun decodeToLocal(wire: ByteArray, rom: ByteArray, hardware: N64Hardware.Launch): ByteArray =
        decodeToLocal(wire, GameLibrary.sha256(rom), hardware.fingerprint) { validateCore(rom, hardware, it) }

    private fun validateCore(rom: ByteArray, hardware: N64Hardware.Launch, canonical: ByteArray) {
        // 用真实核心会话加载规范状态进行验证
        N64Session(rom, hardware, emptyMap(), canonical).close()
    }

    internal fun encodeLocal(local: ByteArray, sha: String, fingerprint: String, load: (ByteArray) -> Unit): ByteArray {
        if (local.size !in 221..MAXIMUM + 65536) throw IOException("N64本机即时状态超过预算")
        val canonical = N64StateEnvelope.decode(local, sha, fingerprint)
        validateCanonical(canonical)
        load(canonical)
        val result = ByteBuffer.allocate(canonical.size + HEADER)
        // The hash strings are written as raw ASCII. Decoding reads exactly 64 bytes for each of
        // them.
        result.put(MAGIC).putInt(1)
            .put(sha.toByteArray(Charsets.US_ASCII))
            .put(fingerprint.toByteArray(Charsets.US_ASCII))
            .putLong(canonical.size.toLong()).put(canonical.hash()).putLong(canonical.size.toLong())
            .put(canonical)
        val body = result.array()
        // The trailing 32 bytes are the SHA-256 of header plus state.
        return body + body.hash()
    }
    internal fun decodeToLocal(wire: ByteArray, sha: String, fingerprint: String, load: (ByteArray) -> Unit): ByteArray {
        // With HEADER at 188, wire lengths run from 380 (a 160-byte state plus the 32-byte
        // trailer) up to 188 + 32 + 16 MiB.
        if (!RommCloudSaveClient.isSHA(sha) || !RommCloudSaveClient.isSHA(fingerprint) || wire.size !in HEADER + 32 + 160..HEADER + 32 + MAXIMUM) throw IOException("N64云端即时状态长度或身份无效")
        val bodyLength = wire.size - 32
        // The whole body is verified with a constant-time compare before any field is parsed.
        if (!MessageDigest.isEqual(wire.hash(0, bodyLength), wire.copyOfRange(bodyLength, wire.size))) throw IOException("N64云端即时状态整体校验失败")
        val input = ByteBuffer.wrap(wire, 0, bodyLength)
        val magic = ByteArray(8).also(input::get)
        val version = input.int
        if (!magic.contentEquals(MAGIC) || version != 1) throw IOException("N64云端即时状态格式不兼容")
        val romBytes = ByteArray(64).also(input::get)
        val coreBytes = ByteArray(64).also(input::get)
        val size = input.long
        val digest = ByteArray(32).also(input::get)
        val inner = input.long
        if (String(romBytes, Charsets.US_ASCII) != sha || String(coreBytes, Charsets.US_ASCII) != fingerprint) throw IOException("N64云端即时状态与当前ROM/硬件不符")
        // Both size copies must equal the bytes actually left after the header.
        if (size !in 160L..MAXIMUM.toLong() || size != inner || size != (bodyLength - HEADER).toLong()) throw IOException("N64云端即时状态大小声明无效")
        val canonical = ByteArray(size.toInt()).also(input::get)
        if (!MessageDigest.isEqual(canonical.hash(), digest)) throw IOException("N64云端即时状态内体校验失败")
        validateCanonical(canonical)
        load(canonical)
        val localState = N64StateEnvelope.encode(sha, fingerprint, canonical)
        // Decoding the new envelope again confirms that it yields exactly the verified state.
        if (!N64StateEnvelope.decode(localState, sha, fingerprint).contentEquals(canonical)) throw IOException("N64本机即时状态转换失败")
        return localState
    }

    /**
     * A canonical state is 160 bytes to 16 MiB. It starts with FCN64SV01 padded by seven zero
     * bytes to 16 bytes. It holds little-endian 2 at offset 16 and stores its own length as a
     * little-endian long at offset 24.
     */
    private fun validateCanonical(state: ByteArray) {
        if (state.size !in 160..MAXIMUM ||
            !state.copyOfRange(0, 16).contentEquals("FCN64SV01".toByteArray(Charsets.US_ASCII) + ByteArray(7)) ||
            ByteBuffer.wrap(state, 16, 4).order(ByteOrder.LITTLE_ENDIAN).int != 2 ||
            ByteBuffer.wrap(state, 24, 8).order(ByteOrder.LITTLE_ENDIAN).long != state.size.toLong()) {
            throw IOException("N64云端内体不是现有FCN64SV01 v2状态")
        }
    }
    private fun ByteArray.hash(offset: Int = 0, count: Int = size): ByteArray =
        MessageDigest.getInstance("SHA-256").also { it.update(this, offset, count) }.digest()
}

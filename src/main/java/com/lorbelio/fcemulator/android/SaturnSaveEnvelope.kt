/*
 * Packs a save state with its identity string, hardware fingerprint, region and cart codes,
 * optional internal and cartridge backup RAM and tray state into one byte array: a 38-byte
 * big-endian header, the variable fields, then a SHA-256 of everything before it. encode builds
 * and writes an envelope from the current hardware and disc. decodeUnchecked checks size,
 * checksum, magic, version and each header field before reading the payloads and validating the
 * result again. decode also rejects saves whose identity, fingerprint, region or cart code differ
 * from the current hardware and disc. Versions 2 and 3 are read; only version 3 is written.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.jvm.JvmStatic
import kotlin.text.Regex

/** Sega Saturn 本地私有存档格式。 */
class SaturnSaveEnvelope(
  @JvmField val identity: String,
  @JvmField val hardwareFingerprint: String,
  @JvmField val regionCode: Int,
  @JvmField val cartCode: Int,
  @JvmField val state: ByteArray,
  @JvmField val backupRam: ByteArray?,
  @JvmField val cartBackup: ByteArray?,
  @JvmField val drive: Int
) {
  /**
   * The identity must match IDENTITY and embed the cart name found at cartCode in
   * SaturnHardware.CARTS; state is 1 byte to 32 MiB; internal backup is exactly 32 KiB; cartridge
   * backup is exactly 512 KiB and only with the "backup" cart; drive -1 means the tray is open.
   */
  @Throws(IOException::class)
  private fun validate() {
    val cart = SaturnHardware.CARTS.getOrNull(cartCode)
    if (!identity.matches(IDENTITY) || cart == null || !identity.startsWith("v2:saturn:$cart:") ||
      !hardwareFingerprint.matches(HEX64) ||
      state.isEmpty() || state.size > MAXIMUM_STATE_BYTES ||
      (backupRam != null && backupRam.size != 0x8000) ||
      (cartBackup != null && (cartBackup.size != 0x80000 || cart != "backup")) ||
      drive !in -1..7
    ) throw IOException("Sega Saturn 存档内容无效")
  }

  @Throws(IOException::class)
  fun encoded(): ByteArray {
    validate()
    val fineIdentity = identity.toByteArray(StandardCharsets.UTF_8)
    val fingerprint = hardwareFingerprint.toByteArray(StandardCharsets.UTF_8)
    val revision = CORE_REVISION.toByteArray(StandardCharsets.UTF_8)
    val internalBackup = backupRam ?: ByteArray(0)
    val externalBackup = cartBackup ?: ByteArray(0)
    // For example, a "none" identity is 79 bytes, the fingerprint 64 and the revision 17, so a
    // 1,000-byte state with no backups needs 38 + 79 + 64 + 17 + 1,000 = 1,198 bytes, plus 32 for
    // the checksum.
    val capacity = HEADER_BYTES + fineIdentity.size + fingerprint.size + revision.size +
      state.size + internalBackup.size + externalBackup.size
    val buffer = ByteBuffer.allocate(capacity)
    buffer.put(MAGIC)
    buffer.putInt(VERSION)
    buffer.put(SYSTEM_CODE.toByte())
    // A constant byte that decodeUnchecked requires to be 1.
    buffer.put(1)
    buffer.put(regionCode.toByte())
    // The sub-code is 1 for region 2 and 2 for every other region; decodeUnchecked rejects any
    // other pairing.
    buffer.put((if (regionCode == 2) 1 else 2).toByte())
    // Bit 0 marks the internal backup and bit 1 the cartridge backup; the payload lengths written
    // below must agree with these bits.
    buffer.put(((if (backupRam != null) 1 else 0) or (if (cartBackup != null) 2 else 0)).toByte())
    buffer.put(cartCode.toByte())
    buffer.putShort(fineIdentity.size.toShort())
    buffer.putShort(fingerprint.size.toShort())
    buffer.putShort(revision.size.toShort())
    // -1 is stored as 255 because the field is one unsigned byte.
    buffer.put((if (drive < 0) TRAY_OPEN else drive).toByte())
    // Reserved byte that decodeUnchecked requires to be 0.
    buffer.put(0)
    buffer.putInt(state.size)
    buffer.putInt(internalBackup.size)
    buffer.putInt(externalBackup.size)
    buffer.put(fineIdentity)
    buffer.put(fingerprint)
    buffer.put(revision)
    buffer.put(state)
    buffer.put(internalBackup)
    buffer.put(externalBackup)
    // The buffer was sized exactly, so its backing array holds the whole body with nothing left
    // over.
    val body = buffer.array()
    val result = ByteArrayOutputStream(body.size + CHECKSUM_BYTES)
    result.write(body)
    result.write(sha256(body, body.size))
    return result.toByteArray()
  }

  companion object {
    /** 恢复状态的内核版本。旧档会被拒绝而不是尝试兼容恢复。 */
    const val CORE_REVISION = "fcsaturn-state-v1"
    private val MAGIC = "FCSTSV01".toByteArray(StandardCharsets.US_ASCII)
    private const val VERSION = 3
    private const val SYSTEM_CODE = 4
    /**
     * Must equal the fixed fields written by encoded: 8 magic, 4 version, 6 single bytes, three
     * 2-byte lengths, drive and reserved bytes, and three 4-byte lengths.
     */
    private const val HEADER_BYTES = 38
    private const val CHECKSUM_BYTES = 32
    private const val MAXIMUM_STATE_BYTES = 32 * 1024 * 1024
    private const val TRAY_OPEN = 255
    private val IDENTITY = Regex("v2:saturn:(none|extram-1m|extram-4m|backup):[0-9a-f]{64}")
    private val HEX64 = Regex("[0-9a-f]{64}")

    @JvmStatic
    fun identity(hardware: SaturnHardware, discSHA256: String): String =
      "v2:saturn:${hardware.cart}:$discSHA256"

    @JvmStatic
    @Throws(IOException::class)
    fun encode(
      discSHA256: String,
      hardware: SaturnHardware,
      biosSHA256: String,
      state: ByteArray,
      backupRam: ByteArray?,
      cartBackup: ByteArray?,
      drive: Int
    ): ByteArray = SaturnSaveEnvelope(
      identity(hardware, discSHA256),
      hardware.fingerprint(biosSHA256),
      hardware.regionSaveCode,
      hardware.cartSaveCode,
      state,
      backupRam,
      cartBackup,
      drive
    ).apply { validate() }.encoded()

    @JvmStatic
    @Throws(IOException::class)
    fun decode(
      encoded: ByteArray,
      discSHA256: String,
      hardware: SaturnHardware,
      biosSHA256: String
    ): SaturnSaveEnvelope {
      val decoded = decodeUnchecked(encoded)
      if (decoded.identity != identity(hardware, discSHA256) ||
        decoded.hardwareFingerprint != hardware.fingerprint(biosSHA256) ||
        decoded.regionCode != hardware.regionSaveCode ||
        decoded.cartCode != hardware.cartSaveCode
      ) throw IOException("Sega Saturn 存档属于另一张光盘、卡带、地区或 BIOS")
      return decoded
    }

    @JvmStatic
    @Throws(IOException::class)
    fun decodeUnchecked(encoded: ByteArray): SaturnSaveEnvelope {
      // The upper bound allows the largest state and both backups plus 1,024 bytes, which covers
      // the largest identity, fingerprint and revision the later checks accept (512 + 64 + 128).
      if (encoded.size < HEADER_BYTES + CHECKSUM_BYTES ||
        encoded.size.toLong() > HEADER_BYTES + CHECKSUM_BYTES + MAXIMUM_STATE_BYTES + 0x8000L + 0x80000L + 1024L) {
        throw IOException("Sega Saturn 存档长度无效")
      }
      val bodyLength = encoded.size - CHECKSUM_BYTES
      val expected = encoded.copyOfRange(bodyLength, encoded.size)
      // The digest covers only the body, and the comparison takes the same time whether or not the
      // bytes match early.
      if (!MessageDigest.isEqual(sha256(encoded, bodyLength), expected)) {
        throw IOException("Sega Saturn 存档校验和不符")
      }
      // Limiting the view to the body keeps the checksum out of remaining(), which the length sum
      // check below relies on.
      val input = ByteBuffer.wrap(encoded, 0, bodyLength)
      val magic = ByteArray(MAGIC.size).also(input::get)
      if (!magic.contentEquals(MAGIC)) throw IOException("不是 Sega Saturn 存档")
      val version = input.int
      // v2 没有长度只有 1 的 drive 字段。先读成保留字段，再按版本校验；
      // 不能在任何字段值变化后回退到相对旧布局重新解释。
      if ((version != 2 && version != VERSION) || input.u8() != SYSTEM_CODE || input.u8() != 1) {
        throw IOException("Sega Saturn 存档版本无效")
      }
      val regionCode = input.u8()
      val regionSubCode = input.u8()
      if (regionCode !in 1..3 || regionSubCode != (if (regionCode == 2) 1 else 2)) {
        throw IOException("Sega Saturn 存档地区无效")
      }
      val extensionFlags = input.u8()
      val cartCode = input.u8()
      // Flags above 3 use unknown bits, and a cartridge backup is accepted only with cart code 3.
      if (extensionFlags > 3 || cartCode !in 0..3 ||
        (extensionFlags and 2 != 0 && cartCode != 3)
      ) {
        throw IOException("Sega Saturn 存档介质无效")
      }
      val identityLength = input.u16()
      val hardwareLength = input.u16()
      val revisionLength = input.u16()
      val drive = input.u8()
      // 版本 2 的保留字节必须为 0。版本 3 用这个字节表示托盘；非法值明确拒绝，
      // 不能被当作另一种格式继续解释。
      if (input.u8() != 0 || (version == VERSION && drive >= 8 && drive != TRAY_OPEN) || (version == 2 && drive != 0)) {
        throw IOException("Sega Saturn 存档光驱状态无效")
      }
      val stateLength = input.u32()
      val backupLength = input.u32()
      val cartLength = input.u32()
      val backupFlag = extensionFlags and 1 != 0
      val cartFlag = extensionFlags and 2 != 0
      // The declared lengths must add up exactly to the bytes left, so the file cannot have
      // trailing or missing data; the sum is done in Long so large u32 values cannot overflow.
      if (backupLength != (if (backupFlag) 0x8000L else 0L) ||
        cartLength != (if (cartFlag) 0x80000L else 0L) ||
        identityLength !in 1..512 || hardwareLength != 64 || revisionLength !in 1..128 ||
        stateLength !in 1L..MAXIMUM_STATE_BYTES ||
        identityLength + hardwareLength + revisionLength + stateLength + backupLength + cartLength != input.remaining().toLong()
      ) throw IOException("Sega Saturn 存档长度无效")
      val identity = input.utf8(identityLength)
      val hardwareFingerprint = input.utf8(hardwareLength)
      // Any revision other than CORE_REVISION is rejected rather than restored.
      if (input.utf8(revisionLength) != CORE_REVISION) {
        throw IOException("Sega Saturn 存档内核版本不符")
      }
      val state = ByteArray(stateLength.toInt()).also(input::get)
      val internalBackup = if (backupFlag) ByteArray(backupLength.toInt()).also(input::get) else null
      val externalBackup = if (cartFlag) ByteArray(cartLength.toInt()).also(input::get) else null
      return SaturnSaveEnvelope(
        identity,
        hardwareFingerprint,
        regionCode,
        cartCode,
        state,
        internalBackup,
        externalBackup,
        if (drive == TRAY_OPEN) -1 else drive
      ).apply { validate() }
    }

    /**
     * Reads unsigned values by masking, so a byte 0xFF gives 255 rather than -1.
     */
    private fun ByteBuffer.u8() = get().toInt() and 0xFF
    private fun ByteBuffer.u16() = short.toInt() and 0xFFFF
    private fun ByteBuffer.u32() = int.toLong() and 0xFFFFFFFFL
    @Throws(IOException::class)
    private fun ByteBuffer.utf8(count: Int): String {
      val data = ByteArray(count).also(this::get)
      // A fresh decoder reports malformed input by default instead of replacing it, so bad bytes
      // raise CharacterCodingException and become an IOException.
      val decoder = StandardCharsets.UTF_8.newDecoder()
      return try {
        decoder.decode(ByteBuffer.wrap(data)).toString()
      } catch (failure: CharacterCodingException) {
        throw IOException("Sega Saturn 存档文字无效")
      }
    }
    /**
     * Hashes only the first count bytes, which lets decoding check the body without copying it
     * apart from the checksum.
     */
    private fun sha256(bytes: ByteArray, count: Int): ByteArray =
      try {
        MessageDigest.getInstance("SHA-256").apply { update(bytes, 0, count) }.digest()
      } catch (failure: NoSuchAlgorithmException) {
        throw IllegalStateException(failure)
      }
  }
}

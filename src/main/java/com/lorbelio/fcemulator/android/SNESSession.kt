/*
 * Wraps one native SNES emulator instance behind the handle inherited from EmulatorSession. The
 * constructor checks the ROM, the 64-byte firmware and any required coprocessor firmware, then
 * creates the native instance. It then compares the instance's reported capabilities and clock
 * size with the SNESHardware manifest, closing the handle and throwing on any mismatch. Every
 * later call runs under this object's monitor and starts with ensureOpen, so frame stepping, state
 * saves and SRAM or clock copies never interleave.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class SNESSession : EmulatorSession {
    @JvmField val hasRealTimeClock: Boolean
    @JvmField val sampleRate: Int
    @JvmField val persistenceBytes: Int
    @JvmField val rtcBytes: Int
    @JvmField val frameRate: Double

    constructor(
        content: ByteArray?,
        firmware: ByteArray?,
        hardware: SNESHardware,
        persistence: ByteArray?,
    ) : this(content, firmware, null, hardware, persistence, null)

    constructor(
        content: ByteArray?,
        firmware: ByteArray?,
        coprocessorFirmware: ByteArray?,
        hardware: SNESHardware,
        persistence: ByteArray?,
    ) : this(content, firmware, coprocessorFirmware, hardware, persistence, null)

    constructor(
        content: ByteArray?,
        firmware: ByteArray?,
        coprocessorFirmware: ByteArray?,
        hardware: SNESHardware,
        persistence: ByteArray?,
        clock: ByteArray?,
    ) {
        hasRealTimeClock = hardware.hasRealTimeClock
        if (content == null || content.isEmpty() || firmware == null || firmware.size != 64)
            throw IllegalStateException("无法启动 Super NES 游戏")
        // Coprocessor firmware is demanded only for necDSP or non-zero exnecVariant cartridges
        // whose ROM, per the native check, does not carry its own coprocessor program.
        if (coprocessorFirmware == null &&
            (hardware.necDSP || hardware.exnecVariant != 0) &&
            !NativeSNES.nativeOwnCoprocessorProgram(content)
        ) {
            val name = coprocessorFirmwareName(content) ?: "（卡带对应的协处理器 ROM）"
            throw IllegalStateException("这张卡带需要协处理器固件 $name：先在资料库服务器里上传它并同步一次")
        }
        handle = NativeSNES.nativeCreate(
            content,
            firmware,
            coprocessorFirmware,
            hardware.model,
            hardware.region,
            persistence,
            clock,
        )
        if (handle == 0L) throw IllegalStateException("无法启动 Super NES 游戏")
        val capabilities = NativeSNES.nativeCapabilities(handle)
        // The size check comes first and && short-circuits, so the fixed indices 0..7 are never
        // read from a shorter array.
        val compatible = capabilities.size >= 8 &&
            capabilities[CAPABILITY_MAX_WIDTH] == 512 &&
            capabilities[CAPABILITY_MAX_HEIGHT] == 480 &&
            capabilities[CAPABILITY_SAMPLE_RATE] > 0 &&
            capabilities[CAPABILITY_CHANNELS] == 2 &&
            capabilities[CAPABILITY_MODEL] == hardware.model &&
            capabilities[CAPABILITY_REGION] == hardware.region &&
            capabilities[CAPABILITY_SRAM_BYTES] == hardware.persistenceBytes &&
            capabilities[CAPABILITY_SRAM_BYTES] >= 0 &&
            capabilities[CAPABILITY_FRAME_RATE_MILLI] in 49_000..61_000 &&
            (persistence == null || capabilities[CAPABILITY_SRAM_BYTES] == persistence.size)
        // The native instance already exists at this point, so close() releases it before
        // throwing.
        if (!compatible) {
            close()
            throw IllegalStateException("Super NES 音视频、固件或存档能力与清单不一致")
        }
        sampleRate = capabilities[CAPABILITY_SAMPLE_RATE]
        persistenceBytes = capabilities[CAPABILITY_SRAM_BYTES]
        // rtcBytes comes from the manifest, and the native instance must report the same size.
        val actualRTCBytes = NativeSNES.nativeRTCBytes(handle)
        rtcBytes = hardware.rtcBytes
        if (actualRTCBytes != rtcBytes) {
            close()
            throw IllegalStateException("Super NES 时钟能力与清单不一致")
        }
        // Capability 7 is frames per second times 1000, accepted from 49 to 61 fps; for example,
        // 60098 becomes 60.098.
        frameRate = capabilities[CAPABILITY_FRAME_RATE_MILLI] / 1_000.0
    }

    @Synchronized
    fun runFrame(
        player0: Int,
        player1: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray,
    ) {
        ensureOpen()
        NativeSNES.nativeRunFrame(handle, player0, player1, pixels, audio, result)
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeSNES.nativeSaveState(handle)
    }

    @Synchronized
    fun capture(includeState: Boolean): Snapshot {
        ensureOpen()
        // saveState and the copy methods re-enter the same monitor, so the state, SRAM and clock
        // in one snapshot cannot be split by a runFrame call.
        val state = if (includeState) saveState() else null
        val sram = copyPersistence()
        val rtc = copyRTCPersistence()
        if ((includeState && (state == null || state.isEmpty())) || (sram?.size ?: 0) != persistenceBytes || (rtc?.size ?: 0) != rtcBytes)
            throw IllegalStateException("核心未返回完整的 SNES 存档快照")
        return Snapshot(state, sram, rtc)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeSNES.nativeLoadState(handle, state)
    }

    // Loads a state but keeps the SRAM that was current before loading
    fun loadWithLatestPersistence(state: ByteArray): Boolean = synchronized(this) {
        ensureOpen()
        // If SRAM can't be read, this fails before loading. If the load fails, it returns false
        // with SRAM untouched. If restoring fails afterwards, the new state is already loaded and
        // an exception is thrown.
        val sram = copyPersistence()
        if ((sram?.size ?: 0) != persistenceBytes) throw IllegalStateException("无法读取最新 SRAM，未加载存档")
        if (!loadState(state)) return@synchronized false
        if (sram != null && !restorePersistence(sram)) throw IllegalStateException("无法保留最新 SRAM")
        true
    }

    @Synchronized
    fun copyPersistence(): ByteArray? {
        ensureOpen()
        return if (persistenceBytes == 0) null else NativeSNES.nativeCopyPersistence(handle)
    }

    @Synchronized
    fun restorePersistence(data: ByteArray): Boolean {
        ensureOpen()
        return persistenceBytes != 0 && NativeSNES.nativeRestorePersistence(handle, data)
    }

    @Synchronized
    fun copyRealTimeClock(): ByteArray? {
        ensureOpen()
        return if (!hasRealTimeClock) null else NativeSNES.nativeCopyRealTimeClock(handle)
    }

    @Synchronized
    fun copyRTCPersistence(): ByteArray? {
        ensureOpen()
        // This is gated by the manifest's rtcBytes, while copyRealTimeClock and
        // restoreRealTimeClock are gated by hardware.hasRealTimeClock.
        return if (rtcBytes == 0) null else NativeSNES.nativeCopyRTCPersistence(handle)
    }

    @Synchronized
    fun restoreRealTimeClock(data: ByteArray): Boolean {
        ensureOpen()
        return hasRealTimeClock && NativeSNES.nativeRestoreRealTimeClock(handle, data)
    }

    override fun destroy(handle: Long) = NativeSNES.nativeDestroy(handle)
    override fun closedMessage(): String = "Super NES 会话已经关闭"

    /**
     * state is null only when capture ran without includeState, and sram or rtc is null exactly
     * when the matching session size is 0.
     */
    class Snapshot(@JvmField val state: ByteArray?, @JvmField val sram: ByteArray?, @JvmField val rtc: ByteArray?)

    companion object {
        private const val CAPABILITY_MAX_WIDTH = 0
        private const val CAPABILITY_MAX_HEIGHT = 1
        private const val CAPABILITY_SAMPLE_RATE = 2
        private const val CAPABILITY_CHANNELS = 3
        private const val CAPABILITY_MODEL = 4
        private const val CAPABILITY_REGION = 5
        private const val CAPABILITY_SRAM_BYTES = 6
        private const val CAPABILITY_FRAME_RATE_MILLI = 7

        @JvmStatic
        fun coprocessorFirmwareName(content: ByteArray): String? = try {
            // Runs ROM identification with a fixed file name and the "snes" platform, then reads
            // details.snes.coprocessorFirmware.name from its JSON. A missing path or an empty name
            // yields null.
            NativeROMIdentify.identifyOutput(content, "cartridge.sfc", null, "snes", null)
                .json
                .let(::JSONObject)
                .optJSONObject("details")
                ?.optJSONObject("snes")
                ?.optJSONObject("coprocessorFirmware")
                ?.optString("name", "")
                ?.takeIf(String::isNotEmpty)
        } catch (e: Exception) {
            // Any exception also yields null, and the constructor then shows its placeholder
            // label.
            null
        }
    }
}

/*
 * Owns a native Game Boy core created from ROM bytes and a hardware description, and checks the
 * core's reported capabilities before use. The capabilities are width, height, sample rate, frame
 * rate times 1000, system, model and battery size. On any mismatch the handle is closed before
 * throwing, so a failed construction does not keep the native instance alive. Every later call
 * goes through ensureOpen under this session's monitor, so frame runs and save operations are
 * serialized.
 */
package com.lorbelio.fcemulator.android

class GameBoySession(content: ByteArray, hardware: GameBoyHardware) : EmulatorSession() {
    @JvmField val sampleRate: Int
    @JvmField val frameRate: Double
    @JvmField val batteryBytes: Int

    init {
        handle = NativeGameBoy.nativeCreate(
            content,
            hardware.system,
            hardware.model,
            null,
        )
        // A zero handle means native creation failed and there is nothing to close.
        if (handle == 0L) throw IllegalStateException("无法启动 Game Boy 游戏")
        val capabilities = NativeGameBoy.nativeCapabilities(handle)
        if (capabilities.size < 7) {
            close()
            throw IllegalStateException("Game Boy 核心能力无效")
        }
        sampleRate = capabilities[2]
        // Example: a reported 59727 gives 59.727, which passes the 59..61 check below.
        frameRate = capabilities[3] / 1000.0
        batteryBytes = capabilities[6]
        if (
            capabilities[0] != 160 ||
            capabilities[1] != 144 ||
            sampleRate <= 0 || frameRate !in 59.0..61.0 ||
            capabilities[4] != hardware.system || capabilities[5] != hardware.model ||
            batteryBytes != hardware.batteryBytes()
        ) {
            close()
            throw IllegalStateException("Game Boy 音视频或存档能力与清单不一致")
        }
    }

    @Synchronized
    fun runFrame(
        buttons: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray,
    ): Int {
        ensureOpen()
        // The native call fills pixels, audio and result; result[0] is the samples-per-channel
        // count.
        NativeGameBoy.nativeRunFrame(handle, buttons, pixels, audio, result)
        return result[0]
    }

    @Synchronized
    fun saveState(): ByteArray = ensureOpen().let { NativeGameBoy.nativeSaveState(handle) }

    @Synchronized
    fun loadState(state: ByteArray): Boolean =
        ensureOpen().let { NativeGameBoy.nativeLoadState(handle, state) }

    @Synchronized
    fun copyPersistence(): ByteArray? {
        ensureOpen()
        // Returns null while the core reports no battery write, so callers have nothing to store.
        return if (NativeGameBoy.nativePersistentWritten(handle)) {
            NativeGameBoy.nativeCopyPersistence(handle)
        } else {
            null
        }
    }

    @Synchronized
    fun restorePersistence(data: ByteArray): Boolean =
        ensureOpen().let { NativeGameBoy.nativeRestorePersistence(handle, data) }

    /**
     * Called by the base session with the handle to release the native instance.
     */
    override fun destroy(handle: Long) = NativeGameBoy.nativeDestroy(handle)

    override fun closedMessage(): String = "Game Boy 会话已经关闭"
}

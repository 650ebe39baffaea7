/*
 * Wraps a native Game Boy Advance core behind its handle. The constructor creates the core and
 * reads its capability array. It closes the core and throws if the screen size, sample rate, frame
 * rate, backup support or clock support disagree with the given hardware. Every later method is
 * synchronized, checks that the session is open, and then passes the call to the native core.
 */
package com.lorbelio.fcemulator.android

class GameBoyAdvanceSession(
    content: ByteArray,
    bios: ByteArray?,
    hardware: GameBoyAdvanceHardware
) : EmulatorSession() {
    @JvmField
    val sampleRate: Int
    @JvmField
    val frameRate: Double

    init {
        handle = NativeGameBoyAdvance.nativeCreate(content, bios, null)
        if (handle == 0L) throw IllegalStateException("无法启动 Game Boy Advance 游戏")
        val capabilities = NativeGameBoyAdvance.nativeCapabilities(handle)
        if (capabilities.size < 6) {
            // Closing before throwing releases the native handle, since the caller never receives
            // this session.
            close()
            throw IllegalStateException("Game Boy Advance 核心能力无效")
        }
        sampleRate = capabilities[2]
        // The core reports the frame rate in thousandths, so 59727 becomes 59.727 frames per
        // second.
        frameRate = capabilities[3] / 1000.0
        // capabilities[4] must be nonzero exactly when the board is not "none", and
        // capabilities[5] must be nonzero exactly when the hardware has a clock.
        if (capabilities[0] != 240 || capabilities[1] != 160 || sampleRate <= 0 ||
            frameRate !in 59.0..61.0 ||
            (capabilities[4] != 0) != (hardware.board != "none") ||
            (capabilities[5] != 0) != hardware.hasClock
        ) {
            close()
            throw IllegalStateException("Game Boy Advance 音视频或存档能力与清单不一致")
        }
    }

    @Synchronized
    fun runFrame(buttons: Int, pixels: IntArray, audio: ShortArray, result: IntArray): Int {
        ensureOpen()
        NativeGameBoyAdvance.nativeRunFrame(handle, buttons, pixels, audio, result)
        return result[0]
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeGameBoyAdvance.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeGameBoyAdvance.nativeLoadState(handle, state)
    }

    @Synchronized
    fun copyPersistence(): ByteArray? {
        ensureOpen()
        // Returns null when the core reports that persistence has not been written, so callers get
        // no bytes to store.
        return if (NativeGameBoyAdvance.nativePersistentWritten(handle)) {
            NativeGameBoyAdvance.nativeCopyPersistence(handle)
        } else {
            null
        }
    }

    @Synchronized
    fun restorePersistence(data: ByteArray): Boolean {
        ensureOpen()
        return NativeGameBoyAdvance.nativeRestorePersistence(handle, data)
    }

    override fun destroy(handle: Long) = NativeGameBoyAdvance.nativeDestroy(handle)

    override fun closedMessage(): String = "Game Boy Advance 会话已经关闭"
}

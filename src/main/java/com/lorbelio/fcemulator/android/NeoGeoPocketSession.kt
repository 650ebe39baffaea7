/*
 * Owns a native Neo Geo Pocket core handle. It creates the core from content, BIOS, NVRAM and a
 * colour flag, rejects cores whose reported capabilities don't fit, and wraps the frame,
 * save-state and persistence calls. Each of these calls is synchronized and checks that the
 * session is open first, so the frame thread and save or load callers never use the handle at the
 * same time or after close.
 */
package com.lorbelio.fcemulator.android

class NeoGeoPocketSession(
    content: ByteArray,
    bios: ByteArray,
    nvram: ByteArray,
    color: Boolean
) : EmulatorSession() {
    val frameRate = FRAME_RATE
    val sampleRate: Int
    val batteryBytes: Int

    init {
        handle = NativeNeoGeoPocket.nativeCreate(content, bios, nvram, color)
        check(handle != 0L) { "无法启动 Neo Geo Pocket 游戏" }
        val capabilities = NativeNeoGeoPocket.nativeCapabilities(handle)
        // Capabilities are read as width, height, sample rate and battery size. The handle is
        // closed before throwing so the native core is released.
        if (capabilities.size < 4) {
            close()
            throw IllegalStateException("Neo Geo Pocket 核心能力无效")
        }
        sampleRate = capabilities[2]
        batteryBytes = capabilities[3]
        // The screen must be exactly 160×152 to match the runner's pixel buffer.
        if (capabilities[0] != 160 ||
            capabilities[1] != 152 ||
            sampleRate <= 0 ||
            batteryBytes < 0
        ) {
            close()
            throw IllegalStateException("Neo Geo Pocket 音视频或存档能力无效")
        }
    }

    @Synchronized
    fun runFrame(buttons: Int, pixels: IntArray, audio: ShortArray, result: IntArray): Int {
        ensureOpen()
        NativeNeoGeoPocket.nativeRunFrame(handle, buttons, pixels, audio, result)
        return result[0]
    }

    @Synchronized fun saveState(): ByteArray {
        ensureOpen()
        return NativeNeoGeoPocket.nativeSaveState(handle)
    }

    @Synchronized fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeNeoGeoPocket.nativeLoadState(handle, state)
    }

    @Synchronized fun copyPersistence(): ByteArray? {
        ensureOpen()
        // Returns null when the core reports no persistent write, so callers have nothing to save.
        return if (NativeNeoGeoPocket.nativePersistentWritten(handle)) {
            NativeNeoGeoPocket.nativeCopyPersistence(handle)
        } else null
    }

    @Synchronized fun restorePersistence(data: ByteArray): Boolean {
        ensureOpen()
        return NativeNeoGeoPocket.nativeRestorePersistence(handle, data)
    }

    override fun destroy(handle: Long) = NativeNeoGeoPocket.nativeDestroy(handle)
    override fun closedMessage() = "Neo Geo Pocket 会话已经关闭"

    companion object {
        const val FRAME_RATE = 60.25301559282142
    }
}

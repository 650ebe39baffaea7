/*
 * Wraps a native WonderSwan emulator handle as an EmulatorSession. Construction loads the ROM
 * bytes and verifies the capabilities the core reports. The synchronized methods run frames, save
 * and load state, and copy or restore battery persistence on that one handle, each first checking
 * that the session is still open.
 */
package com.lorbelio.fcemulator.android

class WonderSwanSession constructor(content: ByteArray) : EmulatorSession() {
    @JvmField val frameRate: Double
    @JvmField val sampleRate: Int
    @JvmField val batteryBytes: Int

    /**
     * Capabilities need at least 4 entries: index 0 must be 224, index 1 must be 144, index 2 is
     * the sample rate and index 3 the battery size. Each failure path calls close() before
     * throwing so the native handle is released.
     */
    init {
        frameRate = FRAME_RATE
        handle = NativeWonderSwan.nativeCreate(content)
        if (handle == 0L) {
            throw IllegalStateException("无法启动 WonderSwan 游戏")
        }
        val capabilities = NativeWonderSwan.nativeCapabilities(handle)
        if (capabilities.size < 4) {
            close()
            throw IllegalStateException("WonderSwan 核心能力无效")
        }
        sampleRate = capabilities[2]
        batteryBytes = capabilities[3]
        if (capabilities[0] != 224 || capabilities[1] != 144 ||
            sampleRate <= 0 || batteryBytes < 0
        ) {
            close()
            throw IllegalStateException("WonderSwan 音视频或存档能力无效")
        }
    }

    @Synchronized
    fun runFrame(
        buttons: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray,
    ): Int {
        // Native code fills pixels, audio and result, and the return value is result[0], so result
        // needs at least one element.
        ensureOpen()
        NativeWonderSwan.nativeRunFrame(
            handle,
            buttons,
            pixels,
            audio,
            result,
        )
        return result[0]
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeWonderSwan.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeWonderSwan.nativeLoadState(handle, state)
    }

    @Synchronized
    fun copyPersistence(): ByteArray? {
        ensureOpen()
        // Returns null when the core reports that persistence was never written, leaving callers
        // nothing to store.
        return if (NativeWonderSwan.nativePersistentWritten(handle)) {
            NativeWonderSwan.nativeCopyPersistence(handle)
        } else {
            null
        }
    }

    override fun closedMessage(): String =
        "WonderSwan 会话已经关闭"

    @Synchronized
    fun restorePersistence(data: ByteArray): Boolean {
        ensureOpen()
        return NativeWonderSwan.nativeRestorePersistence(handle, data)
    }

    /**
     * Frees the given native handle through nativeDestroy.
     */
    override fun destroy(handle: Long) {
        NativeWonderSwan.nativeDestroy(handle)
    }

    companion object {
        /**
         * 3072000 / 40704 is about 75.47 frames per second.
         */
        const val FRAME_RATE: Double = 3072000.0 / 40704.0
    }
}

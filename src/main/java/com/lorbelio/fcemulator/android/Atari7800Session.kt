/*
 * Owns one native Atari 7800 emulator instance through a handle that init creates and destroy
 * releases. Every public call is synchronized and calls ensureOpen before touching the handle, so
 * frame runs, state saves and persistent-memory copies never overlap on it.
 */
package com.lorbelio.fcemulator.android

class Atari7800Session(
    rom: ByteArray,
    bios: ByteArray,
    board: Int,
    standard: Int,
    pokeyConfiguration: Int,
    highScoreROM: ByteArray? = null,
    initialPersistent: ByteArray? = null,
) : EmulatorSession() {
    /**
     * standard 1 selects the slower timing, about 623 samples per frame (31,113 / 49.92). Any
     * other value gives about 524 (31,399 / 59.96).
     */
    @JvmField
    val sampleRate: Int = if (standard == 1) 31_113 else 31_399

    @JvmField
    val frameRate: Double = if (standard == 1) 49.920_395_209_075_174 else 59.957_873_402_455_576

    init {
        handle = NativeAtari7800.nativeCreate(
            rom,
            bios,
            board,
            standard,
            pokeyConfiguration,
            highScoreROM,
            initialPersistent,
        )
        // A zero handle means native creation failed. Throwing keeps a session from existing
        // without an instance.
        if (handle == 0L) {
            throw IllegalStateException("无法启动 Atari 7800 游戏")
        }
    }

    @Synchronized
    fun runFrame(
        inputs: IntArray,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray,
    ) {
        ensureOpen()
        NativeAtari7800.nativeRunFrame(handle, inputs, pixels, audio, result)
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeAtari7800.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeAtari7800.nativeLoadState(handle, state)
    }

    @Synchronized
    fun copyPersistent(): ByteArray? {
        ensureOpen()
        // Returns null when nothing has been written to persistent memory, so callers can skip
        // saving it.
        return if (NativeAtari7800.nativePersistentWritten(handle)) {
            NativeAtari7800.nativeCopyPersistent(handle)
        } else {
            null
        }
    }

    @Synchronized
    fun restorePersistent(persistent: ByteArray): Boolean {
        ensureOpen()
        return NativeAtari7800.nativeRestorePersistent(handle, persistent)
    }

    override fun destroy(handle: Long) {
        NativeAtari7800.nativeDestroy(handle)
    }

    override fun closedMessage(): String = "Atari 7800 会话已经关闭"
}

/*
 * Owns one native Atari 5200 core, created from ROM, BIOS and board values. Frame runs, state
 * saves and state loads are synchronized on the session, and each calls ensureOpen before passing
 * the handle to NativeAtari5200.
 */
package com.lorbelio.fcemulator.android

/** JNI boundary for the Atari 5200 core. */
class Atari5200Session(
    rom: ByteArray,
    bios: ByteArray,
    board: Int,
) : EmulatorSession() {
    /** Audio sample rate and frame rate of the native core's output. */
    @JvmField
    val sampleRate = 63_920
    @JvmField
    val frameRate = 59.92

    init {
        handle = NativeAtari5200.nativeCreate(rom, bios, board)
        // A zero handle means native creation failed, so check throws IllegalStateException and
        // the session is never returned.
        check(handle != 0L) { "无法启动 Atari 5200 游戏" }
    }

    @Synchronized
    fun runFrame(
        pots: ByteArray,
        buttons: IntArray,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray,
    ) {
        ensureOpen()
        NativeAtari5200.nativeRunFrame(handle, pots, buttons, pixels, audio, result)
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeAtari5200.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeAtari5200.nativeLoadState(handle, state)
    }

    override fun destroy(handle: Long) = NativeAtari5200.nativeDestroy(handle)
    override fun closedMessage() = "Atari 5200 会话已经关闭"
}

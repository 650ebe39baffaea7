/*
 * Owns one native Atari 2600 emulator instance through the handle returned by nativeCreate. Frame
 * running, state saving and state loading are synchronized on the session, and each calls
 * ensureOpen before using the handle. Native teardown is supplied to EmulatorSession through the
 * destroy override.
 */
package com.lorbelio.fcemulator.android

/** Android wrapper around the native Atari 2600 emulator. */
class Atari2600Session(
    rom: ByteArray,
    board: Int,
    standard: Int,
    val sampleRate: Int,
    val frameRate: Double
) : EmulatorSession() {
    init {
        handle = NativeAtari2600.nativeCreate(rom, board, standard)
        // A zero handle means native creation failed, and the constructor throws instead of
        // returning an unusable session.
        if (handle == 0L) error("无法启动 Atari 2600 游戏")
    }

    @Synchronized
    fun runFrame(
        inputs: IntArray,
        paddles: IntArray,
        paddleMask: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    ) {
        ensureOpen()
        NativeAtari2600.nativeRunFrame(
            handle,
            inputs,
            paddles,
            paddleMask,
            pixels,
            audio,
            result
        )
    }

    @Synchronized
    fun saveState(): ByteArray? {
        ensureOpen()
        return NativeAtari2600.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeAtari2600.nativeLoadState(handle, state)
    }

    /**
     * Receives the handle as a parameter from the base class rather than reading the field.
     */
    override fun destroy(handle: Long) = NativeAtari2600.nativeDestroy(handle)

    override fun closedMessage(): String = "Atari 2600 会话已经关闭"
}

/*
 * Wraps one native 32X emulator instance behind the session interface. The constructor creates the
 * native handle from the cartridge, master, slave and gside images and the hardware's console
 * region, then fixes line count, frame rate and sample rate for the session's lifetime. Frame
 * running and state save/load each call ensureOpen and reuse that handle, and they are serialised
 * on this object.
 */
package com.lorbelio.fcemulator.android

internal class Mega32XSession(
    cartridge: ByteArray,
    master: ByteArray,
    slave: ByteArray,
    gside: ByteArray,
    hardware: Mega32XHardware
) : EmulatorSession(), MegaDriveRunner.Source {
    private val pad0 = hardware.pad0
    private val pad1 = hardware.pad1
    private val lines: Int
    private val frameRate: Double
    private val sampleRate: Int

    init {
        handle = NativeMega32X.nativeCreate(cartridge, master, slave, gside, hardware.consoleRegion())
        if (handle == 0L) throw IllegalStateException("无法启动 32X 游戏")
        // Only region 3 selects the 313-line timing; every other value uses 262 lines.
        val pal = hardware.region == 3
        val master = if (pal) 53_203_424.0 else 53_693_175.0
        lines = if (pal) 313 else 262
        // Master clock over lines per frame times clocks per line.
        frameRate = master / (lines * 3_420.0)
        sampleRate = NativeMega32X.nativeSampleRate(handle)
        if (sampleRate <= 0) {
            // close() runs before the throw because a failed constructor hands no session back to
            // any caller who could close it.
            close()
            throw IllegalStateException("32X 音频能力无效")
        }
    }

    override fun maximumWidth(): Int = 320

    override fun maximumHeight(): Int = 480

    override fun sampleRate(): Int = sampleRate

    override fun frameRate(): Double = frameRate

    @Synchronized
    override fun runFrame(
        player0: Int,
        player1: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    ) {
        ensureOpen()
        // The fixed line count is passed on every frame along with both pads and the raw player
        // inputs; pixels, audio and result are caller-owned buffers handed to native code.
        NativeMega32X.nativeRunFrame(
            handle,
            lines,
            player0,
            player1,
            pad0,
            pad1,
            pixels,
            audio,
            result
        )
    }

    /**
     * Synchronized alongside runFrame, so a snapshot never overlaps frame emulation on the same
     * handle.
     */
    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeMega32X.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeMega32X.nativeLoadState(handle, state)
    }

    override fun destroy(handle: Long) {
        NativeMega32X.nativeDestroy(handle)
    }

    override fun closedMessage(): String = "32X 会话已经关闭"
}

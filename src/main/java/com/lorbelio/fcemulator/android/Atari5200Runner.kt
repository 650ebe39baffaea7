/*
 * Runs the Atari 5200 session one frame at a time on the shared runner thread. setController,
 * updateLayout and suspendForMenu write the pots, the button latch and the layout controller under
 * the object lock. runOneFrame snapshots all three under that same lock, then runs the core and
 * forwards the frame outside it.
 */
package com.lorbelio.fcemulator.android

/**
 * Frame loop for the Atari 5200 core on top of the shared frame/audio runner.
 */
class Atari5200Runner(
    private val session: Atari5200Session,
    private val listener: Listener,
    layout: Atari5200ControlLayout = Atari5200ControlLayout.STANDARD
) : EmulatorFrameRunner("FCAtari5200-Android-Frame") {
    interface Listener {
        fun onAtari5200Frame(pixels: IntArray, width: Int, height: Int)
        fun onAtari5200Metrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
        fun onAtari5200Failure(error: Throwable)
    }

    private val pixels = IntArray(92160)
    private val result = IntArray(3)
    /**
     * Two pot bytes per player, x then y, starting at the rest value 114.
     */
    private val pots = ByteArray(8) { 114.toByte() }
    private val buttons = AtariInputLatch(4, 0x37FFF)
    private val layoutInput = Atari5200LayoutController(layout)

    @Synchronized
    fun updateLayout(change: (Atari5200LayoutController) -> Unit) { change(layoutInput) }

    @Synchronized fun setController(
        player: Int, x: Int, y: Int, keypad: Int, primaryFire: Boolean, secondaryFire: Boolean
    ) {
        if (player !in 0 until 4) return
        // Player 2 maps to pots 4 and 5.
        val potBase = player * 2
        pots[potBase] = x.coerceIn(1, 227).toByte()
        pots[potBase + 1] = y.coerceIn(1, 227).toByte()
        // Keypad bit 0x1000 is also passed to the layout controller as start, which resets that
        // port's speed tracking on a new press.
        layoutInput.start(player, keypad and 0x1000 != 0)
        buttons.set(
            player,
            (keypad and 0x7FFF) or
                (if (primaryFire) 0x10000 else 0) or
                (if (secondaryFire) 0x20000 else 0)
        )
    }

    @Synchronized fun suspendForMenu() {
        setPaused(true)
        // Returns all pots to rest and drops latched and layout input, so nothing stays pressed
        // after the menu.
        pots.fill(114.toByte())
        buttons.clear()
        layoutInput.clear()
    }

    override fun sampleRate(): Int = session.sampleRate
    override fun frameRate(): Double = session.frameRate
    override fun audioUnsupportedMessage(): String = "设备不支持 Atari 5200 原生音频："
    override fun audioWriteFailedMessage(): String = "Atari 5200 AudioTrack 写入失败："

    override fun runOneFrame() {
        val frameInputs: ByteArray
        val frameButtons: IntArray
        synchronized(this) {
            // Keep the complete button mask adjacent to the 8-channel snapshot so
            // a layout cannot send one frame of analog state and another frame
            // of digital state.
            frameInputs = pots.copyOf()
            frameButtons = buttons.consume()
            // The layout is applied to the copies, so the persistent pots stay untouched and
            // controller 2's routed stick values last only for this frame.
            layoutInput.applyFrame(frameButtons, frameInputs)
        }
        session.runFrame(frameInputs, frameButtons, pixels, audio, result)
        // result holds width and height in its first two slots; the third is passed to
        // writeStereo.
        writeStereo(result[2])
        listener.onAtari5200Frame(pixels, result[0], result[1])
    }
    override fun onMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        listener.onAtari5200Metrics(fps, underruns, missedDeadlines, memoryBytes)
    }

    override fun onFailure(error: Throwable) { listener.onAtari5200Failure(error) }
}

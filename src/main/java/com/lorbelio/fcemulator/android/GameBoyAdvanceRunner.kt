/*
 * Runs a Game Boy Advance session one frame at a time on the EmulatorFrameRunner thread. Each
 * frame reads the current button mask, has the session fill a 240x160 pixel buffer and the base
 * class's audio buffer, writes the stereo audio and passes the pixels to the listener. Metrics and
 * failures from the base class are forwarded to the listener unchanged. The button mask is guarded
 * by the runner's own monitor, shared by setButtons, suspendForMenu and runOneFrame.
 */
package com.lorbelio.fcemulator.android

internal class GameBoyAdvanceRunner(
    private val session: GameBoyAdvanceSession,
    private val listener: Listener
) : EmulatorFrameRunner("FCGameBoyAdvance-Android-Frame") {
    /**
     * One buffer reused every frame, so the listener gets the same array and its contents change
     * on the next frame.
     */
    private val pixels = IntArray(240 * 160)
    /**
     * Passed to runFrame for the session to fill; it is not read here.
     */
    private val frameResult = IntArray(1)
    private var buttons: Int = 0

    interface Listener {
        fun onGameBoyAdvanceFrame(pixels: IntArray, width: Int, height: Int)
        fun onGameBoyAdvanceMetrics(
            fps: Double,
            underruns: Int,
            missedDeadlines: Long,
            memoryBytes: Long
        )
        fun onGameBoyAdvanceFailure(error: Throwable)
    }

    @Synchronized
    fun setButtons(value: Int) {
        buttons = value
    }

    /** 暂停运行，并释放所有按键。 */
    @Synchronized
    fun suspendForMenu() {
        setPaused(true)
        // Cleared so that no key held before the menu stays pressed when the runner resumes.
        buttons = 0
    }

    override fun sampleRate(): Int = session.sampleRate

    override fun frameRate(): Double = session.frameRate

    override fun runOneFrame() {
        // Copied under the lock so the whole frame runs with one mask even if setButtons is called
        // meanwhile.
        val currentButtons = synchronized(this) { buttons }
        val underrun = session.runFrame(currentButtons, pixels, audio, frameResult)
        // The underrun value from runFrame goes straight to the base class's stereo writer.
        writeStereo(underrun)
        listener.onGameBoyAdvanceFrame(pixels, 240, 160)
    }

    override fun onMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long
    ) {
        listener.onGameBoyAdvanceMetrics(
            fps,
            underruns,
            missedDeadlines,
            memoryBytes
        )
    }

    override fun onFailure(error: Throwable) {
        listener.onGameBoyAdvanceFailure(error)
    }

    override fun audioUnsupportedMessage(): String {
        return "设备不支持 Game Boy Advance 原生音频："
    }

    override fun audioWriteFailedMessage(): String {
        return "Game Boy Advance AudioTrack 写入失败："
    }
}

/*
 * Runs a Game Boy session one frame per call from the base frame runner, feeding it the latest
 * button mask and passing pixels, metrics and failures on to a listener. Button state is written
 * by other threads through the synchronized setters and read once per frame under the same lock.
 * Each frame fills the reused pixel buffer and the inherited audio buffer, writes the stereo
 * samples, then hands the pixel array to the listener.
 */
package com.lorbelio.fcemulator.android

class GameBoyRunner(
    private val session: GameBoySession,
    private val listener: Listener,
) : EmulatorFrameRunner("FCGameBoy-Android-Frame") {
    interface Listener {
        fun onGameBoyFrame(pixels: IntArray, width: Int, height: Int)
        fun onGameBoyMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
        fun onGameBoyFailure(error: Throwable)
    }

    /**
     * Latest button mask, guarded by this runner's monitor; runOneFrame takes one copy of it per
     * frame.
     */
    private var buttons = 0
    /**
     * 160 × 144 = 23040 pixels, reused every frame, so the listener gets the same array each time
     * and it is overwritten by the next frame.
     */
    private val pixels = IntArray(160 * 144)
    /**
     * One-slot out-array for the native call; slot 0 becomes the samples-per-channel count that
     * runFrame returns.
     */
    private val frameResult = IntArray(1)

    @Synchronized
    fun setButtons(value: Int) {
        buttons = value
    }

    @Synchronized
    fun suspendForMenu() {
        setPaused(true)
        // Clearing the mask means buttons held when the menu opened are not applied again once the
        // runner resumes.
        buttons = 0
    }

    override fun sampleRate(): Int = session.sampleRate

    override fun frameRate(): Double = session.frameRate

    override fun runOneFrame() {
        val currentButtons = synchronized(this) { buttons }
        val samplesPerChannel = session.runFrame(currentButtons, pixels, audio, frameResult)
        writeStereo(samplesPerChannel)
        listener.onGameBoyFrame(
            pixels,
            160,
            144,
        )
    }

    override fun onMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long,
    ) {
        listener.onGameBoyMetrics(fps, underruns, missedDeadlines, memoryBytes)
    }

    override fun onFailure(error: Throwable) {
        listener.onGameBoyFailure(error)
    }

    override fun audioUnsupportedMessage(): String = "设备不支持 Game Boy 原生音频："

    override fun audioWriteFailedMessage(): String = "Game Boy AudioTrack 写入失败："
}

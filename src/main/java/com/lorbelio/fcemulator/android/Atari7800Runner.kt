/*
 * Drives an Atari7800Session on the EmulatorFrameRunner frame thread. Each frame it takes the
 * latched controller input, lets the session fill the pixel, audio and result buffers, writes the
 * audio, and passes the frame to the Listener. Metrics and failures are forwarded to the Listener
 * as well. setPlayer, suspendForMenu and the frame thread share the AtariInputLatch under the
 * runner's monitor.
 */
package com.lorbelio.fcemulator.android

class Atari7800Runner(
    private val session: Atari7800Session,
    private val listener: Listener
) : EmulatorFrameRunner(THREAD_NAME) {
    interface Listener {
        fun onAtari7800Failure(error: Throwable)
        fun onAtari7800Frame(pixels: IntArray, width: Int, height: Int)
        fun onAtari7800Metrics(
            fps: Double,
            underruns: Int,
            missedDeadlines: Long,
            memoryBytes: Long
        )
    }

    private val pixels = IntArray(83200)
    /**
     * runFrame fills this with the frame width, height and the value passed to writeStereo, read
     * as result[0], result[1] and result[2].
     */
    private val result = IntArray(3)
    private val inputs = AtariInputLatch(2, -2049)

    @Synchronized
    fun setPlayer(player: Int, mask: Int) {
        inputs.set(player, mask)
    }

    @Synchronized
    fun suspendForMenu() {
        setPaused(true)
        // Pausing and clearing held input happen under the same lock, so the next frame cannot
        // consume input set before the menu opened.
        inputs.clear()
    }

    override fun sampleRate() = session.sampleRate
    override fun frameRate() = session.frameRate

    override fun runOneFrame() {
        // Consuming under the same monitor as setPlayer means each frame sees one consistent
        // snapshot of both players' masks.
        val frameInputs = synchronized(this) { inputs.consume() }
        session.runFrame(frameInputs, pixels, audio, result)
        writeStereo(result[2])
        listener.onAtari7800Frame(pixels, result[0], result[1])
    }

    override fun onMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long
    ) {
        listener.onAtari7800Metrics(
            fps,
            underruns,
            missedDeadlines,
            memoryBytes
        )
    }

    override fun onFailure(error: Throwable) = listener.onAtari7800Failure(error)
    override fun audioUnsupportedMessage() =
        "设备不支持 Atari 7800 原生音频："
    override fun audioWriteFailedMessage() =
        "Atari 7800 AudioTrack 写入失败："

    private companion object {
        const val THREAD_NAME = "FCAtari7800-Android-Frame"
    }
}

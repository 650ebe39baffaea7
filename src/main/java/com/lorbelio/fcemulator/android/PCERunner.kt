/*
 * Drives a PCESession one frame at a time on the base frame runner. It feeds the core the latest
 * controller bits and passes pixels, audio and metrics on to the listener. setInput and
 * suspendForMenu may run on other threads, so the frame step reads input under the same lock.
 */
package com.lorbelio.fcemulator.android

internal class PCERunner(
    private val session: PCESession,
    private val listener: Listener
) : EmulatorFrameRunner("FCPCE-Android-Frame") {
    interface Listener {
        fun onPCEFrame(pixels: IntArray, width: Int, height: Int)
        fun onPCEMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
        fun onPCEFailure(error: Throwable)
    }

    /**
     * The same array is reused for every frame, so the listener gets one array each time and its
     * contents change on the next frame.
     */
    private val pixels = IntArray(131648)
    private val frameResult = IntArray(3)
    private var input = 0

    override fun sampleRate() = session.sampleRate
    override fun frameRate() = session.frameRate

    @Synchronized
    fun setInput(value: Int) {
        input = value
    }

    @Synchronized
    fun suspendForMenu() {
        setPaused(true)
        // Clearing input means buttons held when the menu opened are not applied again on resume.
        input = 0
    }

    override fun audioUnsupportedMessage() = "设备不支持 PC Engine 原生音频："

    override fun audioWriteFailedMessage() = "PC Engine AudioTrack 写入失败："

    override fun runOneFrame() {
        val currentInput = synchronized(this) { input }
        // frameResult holds width, visible height and the number of stereo audio frames.
        session.runFrame(currentInput, pixels, audio, frameResult)
        writeStereo(frameResult[2])
        listener.onPCEFrame(pixels, frameResult[0], frameResult[1])
    }

    override fun onMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long
    ) = listener.onPCEMetrics(fps, underruns, missedDeadlines, memoryBytes)

    override fun onFailure(error: Throwable) = listener.onPCEFailure(error)
}

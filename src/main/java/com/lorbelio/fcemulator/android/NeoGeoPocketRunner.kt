/*
 * Drives a Neo Geo Pocket session one frame at a time through the base frame runner and hands each
 * frame's pixels, metrics and failures to the listener. Button state is written by other threads
 * under this object's lock and read once at the start of each frame, so a whole frame runs with
 * one button value.
 */
package com.lorbelio.fcemulator.android

class NeoGeoPocketRunner(
    private val session: NeoGeoPocketSession,
    private val listener: Listener
) : EmulatorFrameRunner("FCNeoGeoPocket-Android-Frame") {
    interface Listener {
        fun onNeoGeoPocketFrame(pixels: IntArray, width: Int, height: Int)
        fun onNeoGeoPocketMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
        fun onNeoGeoPocketFailure(error: Throwable)
    }

    override fun sampleRate() = session.sampleRate
    override fun frameRate() = session.frameRate
    override fun audioUnsupportedMessage() = "设备不支持 Neo Geo Pocket 原生音频："
    override fun audioWriteFailedMessage() = "Neo Geo Pocket AudioTrack 写入失败："
    /**
     * Sized for the 160×152 screen that the session requires at startup. The same array is filled
     * and passed to the listener on every frame.
     */
    private val pixels = IntArray(160 * 152)
    private val frameResult = IntArray(1)
    private var buttons = 0

    @Synchronized
    fun setButtons(value: Int) {
        buttons = value
    }

    @Synchronized
    fun suspendForMenu() {
        setPaused(true)
        // Clearing the buttons means no key stays held when emulation resumes after the menu.
        buttons = 0
    }

    override fun runOneFrame() {
        val currentButtons = synchronized(this) { buttons }
        // The session fills the shared audio buffer, and its return value, taken from result[0],
        // is passed to writeStereo.
        writeStereo(session.runFrame(currentButtons, pixels, audio, frameResult))
        listener.onNeoGeoPocketFrame(pixels, 160, 152)
    }

    override fun onMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        listener.onNeoGeoPocketMetrics(fps, underruns, missedDeadlines, memoryBytes)
    }

    override fun onFailure(error: Throwable) {
        listener.onNeoGeoPocketFailure(error)
    }
}

/*
 * Runs WonderSwan emulation frame by frame on the base runner's thread. It takes button input from
 * other threads under the object lock and passes each frame's pixels, metrics and failures to the
 * listener.
 */
package com.lorbelio.fcemulator.android

internal class WonderSwanRunner(
    private val session: WonderSwanSession,
    private val listener: Listener
) : EmulatorFrameRunner("FCWonderSwan-Android-Frame") {
    /**
     * Written by `setButtons` and `suspendForMenu` and read by `runOneFrame`, always under this
     * object's monitor.
     */
    private var buttons = 0
    /**
     * A single 224×144 buffer is reused for every frame, so the listener receives the same array
     * each time.
     */
    private val pixels = IntArray(224 * 144)
    private val frameResult = IntArray(1)

    @Synchronized
    fun setButtons(value: Int) {
        buttons = value
    }

    @Synchronized
    fun suspendForMenu() {
        // Pausing and clearing the buttons under one lock means a resumed game does not see
        // buttons that were held before the menu opened.
        setPaused(true)
        buttons = 0
    }

    override fun sampleRate(): Int = session.sampleRate

    override fun frameRate(): Double = session.frameRate

    override fun runOneFrame() {
        // Copies the buttons under the lock so the whole frame runs with one snapshot, without
        // holding the lock during emulation.
        val buttons = synchronized(this) { this.buttons }
        // The session fills the pixels and writes into the audio buffer, and its return value goes
        // to `writeStereo` before the frame is delivered.
        writeStereo(session.runFrame(buttons, pixels, audio, frameResult))
        listener.onWonderSwanFrame(pixels, 224, 144)
    }

    override fun onMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        listener.onWonderSwanMetrics(fps, underruns, missedDeadlines, memoryBytes)
    }

    override fun onFailure(error: Throwable) {
        listener.onWonderSwanFailure(error)
    }

    override fun audioUnsupportedMessage(): String = "设备不支持 WonderSwan 原生音频："

    override fun audioWriteFailedMessage(): String = "WonderSwan AudioTrack 写入失败："

    internal interface Listener {
        fun onWonderSwanFailure(error: Throwable)

        fun onWonderSwanFrame(pixels: IntArray, width: Int, height: Int)

        fun onWonderSwanMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
    }
}

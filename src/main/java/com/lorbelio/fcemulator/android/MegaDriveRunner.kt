/*
 * Runs one Mega Drive frame at a time through a Source and forwards each frame's picture, metrics
 * and errors to a Listener. UI code writes pad state through setInputs or clears it through
 * suspendForMenu under the instance lock, while runOneFrame copies both pads under that lock and
 * emulates outside it. After each frame the third result value goes to writeStereo and the first
 * two are passed to the listener as width and height with the shared pixel buffer.
 */
package com.lorbelio.fcemulator.android

import java.util.Arrays

/** Mega Drive real-time runner: stereo audio output and video callback. */
class MegaDriveRunner(
    private val session: Source,
    private val listener: Listener
) : EmulatorFrameRunner("FCMegaDrive-Android-Frame") {
    /**
     * Sized for the largest picture so any frame fits without reallocation.
     */
    private val pixels = IntArray(session.maximumWidth() * session.maximumHeight())
    private val frameResult = IntArray(3)
    private val inputs = IntArray(2)

    @Synchronized
    fun setInputs(values: IntArray) {
        // Only the first two values are copied; a shorter array throws.
        System.arraycopy(values, 0, inputs, 0, inputs.size)
    }

    @Synchronized
    fun suspendForMenu() {
        setPaused(true)
        // Clearing both pads means no button stays pressed when the loop resumes.
        Arrays.fill(inputs, 0)
    }

    override fun sampleRate(): Int = session.sampleRate()

    override fun frameRate(): Double = session.frameRate()

    override fun runOneFrame() {
        val player0: Int
        val player1: Int
        // The lock is held only to copy inputs, so setInputs does not wait for a whole frame to
        // run.
        synchronized(this) {
            player0 = inputs[0]
            player1 = inputs[1]
        }
        session.runFrame(player0, player1, pixels, audio, frameResult)
        writeStereo(frameResult[2])
        listener.onMegaDriveFrame(pixels, frameResult[0], frameResult[1])
    }

    override fun onMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long
    ) {
        listener.onMegaDriveMetrics(fps, underruns, missedDeadlines, memoryBytes)
    }

    override fun onFailure(error: Throwable) {
        listener.onMegaDriveFailure(error)
    }

    override fun audioUnsupportedMessage(): String = "设备不支持 Mega Drive 原生音频："

    override fun audioWriteFailedMessage(): String = "Mega Drive AudioTrack 写入失败："

    interface Source {
        fun maximumWidth(): Int
        fun maximumHeight(): Int
        fun sampleRate(): Int
        fun frameRate(): Double
        fun runFrame(
            player0: Int,
            player1: Int,
            pixels: IntArray,
            audio: ShortArray,
            result: IntArray
        )
    }

    interface Listener {
        fun onMegaDriveFrame(pixels: IntArray, width: Int, height: Int)
        fun onMegaDriveMetrics(
            fps: Double,
            underruns: Int,
            missedDeadlines: Long,
            memoryBytes: Long
        )
        fun onMegaDriveFailure(error: Throwable)
    }

}

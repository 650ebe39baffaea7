/*
 * Drives a Sega8Session one frame at a time on an EmulatorFrameRunner thread. Each frame it
 * snapshots the pad inputs, runs the session into reused pixel, audio and result buffers, writes
 * the audio and passes the pixels and frame size to the Listener. setInputs and suspendForMenu
 * share this runner's lock with the input snapshot.
 */
package com.lorbelio.fcemulator.android

import java.util.Arrays

class Sega8Runner(
    private val session: Sega8Session,
    private val listener: Listener
) : EmulatorFrameRunner("FCSega8-Android-Frame") {
    /**
     * The listener receives this same array, and the next frame overwrites it.
     */
    private val pixels = IntArray(61440)
    /**
     * runFrame fills it with the width, the height and the count passed to writeStereo.
     */
    private val frameResult = IntArray(3)
    private val inputs = IntArray(2)

    @Synchronized
    fun setInputs(values: IntArray) {
        // Copies only the first two entries; a shorter array makes arraycopy throw.
        System.arraycopy(values, 0, inputs, 0, 2)
    }

    @Synchronized
    fun suspendForMenu() {
        setPaused(true)
        Arrays.fill(inputs, 0)
    }

    override fun sampleRate(): Int = session.sampleRate

    override fun frameRate(): Double = session.frameRate

    override fun runOneFrame() {
        var input0: Int
        var input1: Int
        synchronized(this) {
            input0 = inputs[0]
            input1 = inputs[1]
        }
        session.runFrame(input0, input1, pixels, audio, frameResult)
        writeStereo(frameResult[2])
        listener.onSega8Frame(pixels, frameResult[0], frameResult[1])
    }

    override fun onMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long) {
        listener.onSega8Metrics(fps, underruns, missedDeadlines, memoryBytes)
    }

    override fun onFailure(error: Throwable) {
        listener.onSega8Failure(error)
    }

    override fun audioUnsupportedMessage(): String =
        "设备不支持 Master System / Game Gear 原生音频："

    override fun audioWriteFailedMessage(): String =
        "Master System / Game Gear AudioTrack 写入失败："

    interface Listener {
        fun onSega8Frame(pixels: IntArray, width: Int, height: Int)
        fun onSega8Metrics(
            fps: Double,
            underruns: Int,
            missedDeadlines: Long,
            memoryBytes: Long
        )
        fun onSega8Failure(error: Throwable)
    }
}

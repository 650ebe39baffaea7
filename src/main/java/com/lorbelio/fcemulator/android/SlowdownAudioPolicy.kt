/*
 * Records the start times of the last 32 frames in a ring buffer and measures how long they
 * actually took against the expected frameNanos. Stretching begins after 15 consecutive frames
 * above 1.020 and ends after 60 consecutive frames below 1.005. While stretching, update returns
 * the measured ratio times a buffer correction, clamped to 1.0..2.5; otherwise it returns 1.0.
 * justStarted and justStopped are true only after the update call that changed the mode.
 */
package com.lorbelio.fcemulator.android

import kotlin.math.max
import kotlin.math.min

/**
 * Pure time/buffer policy for low-frequency slowdowns·以最近 frame 起点历史测量实际与预期帧时长之比，
 * 再按缓冲帧数与目标的偏差做 DRC 修正。
 */
class SlowdownAudioPolicy(targetBufferedFrames: Long) {
    companion object {
        const val HISTORY = 32
        const val START_ABOVE = 1.020
        const val STOP_BELOW = 1.005
        const val START_AFTER_FRAMES = 15
        const val STOP_AFTER_FRAMES = 60
        const val MAX_RATIO = 2.5
        private const val BUFFER_GAIN = 0.15
    }

    /**
     * The value is kept at 1 or more, so the division in the buffer correction never divides by
     * zero.
     */
    private val targetBufferedFrames: Long = max(1L, targetBufferedFrames)
    private val starts = LongArray(HISTORY)
    private var next = 0
    private var count = 0
    private var currentRatio = 1.0
    private var slowRun = 0
    private var fastRun = 0
    private var stretchingNow = false
    private var startedNow = false
    private var stoppedNow = false

    fun update(
        frameStartedNanos: Long,
        frameNanos: Long,
        bufferedFrames: Long
    ): Double {
        startedNow = false
        stoppedNow = false
        val measured = if (count <= 0) 1.0 else {
            // Before the ring fills, the oldest sample is in slot 0; after that, slot next holds
            // the sample 32 frames back. With frameNanos of 16.67 ms and 32 frames spanning 544
            // ms, the ratio is 544 / 533.3 ≈ 1.02.
            val oldest = starts[if (count < HISTORY) 0 else next]
            (frameStartedNanos - oldest).toDouble() /
                (min(count, HISTORY) * frameNanos)
        }
        starts[next] = frameStartedNanos
        next = (next + 1) % HISTORY
        if (count < HISTORY) { count++ }
        if (measured > START_ABOVE) { slowRun++; fastRun = 0 }
        else if (measured < STOP_BELOW) { fastRun++; slowRun = 0 }
        else { slowRun = 0; fastRun = 0 }
        if (!stretchingNow && slowRun >= START_AFTER_FRAMES) {
            stretchingNow = true; startedNow = true; slowRun = 0
        } else if (stretchingNow && fastRun >= STOP_AFTER_FRAMES) {
            stretchingNow = false; stoppedNow = true; fastRun = 0
        }
        if (!stretchingNow) {
            currentRatio = 1.0; return 1.0
        }
        // A buffer below target raises the ratio: with a target of 4 and 2 frames buffered, the
        // correction is 1 + 2 × 0.15 / 4 = 1.075; an overfull buffer lowers it, but never below
        // 0.5.
        val drc = max(
            0.5,
            1.0 + ((targetBufferedFrames - bufferedFrames) * BUFFER_GAIN /
                targetBufferedFrames)
        )
        currentRatio = max(
            1.0,
            min(MAX_RATIO, max(1.0, measured) * drc)
        )
        return currentRatio
    }

    fun stretching(): Boolean = stretchingNow
    fun justStarted(): Boolean = startedNow
    fun justStopped(): Boolean = stoppedNow
    fun ratio(): Double = currentRatio
}

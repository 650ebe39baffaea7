/*
 * Stretches or compresses interleaved stereo 16-bit audio in time by joining input windows taken
 * at a variable analysis hop. process appends input, then repeatedly picks a window start near
 * gridPosition whose opening frames best match the saved tail. It emits HOP_OUT frames through
 * emitSegment and drops input that no later search can reach. Emitted frames wait in output until
 * read or trimOutput removes them, and flush appends the last tail. gridPosition and inputBase
 * count absolute input frames, while input is indexed relative to inputBase.
 */
package com.lorbelio.fcemulator.android

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** WSOLA time-stretcher for interleaved stereo 16-bit audio. */
class AudioTimeStretcher {
    /**
     * Buffered input frames, interleaved; local frame 0 is absolute frame inputBase.
     */
    private var input = ShortArray(32768)
    private var inputFrames = 0
    private var inputBase = 0L
    /**
     * Ideal start of the next window in absolute input frames; it advances by HOP_OUT / ratio per
     * emitted segment.
     */
    private var gridPosition = 0.0
    /**
     * Last OVERLAP frames of the previous window; it is crossfaded into the next segment and is
     * the reference for matching.
     */
    private val tail = ShortArray(OVERLAP * CHANNELS)
    private var tailValid = false
    private var output = ShortArray(32768)
    private var outputFrames = 0
    private var framesIn = 0L
    private var framesOut = 0L

    /**
     * Clears positions and counters but keeps both arrays at their grown capacity.
     */
    fun reset() {
        inputFrames = 0
        inputBase = 0L
        gridPosition = 0.0
        tailValid = false
        outputFrames = 0
        framesIn = 0L
        framesOut = 0L
    }

    fun process(samples: ShortArray, frames: Int, ratio: Double) {
        if (frames <= 0) return
        // Clamping bounds the analysis hop: with HOP_OUT 640 it stays between 160 and 1280 input
        // frames per segment.
        val safeRatio = ratio.coerceIn(0.5, 4.0)
        ensureInput(inputFrames + frames)
        System.arraycopy(samples, 0, input, inputFrames * CHANNELS, frames * CHANNELS)
        inputFrames += frames
        framesIn += frames.toLong()
        // Example: ratio 2.0 gives 320, so each 640 output frames consume 320 input frames and
        // playback runs twice as fast.
        val hopAnalysis = HOP_OUT / safeRatio
        while (true) {
            val idealStart = Math.round(gridPosition)
            // The search spans ±TOLERANCE frames around the ideal start only once a tail exists to
            // compare against.
            var windowStart = idealStart - if (tailValid) TOLERANCE.toLong() else 0L

            val windowEnd = idealStart + if (tailValid) TOLERANCE.toLong() else 0L
            if (windowStart < inputBase) windowStart = inputBase
            // Stops when the furthest candidate would not have a full WINDOW of buffered frames;
            // the loop resumes on the next call.
            if (windowEnd + WINDOW > inputBase + inputFrames) break

            val idealLocal = (idealStart - inputBase).toInt()
            val lo = (windowStart - inputBase).toInt()
            val hi = (windowEnd - inputBase).toInt()
            // The first segment has no tail, so the ideal start is used directly.
            val start = if (tailValid) bestMatch(idealLocal, lo, hi) else idealLocal
            emitSegment(start)
            gridPosition += hopAnalysis
            // Keeps TOLERANCE frames before the next ideal start, because the next search may
            // reach back that far.
            val retainFrom = Math.round(gridPosition) - TOLERANCE
            // Dropping is capped at the buffered frame count, so a large hop never drops more
            // frames than exist.
            val drop = (min(retainFrom, inputBase + inputFrames) - inputBase).toInt()
            if (drop > 0) dropInput(drop)
        }
    }

    fun availableFrames(): Int = outputFrames

    /**
     * Copies the oldest frames out and shifts the rest to the front, so output always starts at
     * index 0.
     */
    fun read(destination: ShortArray, frames: Int): Int {
        val count = min(frames, outputFrames)
        if (count <= 0) return 0
        System.arraycopy(output, 0, destination, 0, count * CHANNELS)
        val remaining = outputFrames - count
        if (remaining > 0) {
            System.arraycopy(output, count * CHANNELS, output, 0, remaining * CHANNELS)
        }
        outputFrames = remaining
        return count
    }

    /**
     * Discards the newest frames above the limit; framesOut is not reduced.
     */
    fun trimOutput(frames: Int) {
        if (outputFrames > frames) outputFrames = max(0, frames)
    }

    /**
     * Outputs the pending tail as the final OVERLAP frames, then discards buffered input; queued
     * output and the totals remain.
     */
    fun flush() {
        if (tailValid) {
            ensureOutput(outputFrames + OVERLAP)
            System.arraycopy(tail, 0, output, outputFrames * CHANNELS, tail.size)
            outputFrames += OVERLAP
            framesOut += OVERLAP.toLong()
        }
        tailValid = false
        inputFrames = 0
        inputBase = 0L
        gridPosition = 0.0
    }

    fun totalFramesIn(): Long = framesIn

    fun totalFramesOut(): Long = framesOut

    /**
     * Coarse pass: tests every COARSE_STEP-th candidate, scoring every second frame. Fine pass:
     * tests every frame within COARSE_STEP - 1 of the winner, scoring every frame.
     */
    private fun bestMatch(idealLocal: Int, lo: Int, hi: Int): Int {
        var start = idealLocal
        var best = Double.NEGATIVE_INFINITY
        for (candidate in lo..hi step COARSE_STEP) {
            val score = similarity(candidate, 2)
            if (score > best) {
                best = score
                start = candidate
            }
        }
        // Rescores the coarse winner at full resolution so the fine pass compares like with like.
        best = similarity(start, 1)
        for (candidate in max(lo, start - COARSE_STEP + 1)..min(hi, start + COARSE_STEP - 1)) {
            if (candidate == start) continue
            val score = similarity(candidate, 1)
            if (score > best) {
                best = score
                start = candidate
            }
        }
        return start
    }

    /**
     * Mixes both channels to mono, then divides the dot product with the tail by the candidate's
     * energy norm, so loudness alone does not win.
     */
    private fun similarity(startLocal: Int, step: Int): Double {
        val base = startLocal * CHANNELS
        var sameChannelDot = 0.0
        var candidateEnergy = 0.0
        var frame = 0
        while (frame < OVERLAP) {
            val index = frame * CHANNELS
            val reference = tail[index] + tail[index + 1]
            val candidate = (input[base + index] + input[base + index + 1]).toDouble()
            sameChannelDot += reference * candidate
            candidateEnergy += candidate * candidate
            frame += step
        }
        // A silent candidate has no norm to divide by and scores 0 instead.
        if (candidateEnergy <= 0.0) {
            return if (sameChannelDot == 0.0) 0.0 else Double.NEGATIVE_INFINITY
        }
        return sameChannelDot / sqrt(candidateEnergy)
    }

    /**
     * Writes exactly HOP_OUT frames: OVERLAP crossfaded frames plus WINDOW - 2 * OVERLAP copied
     * frames (384 + 256 = 640).
     */
    private fun emitSegment(startLocal: Int) {
        ensureOutput(outputFrames + HOP_OUT)
        val outBase = outputFrames * CHANNELS
        val inBase = startLocal * CHANNELS
        if (tailValid) {
            var frame = 0
            while (frame < OVERLAP) {
                // Linear ramp: the tail's weight falls from 1 while the new window's weight rises
                // from 0 across the overlap.
                val amount = frame.toDouble() / OVERLAP.toDouble()
                var channel = 0
                while (channel < CHANNELS) {
                    val index = frame * CHANNELS + channel
                    val mixed = tail[index] * (1.0 - amount) + input[inBase + index] * amount
                    output[outBase + index] = Math.round(mixed).toInt().toShort()
                    channel++
                }
                frame++
            }
        } else {
            System.arraycopy(input, inBase, output, outBase, OVERLAP * CHANNELS)
        }
        val copyStart = inBase + OVERLAP * CHANNELS
        System.arraycopy(input, copyStart, output, outBase + OVERLAP * CHANNELS, (WINDOW - 2 * OVERLAP) * CHANNELS)
        // The window's last OVERLAP frames are held back rather than output, and become the tail
        // for the next crossfade.
        System.arraycopy(input, inBase + (WINDOW - OVERLAP) * CHANNELS, tail, 0, OVERLAP * CHANNELS)
        tailValid = true
        outputFrames += HOP_OUT
        framesOut += HOP_OUT.toLong()
    }

    /**
     * Shifts the kept frames down and advances inputBase, so absolute positions stay valid.
     */
    private fun dropInput(frames: Int) {
        val remaining = inputFrames - frames
        if (remaining > 0) {
            System.arraycopy(input, frames * CHANNELS, input, 0, remaining * CHANNELS)
        }
        inputFrames = max(0, remaining)
        inputBase += frames
    }

    /**
     * Grows to at least double capacity, so repeated appends copy the array only a logarithmic
     * number of times.
     */
    private fun ensureInput(frames: Int) {
        if (input.size < frames * CHANNELS) {
            input = input.copyOf(max(frames * CHANNELS, input.size * 2))
        }
    }

    private fun ensureOutput(frames: Int) {
        if (output.size < frames * CHANNELS) {
            output = output.copyOf(max(frames * CHANNELS, output.size * 2))
        }
    }

    companion object {
        private const val CHANNELS = 2
        const val WINDOW = 1024
        const val OVERLAP = 384
        const val HOP_OUT = WINDOW - OVERLAP
        const val TOLERANCE = 256
        private const val COARSE_STEP = 4
    }
}

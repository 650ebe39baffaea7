/*
 * Runs an emulator loop on its own thread at a fixed frame rate while streaming stereo PCM to an
 * AudioTrack. A subclass supplies the rates, steps one frame in runOneFrame and pushes sound
 * through writeStereo. The base class paces frames against absolute deadlines, pauses the track
 * while paused, and reports metrics about once a second. The track exists only while run executes.
 */
package com.lorbelio.fcemulator.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import kotlin.math.max

abstract class EmulatorFrameRunner(threadName: String) : Runnable {
    /**
     * Interleaved stereo samples; a writeStereo call sends audioFrames * 2 entries, so at most
     * 4096 frames per call.
     */
    protected val audio = ShortArray(8192)
    @Volatile private var running = true
    @Volatile private var paused = false
    private val thread = Thread(this, threadName)
    private var track: AudioTrack? = null

    fun start() {
        thread.start()
    }

    fun setPaused(value: Boolean) {
        paused = value
    }

    fun stop() {
        running = false
        // Wakes a pending sleep in run; the join then gives up after 2.5 s.
        thread.interrupt()
        try {
            thread.join(2500)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    protected fun writeStereo(audioFrames: Int) {
        if (audioFrames <= 0) return
        // Non-blocking, so a full buffer accepts fewer samples without waiting, and only a
        // negative error code throws. This must be called on the runner thread while track exists.
        val written = track!!.write(audio, 0, audioFrames * 2, AudioTrack.WRITE_NON_BLOCKING)
        if (written < 0) throw IllegalStateException(audioWriteFailedMessage() + written)
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        track = null
        try {
            track = createStereoTrack(sampleRate(), audioUnsupportedMessage())
            track!!.play()

            // At 60 fps this is 16666667 ns. Deadlines advance from the start time, not from each
            // frame's end, so sleep jitter does not accumulate.
            val frameNanos = Math.round(1_000_000_000.0 / frameRate())
            var nextDeadline = System.nanoTime()
            var metricStart = nextDeadline
            var frames = 0L
            var late = 0L
            while (running) {
                if (paused) {
                    track!!.pause()
                    Thread.sleep(16L)
                    // Restarting the schedule and the fps window after a pause prevents catch-up
                    // frames and a skewed rate on resume.
                    nextDeadline = System.nanoTime()
                    metricStart = nextDeadline
                    frames = 0L
                    continue
                }
                if (track!!.playState != AudioTrack.PLAYSTATE_PLAYING) track!!.play()
                runOneFrame()
                frames++
                nextDeadline += frameNanos
                // Up to three frames behind, frames run without sleeping to catch up. Beyond that
                // (about 50 ms at 60 fps) the backlog is dropped and counted as late.
                val remaining = nextDeadline - System.nanoTime()
                if (remaining > 0) Thread.sleep(remaining / 1_000_000L, (remaining % 1_000_000L).toInt())
                else if (remaining < -3 * frameNanos) {
                    late++
                    nextDeadline = System.nanoTime()
                }
                val now = System.nanoTime()
                if (now - metricStart >= 1_000_000_000L) {
                    val runtime = Runtime.getRuntime()
                    // For example, 60 frames in 1.0002 s reports 59.99 fps; late is never reset,
                    // so it is a running total.
                    onMetrics((frames * 1_000_000_000.0) / (now - metricStart), track!!.underrunCount, late, runtime.totalMemory() - runtime.freeMemory())
                    frames = 0
                    metricStart = now
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            // Errors raised after stop has cleared running are not reported.
            if (running) onFailure(error)
        } finally {
            // pause on an uninitialized track throws IllegalStateException; ignoring it lets flush
            // and release still run.
            track?.apply { try { pause() } catch (_: IllegalStateException) {} ; flush(); release() }
            track = null
        }
    }

    protected abstract fun sampleRate(): Int
    protected abstract fun frameRate(): Double
    protected abstract fun runOneFrame()
    protected abstract fun onMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
    protected abstract fun onFailure(error: Throwable)
    protected abstract fun audioUnsupportedMessage(): String
    protected abstract fun audioWriteFailedMessage(): String

    companion object {
        private fun createStereoTrack(sampleRate: Int, unsupportedMessage: String): AudioTrack {
            val min = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) throw IllegalStateException(unsupportedMessage + sampleRate)
            // The buffer is at least 32768 bytes, which is 8192 stereo 16-bit frames, or about 171
            // ms at 48000 Hz.
            return AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(max(min, 32_768)).setTransferMode(AudioTrack.MODE_STREAM).build()
        }
    }
}

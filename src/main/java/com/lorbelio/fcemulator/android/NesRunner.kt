/*
 * Runs an NES session on its own thread, paced to session.frameRate(). Each frame's pixels go to a
 * listener, and its audio goes to a streaming 44.1 kHz mono float AudioTrack. Input masks and the
 * pause flag are written by other threads into volatile fields that the loop reads on every
 * iteration, and turbo masks are applied on top of the input. About once per second the loop
 * reports frame rate, underruns, missed deadlines and heap use. Call start once; stop clears
 * running, interrupts the thread and waits up to 2.5 s, and the track is released in finally.
 */
package com.lorbelio.fcemulator.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import kotlin.math.max

internal class NesRunner(
    private val session: NesSession,
    private val listener: Listener,
) : Runnable {
    interface Listener {
        fun onFrame(pixels: IntArray)

        fun onMetrics(
            framesPerSecond: Double,
            audioUnderruns: Int,
            missedDeadlines: Long,
            memoryBytes: Long,
        )

        fun onFailure(error: Throwable)
    }

    /**
     * Reused every frame; onFrame receives this same array, so its contents are overwritten by the
     * next frame.
     */
    private val pixels = IntArray(256 * 240)
    /**
     * Receives each frame's samples; runFrame returns how many it filled.
     */
    private val audio = FloatArray(2048)
    private val thread = Thread(this, "FCNES-Android-Frame")

    @Volatile
    private var running = true

    @Volatile
    private var paused = false

    @Volatile
    private var packedInputMasks = 0L

    private val turbo = NesTurbo()

    /**
     * Written only by the runner thread; it sets the turbo phase, and setTurboMasks passes the
     * current value.
     */
    @Volatile
    private var frameCount = 0L

    fun start() {
        thread.start()
    }

    // Each player's 8-bit mask occupies one byte of the packed value.
    fun setInputMasks(masks: IntArray) {
        var packed = 0L
        for (player in 0..3) {
            // Masks [0x01, 0x80, 0, 0] pack to 0x8001; bits above the low byte are discarded, and
            // at least four entries are required.
            packed = packed or ((masks[player] and 0xff).toLong() shl (player * 8))
        }
        packedInputMasks = packed
    }

    fun setTurboMasks(masks: IntArray) {
        turbo.setMasks(masks, frameCount)
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun stop() {
        running = false
        // The interrupt wakes the loop from Thread.sleep, so it exits without waiting out a full
        // period.
        thread.interrupt()
        try {
            // The join has a time limit so the caller is not blocked forever; if the wait itself
            // is interrupted, the interrupt flag is restored.
            thread.join(2500)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var track: AudioTrack? = null
        try {
            track = createAudioTrack()
            track.play()
            // At 60 frames per second, the period is 16,666,667 ns.
            val periodNanos = Math.round(1_000_000_000.0 / session.frameRate())
            var nextFrameNanos = System.nanoTime()
            var windowStartNanos = nextFrameNanos
            var frameWindow = 0L
            var missedDeadlines = 0L
            while (running) {
                // While paused, audio stops and the timing and FPS window restart, so resuming
                // does not try to catch up on the paused time.
                if (paused) {
                    track.pause()
                    Thread.sleep(16)
                    nextFrameNanos = System.nanoTime()
                    windowStartNanos = nextFrameNanos
                    frameWindow = 0L
                    continue
                }
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                    track.play()
                }
                val sampleFrames = session.runFrame(
                    turbo.apply(packedInputMasks, frameCount),
                    pixels,
                    audio,
                )
                frameCount++
                if (sampleFrames > 0) {
                    // Mono float data means one float per sample frame; a non-blocking write may
                    // accept fewer, and the rest is not retried.
                    val written = track.write(
                        audio,
                        0,
                        sampleFrames,
                        AudioTrack.WRITE_NON_BLOCKING,
                    )
                    if (written < 0) {
                        throw IllegalStateException("AudioTrack 写入失败：$written")
                    }
                }
                listener.onFrame(pixels)
                frameWindow++

                nextFrameNanos += periodNanos
                val remainingNanos = nextFrameNanos - System.nanoTime()
                if (remainingNanos > 0) {
                    Thread.sleep(
                        remainingNanos / 1_000_000,
                        (remainingNanos % 1_000_000).toInt(),
                    )
                } else if (remainingNanos < -periodNanos * 3) {
                    // When more than three periods behind (over 50 ms at 60 fps), the frame counts
                    // as a miss and the schedule resets to now, so the loop does not burst frames
                    // to catch up.
                    missedDeadlines++
                    nextFrameNanos = System.nanoTime()
                }

                val now = System.nanoTime()
                val elapsed = now - windowStartNanos
                // FPS is frames over elapsed time: 61 frames in 1.016 s reports about 60.04.
                if (elapsed >= 1_000_000_000L) {
                    val runtime = Runtime.getRuntime()
                    listener.onMetrics(
                        frameWindow * 1_000_000_000.0 / elapsed,
                        track.underrunCount,
                        missedDeadlines,
                        runtime.totalMemory() - runtime.freeMemory(),
                    )
                    windowStartNanos = now
                    frameWindow = 0L
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            // stop() clears running first, so errors thrown while shutting down are not reported.
            if (running) listener.onFailure(error)
        } finally {
            track?.let {
                try {
                    // pause can throw if the track is in an unusable state; the exception is
                    // ignored so flush and release still run.
                    it.pause()
                } catch (_: IllegalStateException) {
                }
                it.flush()
                it.release()
            }
        }
    }

    companion object {
        private fun createAudioTrack(): AudioTrack {
            val channelMask = AudioFormat.CHANNEL_OUT_MONO
            val encoding = AudioFormat.ENCODING_PCM_FLOAT
            val minimumBytes =
                AudioTrack.getMinBufferSize(
                    44100,
                    channelMask,
                    encoding,
                )
            // getMinBufferSize returns a negative error code when the rate, mask and encoding
            // combination is unsupported.
            if (minimumBytes <= 0) {
                throw IllegalStateException("设备不支持 44.1 kHz Float AudioTrack：$minimumBytes")
            }
            try {
                // The buffer holds at least 8192 bytes, which is 2048 float samples, or about 46
                // ms at 44.1 kHz mono.
                return AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    ).setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(44100)
                            .setEncoding(encoding)
                            .setChannelMask(channelMask)
                            .build(),
                    ).setBufferSizeInBytes(
                        max(
                            minimumBytes,
                            8192,
                        ),
                    ).setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
            } catch (error: RuntimeException) {
                throw IllegalStateException("无法创建游戏音频输出", error)
            }
        }
    }
}

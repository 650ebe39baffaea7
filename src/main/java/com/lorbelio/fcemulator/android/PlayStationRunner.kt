package com.lorbelio.fcemulator.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/**
 * Runs a [PlayStationSession] on its own frame thread, paced by the emulated frame timing, and
 * streams its audio.  Call [stop] to end the thread.
 */
internal class PlayStationRunner(
    private val session: PlayStationSession,
    private val listener: Listener,
) : Runnable {
    interface Listener {
        /** Called only from the emulator thread. */
        fun onPlayStationFrame(pixels: IntArray, width: Int, height: Int)

        /**
         * Called from the emulator thread after [PlayStationSession.runFrame] returns, whenever the
         * disc-swap snapshot has changed.
         */
        fun onPlayStationDiscSwap(snapshot: PlayStationDiscSwapState.Snapshot) = Unit

        fun onPlayStationMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
        /** Called from the emulator thread while the runner is still running. */
        fun onPlayStationFailure(error: Throwable)
    }

    private val thread = Thread(this, "FCPlayStation-Android-Frame")
    private val pixels = IntArray(442_368)
    private val audio = ShortArray(16_384)
    /**
     * runFrame fills this with width, height, audio frame count, analog-mode mask and frame length
     * in clock ticks.
     */
    private val frameResult = IntArray(5)

    @Volatile
    private var running = true
    @Volatile
    private var paused = false

    /**
     * Digital button masks.  Both fields are guarded by this runner's lock and are read together
     * with the sticks as one snapshot per emulator frame.
     */
    private var port1 = 0
    private var port2 = 0
    /** Packed analog stick axes for each port. */
    private var sticks1 = 0x80808080.toInt()
    /**
     * Each of the four packed bytes starts at 0x80, the same value suspendForMenu restores.
     */
    private var sticks2 = 0x80808080.toInt()
    /** Bit n is set while controller port n reports analog mode; refreshed after each frame. */
    @Volatile
    private var analogModes = 0

    fun start() {
        thread.start()
    }

    /** Pauses or resumes emulation.  Input is still accepted while paused. */
    fun setPaused(value: Boolean) {
        paused = value
    }

    /** Replaces both ports' button masks atomically. */
    fun setButtons(first: Int, second: Int) {
        synchronized(this) {
            port1 = first
            port2 = second
        }
    }

    /** Replaces both ports' stick values atomically. */
    fun setSticks(first: Int, second: Int) {
        synchronized(this) {
            sticks1 = first
            sticks2 = second
        }
    }

    /** Pauses and releases all buttons and sticks under one lock. */
    @Synchronized
    fun suspendForMenu() {
        // Clearing inputs under the same lock the frame thread reads with means a frame sees
        // either all the old inputs or all of them released.
        paused = true
        port1 = 0
        port2 = 0
        sticks1 = 0x80808080.toInt()
        sticks2 = 0x80808080.toInt()
    }

    /** Whether the controller in [port] last reported analog mode. */
    fun analogMode(port: Int): Boolean = analogModes and (1 shl port) != 0

    /** Replaces the whole analog-mode mask in a single store. */
    fun setAnalogModes(value: Int) {
        analogModes = value
    }

    fun stop() {
        // This is cleared before the interrupt so that failures caused by the shutdown are not
        // reported to the listener.
        running = false
        session.cancelDiscSwap()
        thread.interrupt()
        try {
            // The wait is bounded, so stop returns after 2.5 s even if the thread is still
            // running. The caller's interrupt status is restored.
            thread.join(2500)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    override fun run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val track = try {
            createAudioTrack()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return
        } catch (error: Throwable) {
            if (running) listener.onPlayStationFailure(error)
            return
        }
        try {
            track.play()
            val nominalPeriodNs = Math.round(1.671514057433223E7)
            var nextDeadline = System.nanoTime()
            var windowStart = nextDeadline
            var windowFrames = 0L
            var missedFrames = 0L
            var lastReportedSwap: PlayStationDiscSwapState.Snapshot? = null
            while (running) {
                if (paused) {
                    track.pause()
                    Thread.sleep(16L)
                    // Restarting the deadline and the metrics window keeps a pause from counting
                    // as a late frame or lowering the measured rate.
                    nextDeadline = System.nanoTime()
                    windowStart = nextDeadline
                    windowFrames = 0L
                    continue
                }
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()

                // One synchronized read gives the frame a single consistent input snapshot.
                val input1: Int
                val input2: Int
                val stickInput1: Int
                val stickInput2: Int
                synchronized(this) {
                    input1 = port1
                    input2 = port2
                    stickInput1 = sticks1
                    stickInput2 = sticks2
                }
                session.runFrame(input1, input2, stickInput1, stickInput2, pixels, audio, frameResult)
                // Report the disc-swap snapshot only when it changed.
                val currentSwap = session.discSwapSnapshot()
                if (running && currentSwap != lastReportedSwap) {
                    listener.onPlayStationDiscSwap(currentSwap)
                    lastReportedSwap = currentSwap
                }
                // This is published after every frame, so analogMode reflects the last frame run.
                analogModes = frameResult[3]
                val frameCount = frameResult[2]
                if (frameCount > 0) {
                    // frameCount counts stereo frames, so twice as many shorts are written. A
                    // non-blocking write never stalls this thread, and whatever the track has no
                    // room for is dropped. Only a negative error code fails the run.
                    val written = track.write(audio, 0, frameCount * 2, AudioTrack.WRITE_NON_BLOCKING)
                    if (written < 0) throw IllegalStateException("PlayStation AudioTrack 写入失败：$written")
                }
                listener.onPlayStationFrame(pixels, frameResult[0], frameResult[1])
                windowFrames++
                nextDeadline += if (frameResult[4] > 0) {
                    // frameResult[4] is the frame length in ticks of a 33,868,800 Hz clock. For
                    // example, 564,480 ticks give 16,666,667 ns. Zero falls back to the nominal
                    // period of about 16.7 ms.
                    Math.round(1_000_000_000.0 * frameResult[4] / 33_868_800.0)
                } else {
                    nominalPeriodNs
                }
                val sleepNs = nextDeadline - System.nanoTime()
                if (sleepNs > 0L) {
                    Thread.sleep(sleepNs / 1_000_000L, (sleepNs % 1_000_000L).toInt())
                } else if (sleepNs < -nominalPeriodNs * 3L) {
                    missedFrames++
                    nextDeadline = System.nanoTime()
                }
                val now = System.nanoTime()
                val elapsed = now - windowStart
                // Metrics are reported once per window of at least one second. For example, 60
                // frames in 1.003 s report about 59.8 fps.
                if (elapsed >= 1_000_000_000L) {
                    val runtime = Runtime.getRuntime()
                    listener.onPlayStationMetrics(
                        windowFrames * 1_000_000_000.0 / elapsed, track.underrunCount, missedFrames,
                        runtime.totalMemory() - runtime.freeMemory(),
                    )
                    windowStart = now
                    windowFrames = 0L
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            if (running) listener.onPlayStationFailure(error)
        } finally {
            try {
                // A track that cannot pause is still flushed and released.
                track.pause()
            } catch (_: IllegalStateException) {
                // A track that cannot pause is still flushed and released.
            }
            track.flush()
            track.release()
        }
    }

    companion object {
        private fun createAudioTrack(): AudioTrack {
            val minimum = AudioTrack.getMinBufferSize(
                44_100,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            check(minimum > 0) { "设备不支持 PlayStation 原生音频：44100" }
            return AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(44_100)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build())
                .setBufferSizeInBytes(Math.max(minimum, 32_768))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        }
    }
}

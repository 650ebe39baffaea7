/*
 * Runs a PGM core on its own thread at a fixed frame period. Each frame feeds it sampled inputs,
 * streams its mono float audio to an AudioTrack and hands the pixels to a listener. Other threads
 * use the synchronized methods. Every pause change and stop bumps a generation counter, and the
 * loop drops audio and pixels from a generation that has changed.
 */
package com.lorbelio.fcemulator.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import kotlin.math.max

internal class PGMRunner(
    core: NativePGM?,
    listener: Listener?
) : Runnable {
    interface Listener {
        fun onPGMFrame(pixels: IntArray)
        fun onPGMFailure(error: Throwable)
    }

    private val core: NativePGM = requireNotNull(core) { "Missing PGM runtime" }

    private val listener: Listener = requireNotNull(listener) { "Missing PGM runtime" }

    private val thread: Thread

    private val frameInputs: PGMFrameInputs

    private var started = false

    @Volatile
    private var running = true

    @Volatile
    private var paused = false

    /**
     * The loop also reads this without the lock, to notice mid-frame that a pause or stop followed
     * its sampling.
     */
    @Volatile
    private var generation = 0L

    init {
        thread = Thread(this, "FCPGM-Android-Frame")
        frameInputs = PGMFrameInputs()
    }

    @Synchronized
    fun start() {
        check(!started && running) { "PGM runner cannot restart" }
        started = true
        thread.start()
    }

    @Synchronized
    fun setInputs(values: IntArray, coins: Int) {
        // Inputs that arrive while paused or stopped are ignored, not queued.
        if (running && !paused) frameInputs.update(values, coins)
    }

    @Synchronized
    fun setPaused(value: Boolean) {
        paused = value
        // The bump makes the loop flush audio and reset its deadline; clearing inputs also drops
        // queued coins.
        generation++
        if (value) frameInputs.clear()
    }

    fun saveState(): ByteArray? {
        return try { core.saveState() } catch (_: IllegalStateException) { null }
    }

    fun loadState(state: ByteArray?): Boolean {
        return try { core.loadState(state) } catch (_: IllegalStateException) { false }
    }

    fun stop(): Boolean {
        // If the thread never started, the core is closed here, because run will never close it.
        synchronized(this) {
            running = false
            generation++
            if (!started) {
                core.close()
                return true
            }
        }
        thread.interrupt()
        // A thread cannot join itself, so a call from the runner thread returns false after the
        // interrupt.
        if (Thread.currentThread() === thread) return false
        try {
            thread.join(2500L)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return !thread.isAlive
    }

    override fun run() {
        val pixels = IntArray(100352)
        val inputs = IntArray(4)
        val samples = FloatArray(2048)
        var track: AudioTrack? = null
        var deadline = System.nanoTime()
        var lastGeneration = -1L
        var failure: Throwable? = null
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val channel = AudioFormat.CHANNEL_OUT_MONO
            val encoding = AudioFormat.ENCODING_PCM_FLOAT
            val minimum =
                AudioTrack.getMinBufferSize(48000, channel, encoding)
            if (minimum <= 0) throw IllegalStateException("PGM mono float output unavailable")
            val created = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(48000)
                        .setChannelMask(channel)
                        .setEncoding(encoding)
                        .build()
                )
                .setBufferSizeInBytes(max(minimum, 16384))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track = created
            if (created.state != AudioTrack.STATE_INITIALIZED) {
                throw IllegalStateException("PGM audio initialization failed")
            }
            // Fixed frame period in nanoseconds.
            val period = 16_896_000L
            while (running) {
                var frameGeneration: Long
                var coinMask: Int
                // Generation and inputs are read together, so the sampled inputs belong to that
                // generation.
                synchronized(this) {
                    frameGeneration = generation
                    coinMask =
                        if (paused) 0
                        else frameInputs.sample(inputs)
                }
                // Stale queued audio is discarded and timing restarts from now, so no burst of
                // catch-up frames follows.
                if (lastGeneration != frameGeneration) {
                    created.pause()
                    created.flush()
                    deadline = System.nanoTime()
                    lastGeneration = frameGeneration
                }
                if (paused || frameGeneration != generation) {
                    Thread.sleep(8L)
                    continue
                }
                if (created.playState != AudioTrack.PLAYSTATE_PLAYING) created.play()
                // The returned count bounds the samples that are clamped and written.
                val floats = core.runFrame(inputs, coinMask, 0xFF, pixels, samples, null)
                PGMAudio.clip(samples, floats)
                var offset = 0
                // Non-blocking writes let the loop stop mid-frame. A full buffer returns 0 and
                // costs a 1 ms wait.
                while (offset < floats && running && !paused &&
                    frameGeneration == generation
                ) {
                    val written = created.write(
                        samples,
                        offset,
                        floats - offset,
                        AudioTrack.WRITE_NON_BLOCKING
                    )
                    if (written < 0) {
                        throw IllegalStateException("PGM audio write failed: $written")
                    }
                    offset += written
                    if (written == 0) Thread.sleep(1L)
                }
                // Delivering under the lock keeps setPaused and stop from landing between the
                // check and the callback.
                synchronized(this) {
                    if (running &&
                        !paused &&
                        frameGeneration == generation
                    ) {
                        listener.onPGMFrame(pixels)
                    }
                }
                // 16,896,000 ns per frame is about 59.19 frames per second. Falling more than
                // three periods (about 50.7 ms) behind resets the deadline instead of catching up.
                deadline += period
                val delay = deadline - System.nanoTime()
                if (delay > 0) {
                    Thread.sleep(delay / 1_000_000L, (delay % 1_000_000L).toInt())
                } else if (delay < -3 * period) {
                    deadline = System.nanoTime()
                }
            }
        } catch (_: InterruptedException) {
            // An interrupt, as sent by stop, ends the loop quietly and restores the flag.
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            failure = error
        } finally {
            try {
                // Errors that occur after stop are not passed to the listener.
                if (failure != null && running) listener.onPGMFailure(failure)
            } finally {
                // This runs even if the listener throws: the core is closed and the track is
                // paused, flushed and released.
                running = false
                core.close()
                if (track != null) {
                    try {
                        track.pause()
                        track.flush()
                    } finally {
                        track.release()
                    }
                }
            }
        }
    }
}

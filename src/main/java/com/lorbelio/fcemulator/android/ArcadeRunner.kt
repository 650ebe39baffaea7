/*
 * Runs an emulated arcade session one frame at a time on its own thread, paced to the session's
 * frame rate. UI-side setters write input state under the object lock. Each loop pass takes a
 * snapshot of that state under the same lock and passes analog values to the session according to
 * `controlProfile`. It then runs the frame, writes the audio without blocking, and hands the
 * pixels to the listener. Pausing makes the loop flush queued audio and restart its pacing and
 * metrics window. Call `start` once; `stop` ends the loop by clearing `running` and interrupting
 * the thread.
 */
package com.lorbelio.fcemulator.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process

/** Runs the arcade session's frame loop on a high-priority worker thread, streaming video to the listener and audio to an AudioTrack. */
class ArcadeRunner(private val session: ArcadeSession, private val listener: Listener) : Runnable {
    /**
     * All callbacks run on the frame thread. `onArcadeFrame` receives the same reused pixel array
     * every frame, so it must be read or copied before the callback returns.
     */
    interface Listener {
        fun onArcadeFrame(pixels: IntArray)
        fun onArcadeMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
        fun onArcadeFailure(error: Throwable)
        /**
         * Defaults to doing nothing. It is called only under control profile 9, and only when the
         * cursor differs from the last value reported.
         */
        fun onArcadeMahjongCursor(cursor: Int) = Unit
    }

    /**
     * Reused framebuffer of width×height pixels that `runFrame` fills each frame.
     */
    private val pixels = IntArray(session.width * session.height)
    /**
     * The audio write passes samples×2 shorts as interleaved stereo, so this buffer holds at most
     * 8192 sample pairs per frame.
     */
    private val audio = ShortArray(16384)
    private val thread = Thread(this, "FCArcade-Android-Frame")
    /**
     * Holds six input words copied by `setInputs`. A shorter incoming array leaves the trailing
     * entries as they were.
     */
    private val inputs = IntArray(6)
    private val startCoinSequencer = ArcadeStartCoinSequencer()
    private var steering = 0x80
    private var accelerator = 0
    private var brake = 0
    /**
     * Index player+0 is hand X, player+2 hand Y, player+4 the dial, and player+6 and player+8
     * track X and Y. The defaults put both hands at 0x80 and hand Y at 4.
     */
    private val aceAnalog = intArrayOf(0x80, 0x80, 4, 4, 0, 0, 0, 0, 0, 0)
    /**
     * These dial deltas are overwritten by the setters, not added up. The frame loop reads them
     * without clearing, so a delta is applied again every frame until it is set anew.
     */
    private val systemCDialDelta = IntArray(2)
    private val cps1DialDelta = IntArray(2)
    private val taitoF2DialDelta = IntArray(2)
    private val mahjongPad = ArcadeMahjongMapping.Pad()
    private var touchMahjongKeys = 0
    /**
     * Latches bits pressed since the last frame, so a touch that is released before the next frame
     * still reaches one frame.
     */
    private var touchMahjongEdges = 0
    /**
     * Starts at -1 so that the first profile-9 cursor value is always reported.
     */
    private var reportedMahjongCursor = -1
    /**
     * Stores x and y interleaved per player: player 0 uses indices 0–1 and player 1 uses 2–3.
     */
    private val lightGunAxes = FloatArray(4)
    /**
     * These flags are volatile because the loop reads them outside the lock.
     */
    @Volatile private var running = true
    @Volatile private var paused = false
    @Volatile private var discardQueuedAudio = false

    fun start() = thread.start()

    @Synchronized
    fun setPaused(value: Boolean) {
        // True only on a transition from running to paused, so repeated `setPaused(true)` calls do
        // not request another audio flush.
        val pausing = value && !paused
        paused = value
        if (value) {
            // Clears held touch keys so they are not still pressed when play resumes.
            touchMahjongKeys = 0
            touchMahjongEdges = 0
        }
        if (pausing) discardQueuedAudio = true
    }

    /** Pauses the frame loop and releases every held input. */
    @Synchronized
    fun suspendForMenu() {
        // The lock is reentrant, so calling the synchronized `setPaused` from here does not block.
        setPaused(true)
        java.util.Arrays.fill(inputs, 0)
        startCoinSequencer.reset()
        steering = 0x80
        accelerator = 0
        brake = 0
        // Restores the same defaults as the field initializer; the dial and track entries return
        // to zero.
        java.util.Arrays.fill(aceAnalog, 0)
        aceAnalog[0] = 0x80
        aceAnalog[1] = 0x80
        aceAnalog[2] = 4
        aceAnalog[3] = 4
        java.util.Arrays.fill(systemCDialDelta, 0)
        java.util.Arrays.fill(cps1DialDelta, 0)
        java.util.Arrays.fill(taitoF2DialDelta, 0)
        java.util.Arrays.fill(lightGunAxes, 0f)
        mahjongPad.release()
        touchMahjongKeys = 0
        touchMahjongEdges = 0
    }

    @Synchronized
    fun setTouchMahjongKeys(mask: Int) {
        // While paused, any mask counts as a release, and bits outside `session.mahjongKeys` are
        // dropped.
        val next = if (paused) 0 else mask and session.mahjongKeys
        // Adds only newly set bits. For example, previous 0b0101 and next 0b0110 add 0b0010 to the
        // edges.
        touchMahjongEdges = touchMahjongEdges or (touchMahjongKeys.inv() and next)
        touchMahjongKeys = next
    }

    @Synchronized
    fun setInputs(values: IntArray) {
        // The sequencer sees the raw values before they are copied.
        startCoinSequencer.update(values)
        System.arraycopy(values, 0, inputs, 0, minOf(values.size, inputs.size))
    }

    @Synchronized
    fun setOutRunAnalog(steering: Int, accelerator: Int, brake: Int) {
        // Steering stays within 0x20..0xe0, while the pedals use the full 0..0xff range.
        this.steering = clamp(steering, 0x20, 0xe0)
        this.accelerator = clamp(accelerator, 0, 0xff)
        this.brake = clamp(brake, 0, 0xff)
    }

    @Synchronized
    fun setAceAnalog(player: Int, handX: Int, handY: Int, dial: Int, trackX: Int, trackY: Int) {
        // Out-of-range player indices are ignored silently, as in the other per-player setters.
        if (player !in 0..1) return
        aceAnalog[player] = clamp(handX, 1, 0xff)
        aceAnalog[player + 2] = clamp(handY, 1, 7)
        aceAnalog[player + 4] = clamp(dial, 0, 9)
        aceAnalog[player + 6] = clamp(trackX, -0x8000, 0x7fff)
        aceAnalog[player + 8] = clamp(trackY, -0x8000, 0x7fff)
    }

    @Synchronized
    fun setSystemCDialDelta(player: Int, delta: Int) {
        if (player !in 0..1) return
        systemCDialDelta[player] = clamp(delta, -48, 48)
    }

    @Synchronized
    fun setCPS1DialDelta(player: Int, delta: Int) {
        if (player !in 0..1) return
        cps1DialDelta[player] = clamp(delta, -200, 200)
    }

    @Synchronized
    fun setLightGunAxes(player: Int, axisX: Float, axisY: Float) {
        if (player !in 0..1) return
        lightGunAxes[player * 2] = axisX
        lightGunAxes[player * 2 + 1] = axisY
    }

    @Synchronized
    fun setTaitoF2DialDelta(player: Int, delta: Int) {
        if (player !in 0..1) return
        // Bound the delta by the larger of the key and stick step sizes.
        val limit = maxOf(session.dialKeyTenths, session.dialStickTenths)
        taitoF2DialDelta[player] = clamp(delta, -limit, limit)
    }

    /**
     * Meant to be called from another thread. The join gives up after 2.5 s, so the frame thread
     * may still be running when this returns. An interrupt of the caller is restored, not
     * swallowed.
     */
    fun stop() {
        running = false
        // Wakes the loop from `Thread.sleep` so it leaves through the `InterruptedException`
        // handler.
        thread.interrupt()
        try {
            thread.join(2500)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    override fun run() {
        // Raises this thread's priority so frame pacing and audio writes are less likely to be
        // delayed.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var track: AudioTrack? = null
        try {
            // If creating the track fails, the error reaches `onArcadeFailure`, because `running`
            // is still true.
            val activeTrack = createAudioTrack(session.sampleRate)
            track = activeTrack
            activeTrack.play()
            // Frame period in nanoseconds; for example, 60 fps gives 16,666,667.
            val frameNanos = Math.round(1_000_000_000.0 / session.frameRate())
            var nextDeadline = System.nanoTime()
            var metricsStart = nextDeadline
            var frames = 0L
            var missedDeadlines = 0L
            while (running) {
                if (discardQueuedAudio) {
                    discardQueuedAudio = false
                    // The flush runs here because the loop thread owns the track; `play` at the
                    // next unpaused pass restarts it.
                    activeTrack.pause(); activeTrack.flush()
                }
                if (paused) {
                    // Polls every 16 ms. Resetting the deadline and the metrics window stops the
                    // loop from racing to catch up after resume and keeps paused time out of the
                    // fps figure.
                    Thread.sleep(16)
                    nextDeadline = System.nanoTime()
                    metricsStart = nextDeadline
                    frames = 0
                    continue
                }
                if (activeTrack.playState != AudioTrack.PLAYSTATE_PLAYING) activeTrack.play()
                val frameInputs: IntArray
                val currentSteering: Int
                val currentAccelerator: Int
                val currentBrake: Int
                val aceSnapshot: IntArray
                val dialDelta0: Int
                val dialDelta1: Int
                val gunAxes: FloatArray
                val mahjongMask: Int
                val mahjongCursorPosition: Int
                // Taking the snapshot under the lock gives each frame a consistent set of inputs.
                // The session calls below run outside the lock, so setters do not wait on
                // emulation.
                synchronized(this) {
                    frameInputs = startCoinSequencer.apply(inputs)
                    ArcadeMechanicalInputs.apply(session.controlProfile, frameInputs)
                    currentSteering = steering
                    currentAccelerator = accelerator
                    currentBrake = brake
                    aceSnapshot = aceAnalog.copyOf()
                    // Profile 5 reads the CPS1 deltas, profile 8 the Taito F2 deltas, and every
                    // other profile the System C array. Only profiles 3, 5 and 8 use them below.
                    val dialDeltas = when (session.controlProfile) {
                        5 -> cps1DialDelta
                        8 -> taitoF2DialDelta
                        else -> systemCDialDelta
                    }
                    dialDelta0 = dialDeltas[0]
                    dialDelta1 = dialDeltas[1]
                    gunAxes = lightGunAxes.copyOf()
                    if (session.controlProfile == 9) {
                        // Combines the pad step, driven by the first input word, with held touch
                        // keys and latched edges. The edges are cleared once consumed.
                        mahjongMask = mahjongPad.step(session.mahjongKeys, frameInputs[0])
                            .or(touchMahjongKeys).or(touchMahjongEdges)
                        touchMahjongEdges = 0
                        mahjongCursorPosition = mahjongPad.cursor
                    } else {
                        mahjongMask = 0
                        mahjongCursorPosition = -1
                    }
                }
                if (session.controlProfile == 9) {
                    session.setMahjongKeys(mahjongMask)
                    if (mahjongCursorPosition != reportedMahjongCursor) {
                        reportedMahjongCursor = mahjongCursorPosition
                        listener.onArcadeMahjongCursor(mahjongCursorPosition)
                    }
                }
                // Sends the snapshot to the session call for the profile. Profile 6 reuses the
                // OutRun steering and pedal values together with the first input word.
                if (session.controlProfile == 1) {
                    session.setOutRunAnalog(currentSteering, currentAccelerator, currentBrake)
                } else if (session.controlProfile == 2) {
                    session.setAceAttackerAnalog(aceSnapshot)
                } else if (session.controlProfile == 3) {
                    session.stepSystemCDial(dialDelta0, dialDelta1)
                } else if (session.controlProfile == 5) {
                    session.stepCPS1Dial(dialDelta0, dialDelta1)
                } else if (session.controlProfile == 8) {
                    session.stepTaitoF2Dial(dialDelta0, dialDelta1)
                } else if (session.controlProfile == 6) {
                    session.setGXRacing(currentSteering, currentAccelerator, currentBrake, frameInputs[0])
                } else if (session.controlProfile == 7) {
                    session.setLightGunControl(0, gunAxes[0], gunAxes[1])
                    session.setLightGunControl(1, gunAxes[2], gunAxes[3])
                }
                // Fills `pixels` and `audio` and returns the number of stereo sample pairs
                // produced.
                val samples = session.runFrame(frameInputs, pixels, audio)
                if (samples > 0) {
                    session.processPlaybackAudio(audio, samples)
                    // The write does not block, so audio buffering never stalls frame pacing. If
                    // it writes fewer shorts than requested, the rest is not retried.
                    val written = activeTrack.write(audio, 0, samples * 2,
                        AudioTrack.WRITE_NON_BLOCKING)
                    // A negative result is an error code; throwing sends it to `onArcadeFailure`.
                    if (written < 0) {
                        throw IllegalStateException("街机 AudioTrack 写入失败：$written")
                    }
                }
                listener.onArcadeFrame(pixels)
                frames++
                nextDeadline += frameNanos
                val sleepNanos = nextDeadline - System.nanoTime()
                if (sleepNanos > 0) {
                    Thread.sleep(sleepNanos / 1_000_000L, (sleepNanos % 1_000_000L).toInt())
                } else if (sleepNanos < -frameNanos * 3) {
                    // Resynchronize instead of accumulating unbounded lag.
                    missedDeadlines++
                    nextDeadline = System.nanoTime()
                }
                val now = System.nanoTime()
                // Reports about once per second. For example, 59 frames over 1.0e9 ns gives 59.0
                // fps. Memory is the JVM heap in use, total minus free.
                if (now - metricsStart >= 1_000_000_000L) {
                    val elapsed = now - metricsStart
                    val runtime = Runtime.getRuntime()
                    listener.onArcadeMetrics(
                        frames * 1_000_000_000.0 / elapsed,
                        activeTrack.underrunCount,
                        missedDeadlines,
                        runtime.totalMemory() - runtime.freeMemory()
                    )
                    frames = 0
                    metricsStart = now
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            // Errors raised after `stop` has cleared `running` are not reported.
            if (running) listener.onArcadeFailure(error)
        } finally {
            track?.apply {
                // `pause` can throw `IllegalStateException`; catching it lets `flush` and
                // `release` still run.
                try { pause() } catch (_: IllegalStateException) {}
                flush()
                release()
            }
        }
    }

    companion object {
        /**
         * Builds a 16-bit stereo PCM stream track for game audio. The buffer is 32 KiB, or the
         * device minimum when that is larger.
         */
        private fun createAudioTrack(sampleRate: Int): AudioTrack {
            val minimum = AudioTrack.getMinBufferSize(
                sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            // `getMinBufferSize` returns a non-positive code when it rejects the format.
            if (minimum <= 0) throw IllegalStateException("设备不支持街机音频格式：$minimum")
            return AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build())
                .setBufferSizeInBytes(maxOf(minimum, 32 * 1024))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        }

        /**
         * For example, `clamp(300, 0, 0xff)` gives 255 and `clamp(-5, 0, 0xff)` gives 0.
         */
        private fun clamp(value: Int, minimum: Int, maximum: Int) = Math.max(minimum, Math.min(maximum, value))
    }
}

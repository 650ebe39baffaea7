/*
 * Runs an emulation session on its own high-priority thread. Each pass of the loop pushes buffered
 * controller state into the session, runs it once, writes the returned audio to an AudioTrack,
 * passes any finished frame to the listener, and then sleeps so the session's tick counter keeps
 * pace with wall-clock time. Other threads deliver input through the synchronized setters, and a
 * button press stays latched until the session reports it consumed. BatteryFlushPolicy watches
 * persistent-media counters in the result array and decides when the listener is asked to store
 * exported media. Call start once; stop ends the loop and waits for the thread.
 */
package com.lorbelio.fcemulator.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer

class N64Runner(private val session: N64Session, private val listener: Listener) : Runnable {
    interface Listener {
        fun onN64Frame(pixels: ByteBuffer, width: Int, height: Int, aspect: Double): ByteBuffer
        fun onN64Metrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
        fun onN64MediaSettled(media: Map<N64Hardware.Medium, ByteArray>): Boolean
        fun onN64Failure(error: Throwable)
    }

    /**
     * latched holds buttons pressed since the session last consumed input, so a press released
     * before the next run still counts; revision increases on every new press or clear, which lets
     * run tell whether the port changed while the session was executing.
     */
    class Input(
        var buttons: Int = 0,
        var stickX: Int = 0,
        var stickY: Int = 0,
        var latched: Int = 0,
        var revision: Long = 0,
    )

    companion object {
        /**
         * If pacing falls more than 100 ms behind, the runner re-anchors instead of racing to
         * catch up; sleeps shorter than 2 ms are skipped.
         */
        private const val MAXIMUM_DEBT_NANOS = 100_000_000L
        private const val MINIMUM_LEAD_NANOS = 2_000_000L
    }

    /**
     * There is one Input per controller port, and setInput ignores any port outside this range.
     */
    private val inputs = Array(session.launch.controllers) { Input() }
    @Volatile private var running = true
    @Volatile private var paused = false
    @Volatile var stickAsDpad = false
    /**
     * When true, the next frame re-anchors the pacing clock, so time spent paused is not treated
     * as debt.
     */
    @Volatile private var pacingReset = true
    private var pixels = N64FrameBytes.allocate()
    private val audio = ShortArray(8192)
    /**
     * run reads these slots: 0 status, 1 frame-ready flag, 2–3 width and height, 4 aspect scaled
     * by a million, 5 sample count, 6 consumed-port bitmask, 7 tick deadline, 8–14
     * persistent-media counters, 15 completed-frame counter.
     */
    private val result = LongArray(17)
    private val battery = BatteryFlushPolicy()
    private val thread = Thread(null, this, "FCN64-Android-Frame", 8L * 1024 * 1024)

    fun start() = thread.start()
    fun setPaused(value: Boolean) { paused = value; pacingReset = true }
    @Synchronized fun setInput(port: Int, buttons: Int, stickX: Int, stickY: Int) {
        if (port in inputs.indices) inputs[port].let { input ->
            val rising = buttons and input.buttons.inv()
            input.latched = input.latched or rising
            if (rising != 0) input.revision++
            input.buttons = buttons
            input.stickX = stickX
            input.stickY = stickY
        }
    }

    @Synchronized fun clearInputs() {
        inputs.forEach {
            it.buttons = 0
            it.stickX = 0
            it.stickY = 0
            it.latched = 0
            it.revision++
        }
    }

    /**
     * The interrupt wakes any sleep in run. The call waits at most 4000 ms and returns false if
     * the thread is still alive; if the caller is interrupted while waiting, its interrupt flag is
     * restored.
     */
    fun stop(): Boolean {
        running = false
        thread.interrupt()
        try {
            thread.join(4000)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return !thread.isAlive
    }

    val hasUnsavedMedia: Boolean
        get() = battery.hasUnsavedWrites

    override fun run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        var track: AudioTrack? = null
        try {
            track = createTrack().also(AudioTrack::play)
            val revisions = LongArray(inputs.size)
            var lastFrame = -1L
            var lastDeadline = 0L
            var rollingFrames = 0L
            var rollingStart = System.nanoTime()
            var lastCompletedFrame = 0L
            var lateFrames = 0L
            var pausedMediaFlushed = false
            while (running) {
                // While paused, audio stops, pending media is flushed once per pause, the loop
                // polls every 16 ms, and the fps window restarts.
                if (paused) {
                    track.pause()
                    if (!pausedMediaFlushed && battery.hasUnsavedWrites) {
                        flush(battery.lastTick)
                        pausedMediaFlushed = true
                    }
                    Thread.sleep(16)
                    rollingStart = System.nanoTime()
                    rollingFrames = 0
                    continue
                } else pausedMediaFlushed = false
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
                // The revisions snapshot is taken under the same lock as the input copy, so the
                // later latch clear can detect presses that arrive during session.run.
                synchronized(this) {
                    inputs.forEachIndexed { index, input ->
                        revisions[index] = input.revision
                        val buttons = input.buttons or input.latched
                        // In this mode the stick is converted to d-pad button bits and the analog
                        // axes are sent as zero.
                        if (stickAsDpad) {
                            session.setInput(
                                index,
                                buttons or GamepadMapping.n64StickAsDpad(input.stickX, input.stickY),
                                0,
                                0,
                            )
                        } else {
                            session.setInput(index, buttons, input.stickX, input.stickY)
                        }
                    }
                }
                session.run(pixels, audio, result)
                val consumed = result[6].toInt()
                // A latch is cleared only for ports whose bit is set in consumed and whose
                // revision is unchanged since the snapshot; with consumed 0b01, only port 0 is
                // eligible, and a press made during the run survives to the next frame.
                if (consumed != 0) synchronized(this) {
                    inputs.forEachIndexed { index, input ->
                        if (consumed and (1 shl index) != 0 && input.revision == revisions[index]) {
                            input.latched = 0
                        }
                    }
                }
                val samples = result[5].toInt()
                if (samples > 0) {
                    // A non-blocking write means samples that do not fit in the track's free space
                    // are dropped rather than stalling emulation.
                    val written = track.write(audio, 0, samples, AudioTrack.WRITE_NON_BLOCKING)
                    if (written < 0) error("Nintendo 64 AudioTrack 写入失败：$written")
                }
                // The listener returns the buffer to use for the next frame, which allows buffers
                // to be swapped; an aspect value of 1_333_333 becomes 1.333333.
                if (result[1] != 0L) pixels = listener.onN64Frame(
                    pixels, result[2].toInt(), result[3].toInt(), result[4] / 1_000_000.0,
                )
                val completedFrames = result[15]
                // rollingFrames increases only when the completed-frame counter moves, so runs
                // that produce no new frame do not inflate the fps figure.
                if (completedFrames != 0L && completedFrames != lastCompletedFrame) {
                    rollingFrames++
                    lastCompletedFrame = completedFrames
                }
                val deadline = result[7]
                val persistentMedia = LongArray(7) { result[it + 8] }
                if (battery.observe(persistentMedia, deadline)) flush(deadline)
                val status = result[0]
                // Unsaved media is flushed before the error is raised, so battery data reaches the
                // listener even on a core failure.
                if (status != 0L) {
                    if (battery.hasUnsavedWrites) flush(deadline)
                    error(
                        "Nintendo 64 执行游戏失败（核心 $status）。当前使用自研 F3D/ABI1 原生兼容模式；不支持的任务会停止。\n\n停止位置：${session.terminalDetail()}",
                    )
                }
                val now = System.nanoTime()
                if (!pacingReset && lastFrame >= 0 && deadline >= lastFrame) {
                    // Ticks are converted at 187,500,000 per second; a 3,125,000-tick advance puts
                    // due 16,666,666 ns after the anchor. The anchor pair stays fixed between
                    // re-anchors, so drift does not accumulate.
                    val due = lastDeadline + ((deadline - lastFrame) * (1_000_000_000.0 / 187_500_000.0)).toLong()
                    val sleepNanos = due - now
                    // Being more than 100 ms late counts as a late frame and moves the anchor to
                    // now.
                    if (sleepNanos < -MAXIMUM_DEBT_NANOS) {
                        lateFrames++
                        lastFrame = deadline
                        lastDeadline = now
                    } else if (sleepNanos >= MINIMUM_LEAD_NANOS) {
                        Thread.sleep(sleepNanos / 1_000_000, (sleepNanos % 1_000_000).toInt())
                    }
                } else {
                    // The clock is anchored here on the first frame, after a pause, or when the
                    // deadline moves backwards.
                    pacingReset = false
                    lastFrame = deadline
                    lastDeadline = now
                }
                val finished = System.nanoTime()
                val elapsed = finished - rollingStart
                if (elapsed >= 1_000_000_000L) {
                    val runtime = Runtime.getRuntime()
                    // The fps figure is frames divided by elapsed seconds; 60 frames over 1.002e9
                    // ns gives about 59.88.
                    listener.onN64Metrics(
                        rollingFrames * 1_000_000_000.0 / elapsed, track.underrunCount, lateFrames,
                        runtime.totalMemory() - runtime.freeMemory(),
                    )
                    rollingStart = finished
                    rollingFrames = 0
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            // Errors raised after stop has cleared running are not reported as failures.
            if (running) listener.onN64Failure(error)
        } finally {
            // The track is paused, flushed and released on every exit path, including interruption
            // and errors.
            track?.run {
                try { pause() } catch (_: IllegalStateException) {}
                flush()
                release()
            }
        }
    }

    /**
     * Any exception from export or from the listener counts as a failed store, and the result goes
     * to the battery policy.
     */
    private fun flush(tick: Long) {
        val stored = runCatching {
            listener.onN64MediaSettled(session.exportMedia())
        }.getOrDefault(false)
        if (stored) battery.markWritten(tick) else battery.markFailed(tick)
    }

    private fun createTrack(): AudioTrack {
        // The format is 48 kHz stereo 16-bit PCM, and the buffer is at least 32 KiB even when the
        // device minimum is smaller.
        val minimum = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        if (minimum <= 0) error("设备不支持 Nintendo 64 原生音频：48000")
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(48000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setBufferSizeInBytes(maxOf(minimum, 32 * 1024))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /**
     * Times are in session ticks at 187,500,000 per second: settle 0.5 s is 93,750,000 ticks and
     * the maximum 5 s is 937,500,000 ticks.
     */
    class BatteryFlushPolicy(
        private val settleSeconds: Double = 0.5,
        private val maximumDelaySeconds: Double = 5.0,
    ) {
        private var generation: LongArray? = null
        private var lastChangeTick = 0L
        private var firstUnsavedTick = -1L
        var lastTick = 0L
            private set
        val hasUnsavedWrites: Boolean get() = firstUnsavedTick >= 0
        /** Returns true once changes have settled or the oldest unsaved change has waited too long. */
        fun observe(current: LongArray, tick: Long): Boolean {
            lastTick = tick
            val previous = generation
            val settle = (settleSeconds * 187_500_000).toLong()
            val maximum = (maximumDelaySeconds * 187_500_000).toLong()
            // The first observation only records a baseline and never requests a flush.
            if (previous == null) { generation = current.copyOf(); return false }
            if (!current.contentEquals(previous)) {
                generation = current.copyOf()
                lastChangeTick = tick
                if (firstUnsavedTick < 0) firstUnsavedTick = tick
                // While changes keep arriving, a flush is requested only once the oldest unsaved
                // change is past the maximum, so continuous writes still flush at least every 5 s.
                return tick - firstUnsavedTick >= maximum
            }
            // With no change this call, a flush is requested after a settle period of quiet.
            return firstUnsavedTick >= 0 &&
                (tick - lastChangeTick >= settle || tick - firstUnsavedTick >= maximum)
        }
        fun markWritten(tick: Long) {
            // If a change is newer than the stored tick, that change stays pending; otherwise
            // nothing is unsaved.
            firstUnsavedTick = if (lastChangeTick > tick) lastChangeTick else -1
        }
        /**
         * After a failure, both timers move up to tick, so the retry waits another full settle
         * period.
         */
        fun markFailed(tick: Long) {
            if (firstUnsavedTick < 0) firstUnsavedTick = tick
            lastChangeTick = maxOf(lastChangeTick, tick)
            firstUnsavedTick = maxOf(firstUnsavedTick, tick)
        }
    }
}

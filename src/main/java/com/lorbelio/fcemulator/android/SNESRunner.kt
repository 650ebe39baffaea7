/*
 * Runs an emulation session on one dedicated frame thread. Each loop pass drains queued commands,
 * runs one core frame with the latest two input words, writes that frame's stereo audio to a
 * streaming AudioTrack, hands the pixels to the listener and sleeps until the next deadline. Other
 * threads reach the session only through callOnFrameThread, which queues a FutureTask under
 * commandLock and waits for it, so session calls never overlap a frame. About once per second the
 * loop reports timing and memory metrics. Call start before any queued call; stop ends the loop
 * and cancels queued work.
 */
package com.lorbelio.fcemulator.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

class SNESRunner(
    private val session: SNESSession,
    private val listener: Listener,
) : Runnable {
    interface Listener {
        fun onSNESFrame(pixels: IntArray, width: Int, height: Int)
        fun onSNESMetrics(
            fps: Double,
            underruns: Int,
            missedDeadlines: Long,
            memoryBytes: Long,
            meanCoreMilliseconds: Double,
            p95CoreMilliseconds: Double,
            p99CoreMilliseconds: Double,
            worstCoreMilliseconds: Double,
        )
        fun onSNESFailure(error: Throwable)
    }

    private val thread = Thread(this, "FCSNES-Android-Frame")
    /**
     * Guards commands and every write to running, so a command can't be queued after the loop has
     * ended and cancelled the queue.
     */
    private val commandLock = Any()
    private val commands = ArrayDeque<FutureTask<*>>()
    @Volatile private var running = true
    @Volatile private var paused = false
    private var writtenFrames = 0L
    /**
     * Reused for every frame and passed to the listener as is, so the next frame overwrites what
     * the listener received.
     */
    private val pixels = IntArray(512 * 480)
    /**
     * Interleaved stereo: runFrame reports a frame count, and frames * 2 shorts are written, so
     * 8192 shorts hold 4096 frames.
     */
    private val audio = ShortArray(8192)
    /**
     * Twice the size of audio; each read is capped at stretched.size / 2 frames so a chunk fits.
     */
    private val stretched = ShortArray(audio.size * 2)
    private val stretcher = AudioTimeStretcher()
    /**
     * Given one tenth of the sample rate, e.g. 3200 at 32000 Hz.
     */
    private val slowdown = SlowdownAudioPolicy(session.sampleRate / 10L)
    /**
     * As run reads it after runFrame: [0] is the audio frame count, [1] the width and [2] the
     * height.
     */
    private val frameResult = IntArray(3)
    /**
     * Guarded by this object's monitor, shared by setInputs, suspendForMenu and the frame loop.
     */
    private val inputs = IntArray(2)

    fun start() {
        thread.start()
    }

    fun setPaused(value: Boolean) {
        paused = value
    }

    fun pausedForTesting(): Boolean = paused

    @Synchronized
    fun setInputs(values: IntArray) {
        // Copies only the first two values; a shorter array makes arraycopy throw.
        System.arraycopy(values, 0, inputs, 0, 2)
    }

    @Synchronized
    fun suspendForMenu() {
        paused = true
        // Clears held buttons so they are not still pressed when play resumes.
        inputs.fill(0)
    }

    /**
     * Each session call here is executed on the frame thread between frames and blocks the caller
     * until it finishes.
     */
    fun saveState(): ByteArray = callOnFrameThread {session.saveState()}
    fun capture(includeState: Boolean): SNESSession.Snapshot = callOnFrameThread {session.capture(includeState)}
    fun loadState(state: ByteArray): Boolean = callOnFrameThread {session.loadState(state)}
    fun loadWithLatestPersistence(state: ByteArray): Boolean = callOnFrameThread {session.loadWithLatestPersistence(state)}
    fun copyPersistence(): ByteArray? = callOnFrameThread {session.copyPersistence()}
    fun copyRealTimeClock(): ByteArray? = callOnFrameThread {session.copyRealTimeClock()}
    fun restorePersistence(data: ByteArray): Boolean = callOnFrameThread {session.restorePersistence(data)}

    fun stop() {
        // Cleared under commandLock so callOnFrameThread refuses new commands from this point.
        synchronized(commandLock) {running = false}
        thread.interrupt()
        try {
            // Skipped on the frame thread, where joining would just wait out the timeout on
            // itself.
            if (Thread.currentThread() != thread) thread.join(2500)
        } catch (interruption: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        // Cancels any commands the loop did not reach, so their callers stop waiting.
        cancelPendingCommands()
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var track: AudioTrack? = null
        try {
            val activeTrack = createAudioTrack(session.sampleRate)
            track = activeTrack
            activeTrack.play()
            // Nanoseconds per frame, e.g. 60 fps gives 16,666,667.
            val frameNanos = Math.round(1_000_000_000.0 / session.frameRate)
            var nextFrame = System.nanoTime()
            val performanceWindowNanos = 1_000_000_000L
            var frameWindowStarted = nextFrame
            var frameWindowCount = 0L
            var missedDeadlines = 0L
            val coreTimes = FrameDurationHistogram()
            while (running) {
                // Runs before the pause check, so queued saves and loads still complete while
                // paused.
                runPendingCommands()
                if (!running) break
                if (paused) {
                    activeTrack.pause()
                    Thread.sleep(16)
                    // Resets the schedule and the metrics window so that, on resume, the loop does
                    // not try to catch up and paused time is not counted as frames.
                    nextFrame = System.nanoTime()
                    frameWindowStarted = nextFrame
                    frameWindowCount = 0L
                    continue
                }
                if (activeTrack.playState != AudioTrack.PLAYSTATE_PLAYING) activeTrack.play()
                // Both values are read under one lock, so they come from the same setInputs call.
                val currentInputs = synchronized(this) {inputs[0] to inputs[1]}
                val coreStarted = System.nanoTime()
                session.runFrame(currentInputs.first, currentInputs.second, pixels, audio, frameResult)
                coreTimes.recordNanos(System.nanoTime() - coreStarted)
                writeAudio(activeTrack, frameResult[0], coreStarted, frameNanos)
                listener.onSNESFrame(pixels, frameResult[1], frameResult[2])
                frameWindowCount++
                nextFrame += frameNanos
                val waitNanos = nextFrame - System.nanoTime()
                // Splits the wait, e.g. 5,500,000 ns becomes 5 ms plus 500,000 ns.
                if (waitNanos > 0L) Thread.sleep(waitNanos / 1_000_000L, (waitNanos % 1_000_000L).toInt())
                else if (waitNanos < -frameNanos * 3) {
                    missedDeadlines++
                    nextFrame = System.nanoTime()
                }
                val now = System.nanoTime()
                val elapsed = now - frameWindowStarted
                // fps is frames divided by window seconds, e.g. 59 frames over 1.0 s gives 59.
                // missedDeadlines and coreTimes are not reset here, so they cover the whole run.
                if (elapsed >= performanceWindowNanos) {
                    val runtime = Runtime.getRuntime()
                    listener.onSNESMetrics(
                        frameWindowCount * 1_000_000_000.0 / elapsed,
                        activeTrack.underrunCount,
                        missedDeadlines,
                        runtime.totalMemory() - runtime.freeMemory(),
                        coreTimes.meanMilliseconds(),
                        coreTimes.percentileMilliseconds(0.95),
                        coreTimes.percentileMilliseconds(0.99),
                        coreTimes.worstMilliseconds(),
                    )
                    frameWindowStarted = now
                    frameWindowCount = 0L
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (failure: Throwable) {
            // Failures after stop has cleared running are not reported.
            if (running) listener.onSNESFailure(failure)
        } finally {
            // Waiting callers see their tasks cancelled and get an IllegalStateException.
            synchronized(commandLock) {running = false}
            cancelPendingCommands()
            track?.let {
                // Pause errors are ignored so that flush and release still run.
                try {it.pause()} catch (_: IllegalStateException) {}
                it.flush()
                it.release()
            }
        }
    }

    private fun writeAudio(track: AudioTrack, frames: Int, frameStarted: Long, frameNanos: Long) {
        // The head position is an unsigned 32-bit frame count; the mask turns a negative Int such
        // as -1 into 4,294,967,295.
        val played = track.playbackHeadPosition.toLong() and 0xffff_ffffL
        // Frames written but not yet played, never below zero. The policy uses this count to
        // choose a stretch ratio.
        val buffered = maxOf(0L, writtenFrames - played)
        val ratio = slowdown.update(frameStarted, frameNanos, buffered)
        if (slowdown.stretching()) {
            if (slowdown.justStarted()) stretcher.reset()
            if (frames > 0) stretcher.process(audio, frames, ratio)
            while (stretcher.availableFrames() > 0) {
                val requested = minOf(stretcher.availableFrames(), stretched.size / 2)
                val ready = stretcher.read(stretched, requested)
                // Writes never block. The track may take fewer shorts than offered; written counts
                // shorts, so half of it is frames.
                val written = track.write(stretched, 0, ready * 2, AudioTrack.WRITE_NON_BLOCKING)
                if (written < 0) throw IllegalStateException("Super NES AudioTrack 写入失败：$written")
                writtenFrames += (written / 2).toLong()
                // A short write stops draining, and the remaining frames stay in the stretcher for
                // the next call.
                if (written < ready * 2) break
            }
            return
        }
        // When stretching ends, the stretcher's remaining tail is written once before the raw path
        // resumes, and its write result is not checked for errors.
        if (slowdown.justStopped()) {
            stretcher.flush()
            val tailFrames = stretcher.read(stretched, minOf(stretcher.availableFrames(), stretched.size / 2))
            if (tailFrames > 0) {
                val tailWritten = track.write(stretched, 0, tailFrames * 2, AudioTrack.WRITE_NON_BLOCKING)
                if (tailWritten > 0) writtenFrames += (tailWritten / 2).toLong()
            }
            stretcher.reset()
        }
        if (frames > 0) {
            // Raw path: frames the track does not accept here are not retried.
            val written = track.write(audio, 0, frames * 2, AudioTrack.WRITE_NON_BLOCKING)
            if (written < 0) throw IllegalStateException("Super NES AudioTrack 写入失败：$written")
            writtenFrames += (written / 2).toLong()
        }
    }

    fun audioStretchRatioForTesting(): Double = slowdown.ratio()

    private fun runPendingCommands() {
        while (true) {
            // Takes one command under the lock but runs it outside, so other threads can queue
            // work meanwhile. FutureTask keeps the command's exceptions in its future, so the loop
            // continues.
            val command = synchronized(commandLock) {commands.pollFirst()} ?: return
            command.run()
        }
    }

    private fun cancelPendingCommands() {
        synchronized(commandLock) {
            // cancel(false) does not interrupt, and a caller blocked in get receives a
            // CancellationException.
            while (true) commands.pollFirst()?.cancel(false) ?: break
        }
    }

    private fun <T> callOnFrameThread(operation: () -> T): T {
        // On the frame thread, the operation runs directly, because queuing it and waiting would
        // wait on itself. Checked exceptions are wrapped as IllegalStateException.
        if (Thread.currentThread() == thread) {
            return try {operation()} catch (failure: RuntimeException) {throw failure} catch (failure: Error) {throw failure} catch (failure: Exception) {throw IllegalStateException(failure)}
        }
        val command = FutureTask(Callable {operation()})
        synchronized(commandLock) {
            // Checked under the same lock that stop and the finally block use, so the task can't
            // be stranded in the queue.
            if (!running || !thread.isAlive) throw IllegalStateException("Super NES 帧线程未运行")
            commands.addLast(command)
        }
        return try {
            command.get()
        } catch (interruption: InterruptedException) {
            // A command not yet started is skipped, and the interrupt flag is restored for the
            // caller.
            command.cancel(false)
            Thread.currentThread().interrupt()
            throw IllegalStateException("等待 Super NES 帧线程时中断", interruption)
        } catch (cancelled: CancellationException) {
            throw IllegalStateException("Super NES 帧线程已经停止", cancelled)
        } catch (failure: ExecutionException) {
            // Rethrows unchecked failures from the operation as they are and wraps checked ones,
            // matching the direct path.
            val cause = failure.cause
            when (cause) {
                is RuntimeException -> throw cause
                is Error -> throw cause
                else -> throw IllegalStateException(cause)
            }
        }
    }

    companion object {
        private fun createAudioTrack(sampleRate: Int): AudioTrack {
            val minimum = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // A value of zero or below means the track configuration is rejected.
            if (minimum <= 0) throw IllegalStateException("设备不支持 Super NES 原生音频：$sampleRate")
            // 32 KiB is 8192 stereo 16-bit frames, about 256 ms at 32000 Hz; the device minimum
            // wins if it is larger.
            val targetBytes = 32 * 1024
            return AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build()
                )
                .setBufferSizeInBytes(maxOf(minimum, targetBytes))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        }

    }
}

/*
 * Runs emulation on a dedicated thread that, for each frame, copies the latest controller state
 * under this object's lock, asks the session to fill the shared pixel, audio and result buffers,
 * streams the audio to an AudioTrack and hands the pixels to the listener. Pacing follows the
 * number of audio frames produced, or the session's nominal frame rate when there are none, and
 * once per second the listener gets fps, underrun, deadline and memory figures. Call start once to
 * begin. stop clears the running flag, cancels any disc swap, interrupts the thread and waits up
 * to 2.5 seconds. Every listener callback runs on the frame thread.
 */
package com.lorbelio.fcemulator.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process

/** Sega Saturn 专用帧线程。 */
class SaturnRunner(private val session: SaturnSession, private val listener: Listener) : Runnable {
  interface Listener {
    fun onSaturnFrame(pixels: IntArray, width: Int, height: Int)
    fun onSaturnDiscSwap(snapshot: PlayStationDiscSwapState.Snapshot) {}
    fun onSaturnMetrics(fps: Double, underruns: Int, missedDeadlines: Long, memoryBytes: Long)
    fun onSaturnFailure(error: Throwable)
  }

  /**
   * Buffers reused every frame; the session writes into them, and frameResult index 0 and 1 are
   * read as width and height and index 2 as the count of stereo audio frames now in audio.
   */
  private val pixels = IntArray(512 * 704)
  private val audio = ShortArray(4096 * 2)
  private val frameResult = IntArray(9)
  private val thread = Thread(this, "FCSaturn-Android-Frame")
  /**
   * Volatile because callers on other threads write these flags while the loop reads them without
   * locking.
   */
  @Volatile private var running = true
  @Volatile private var paused = false
  /**
   * Guarded by this object's monitor; 0x8080 is the same default that suspendForMenu restores.
   */
  private var pad1 = 0
  private var pad2 = 0
  private var analog1 = 0x8080
  private var analog2 = 0x8080

  fun start() = thread.start()
  fun setPaused(value: Boolean) { paused = value }

  @Synchronized
  fun setInputs(first: Int, second: Int, firstAnalog: Int, secondAnalog: Int) {
    pad1 = first; pad2 = second; analog1 = firstAnalog; analog2 = secondAnalog
  }

  /**
   * Pauses and clears all inputs under the same lock the loop reads them with, so the loop never
   * sees a half-reset set of values.
   */
  @Synchronized
  fun suspendForMenu() {
    paused = true
    pad1 = 0
    pad2 = 0
    analog1 = 0x8080
    analog2 = 0x8080
  }

  fun stop() {
    // Cleared first so any exception the interrupt causes inside run is not reported as a failure,
    // since run checks running before calling onSaturnFailure.
    running = false
    session.cancelDiscSwap()
    thread.interrupt()
    try { thread.join(2500) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
  }

  override fun run() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    val track = try {
      createAudioTrack()
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
      return
    } catch (failure: Throwable) {
      if (running) listener.onSaturnFailure(failure)
      return
    }
    try {
      track.play()
      var nextNs = System.nanoTime()
      // At 60 frames per second this is 16,666,667 ns.
      val nominalFrameNs = Math.round(1_000_000_000.0 / session.frameRate)
      var frames = 0L
      var startedNs = nextNs
      var missedDeadlines = 0L
      var lastDiscSwap: PlayStationDiscSwapState.Snapshot? = null
      while (running) {
        // While paused, the track is paused and the pacing clock and fps counters restart, so
        // resuming neither races to catch up nor reports a low rate.
        if (paused) {
          track.pause()
          Thread.sleep(16)
          nextNs = System.nanoTime(); startedNs = nextNs; frames = 0
          continue
        }
        if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
        val p1: Int; val p2: Int; val a1: Int; val a2: Int
        // Reads all four inputs in one locked step so a concurrent setInputs cannot mix old and
        // new values.
        synchronized(this) { p1 = pad1; p2 = pad2; a1 = analog1; a2 = analog2 }

        session.runFrame(p1, p2, a1, a2, pixels, audio, frameResult)
        val discSwap = session.discSwapSnapshot()
        // The first frame always reports, because lastDiscSwap starts null, and after that only
        // changed snapshots are passed on.
        if (running && discSwap != lastDiscSwap) {
          lastDiscSwap = discSwap
          listener.onSaturnDiscSwap(discSwap)
        }
        val audioFrames = frameResult[2]
        if (audioFrames > 0) {
          // audio holds interleaved stereo, so the short count is twice the frame count; a
          // non-blocking write may take fewer shorts, and only a negative error code fails.
          val written = track.write(audio, 0, audioFrames * 2, AudioTrack.WRITE_NON_BLOCKING)
          if (written < 0) throw IllegalStateException("Sega Saturn AudioTrack 写入失败：$written")
        }
        listener.onSaturnFrame(pixels, frameResult[0], frameResult[1])
        frames++
        val audioFrameNs = Math.round(audioFrames * 1_000_000_000.0 / 44_100).takeIf { audioFrames > 0 } ?: nominalFrameNs
        nextNs += audioFrameNs
        val sleep = nextNs - System.nanoTime()
        if (sleep > 0) {
          // Splits the wait into milliseconds and leftover nanoseconds, so 5,500,000 ns becomes 5
          // ms plus 500,000 ns.
          Thread.sleep(sleep / 1_000_000, (sleep % 1_000_000).toInt())
        } else if (sleep < -nominalFrameNs * 3) {
          missedDeadlines++
          nextNs = System.nanoTime()
        }

        val now = System.nanoTime()
        val elapsed = now - startedNs
        // For example, 59 frames over 1,000,000,000 ns report 59.0 fps.
        if (elapsed >= 1_000_000_000L) {
          val runtime = Runtime.getRuntime()
          listener.onSaturnMetrics(
            frames * 1_000_000_000.0 / elapsed,
            track.underrunCount,
            missedDeadlines,
            runtime.totalMemory() - runtime.freeMemory()
          )
          frames = 0L
          startedNs = now
        }
      }
    } catch (_: InterruptedException) {
      // An interrupt ends the loop quietly; the flag is restored for the caller.
      Thread.currentThread().interrupt()
    } catch (failure: Throwable) {
      if (running) listener.onSaturnFailure(failure)
    } finally {
      // pause can throw IllegalStateException for a track in a bad state; it is ignored so that
      // flush and release still run.
      try { track.pause() } catch (_: IllegalStateException) {}
      track.flush()
      track.release()
    }
  }

  companion object {
    /**
     * Fails when the device reports no buffer size for 44.1 kHz 16-bit stereo; otherwise the
     * buffer is at least 32,768 bytes, which is 8,192 stereo frames, about 186 ms.
     */
    private fun createAudioTrack(): AudioTrack {
      val channelMask = AudioFormat.CHANNEL_OUT_STEREO
      val minimum = AudioTrack.getMinBufferSize(44_100, channelMask, AudioFormat.ENCODING_PCM_16BIT)
      if (minimum <= 0) {
        throw IllegalStateException("设备不支持 Sega Saturn 原生音频：44100")
      }
      return AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setSampleRate(44_100)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(channelMask)
            .build()
        )
        .setBufferSizeInBytes(maxOf(minimum, 16384 * 2))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
    }
  }
}

/*
 * Drives an Atari2600Session one frame at a time on the EmulatorFrameRunner base, feeding it
 * digital masks and paddle positions and forwarding frames, audio and metrics. Other threads call
 * the synchronized setters. runOneFrame snapshots inputs under the same lock, then runs the
 * session outside it, so a slow frame does not block input calls.
 */
package com.lorbelio.fcemulator.android

class Atari2600Runner(
    private val session: Atari2600Session,
    private val paddleConnectedMask: Int,
    private val listener: Listener
) : EmulatorFrameRunner("FCAtari2600-Android-Frame") {
    interface Listener {
        fun onAtari2600Frame(pixels: IntArray, width: Int, height: Int)
        fun onAtari2600Metrics(
            fps: Double,
            underruns: Int,
            missedDeadlines: Long,
            memoryBytes: Long
        )
        fun onAtari2600Failure(error: Throwable)
    }

    /**
     * Reused for every frame; the listener receives this same array instance each time.
     */
    private val pixels = IntArray(43_840)
    /**
     * The session fills width and height in the first two entries; the third entry goes to
     * writeStereo.
     */
    private val result = IntArray(3)
    private val inputs = AtariInputLatch(2, 0x0C00.inv())
    private val paddles = Atari2600PaddleInput()

    @Synchronized
    fun setPlayer(player: Int, mask: Int) {
        inputs.set(player, mask)
    }

    @Synchronized
    fun setPaddles(player: Int, first: Int, second: Int) {
        paddles.setAbsolute(player, first, second)
    }

    @Synchronized
    fun setPaddleAxes(player: Int, first: Float, second: Float) {
        paddles.setAxes(player, first, second)
    }

    @Synchronized
    fun setPaddleMotion(player: Int, first: Float, second: Float, hat: Float) {
        paddles.setAxes(player, first, second)
        paddles.setHat(player, hat)
    }

    @Synchronized
    fun setPaddleDirections(player: Int, left: Boolean, right: Boolean) {
        paddles.setDigital(player, left, right)
    }

    @Synchronized
    fun releasePaddles(player: Int) = paddles.release(player)

    @Synchronized
    fun suspendForMenu() {
        // Pausing comes first, then both players' paddles are released, so no held direction
        // resumes when play continues.
        setPaused(true)
        for (player in 0..1) paddles.release(player)
        inputs.clear(0x0C00)
    }

    override fun sampleRate(): Int = session.sampleRate

    override fun frameRate(): Double = session.frameRate

    override fun runOneFrame() {
        val playerMasks: IntArray
        val paddleAxes: IntArray
        synchronized(this) {
            playerMasks = inputs.consume()
            paddleAxes = paddles.advanceFrame()
        }
        // paddleConnectedMask is passed unchanged on every frame, together with the positions of
        // all four paddles.
        session.runFrame(
            playerMasks, paddleAxes, paddleConnectedMask,
            pixels, audio, result
        )
        writeStereo(result[2])
        listener.onAtari2600Frame(pixels, result[0], result[1])
    }

    override fun onMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long
    ) = listener.onAtari2600Metrics(fps, underruns, missedDeadlines, memoryBytes)

    override fun onFailure(error: Throwable) = listener.onAtari2600Failure(error)

    override fun audioUnsupportedMessage(): String = "设备不支持 Atari 2600 原生音频："

    override fun audioWriteFailedMessage(): String = "Atari 2600 AudioTrack 写入失败："
}

/*
 * Wraps one native PGM session in a closeable object that owns its native handle. The constructor
 * validates the launch configuration and creates the session. runFrame checks the inputs and
 * buffer sizes before calling the native run, and saveState and loadState act on the live handle.
 * runFrame, saveState, loadState and close are synchronized on the instance, so they never
 * overlap. After close destroys the session and zeroes the handle, runFrame, saveState and
 * loadState throw IllegalStateException instead of passing a zero handle to native code.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

internal class NativePGM(
    gamePath: String?,
    biosPath: String?,
    driver: String?,
    calendar: ByteArray?,
    region: Int
) : AutoCloseable {
    companion object {
        init {
            System.loadLibrary("fcnes_jni")
        }

        const val WIDTH = 448
        const val HEIGHT = 224
        const val SAMPLE_RATE = 48000
        /**
         * These are indices into the optional timings array of runFrame, which must hold exactly
         * TIMING_COUNT = 3 entries when given.
         */
        const val FRAME_TIME = 0
        const val EXTRACT_TIME = 1
        const val JNI_COPY_TIME = 2
        const val TIMING_COUNT = 3

        @JvmStatic external fun identifyGame(path: String): String?
        @JvmStatic external fun validateBIOS(path: String)
        @JvmStatic external fun displayRotation(driver: String): Int
        @JvmStatic private external fun create(
            game: String,
            bios: String,
            driver: String,
            calendar: ByteArray,
            region: Int
        ): Long
        @JvmStatic private external fun destroy(handle: Long)
        @JvmStatic private external fun run(
            handle: Long,
            players: IntArray,
            service: Int,
            dip: Int,
            pixels: IntArray,
            audio: FloatArray,
            timings: LongArray?
        ): Int
        @JvmStatic private external fun saveState(handle: Long): ByteArray?
        @JvmStatic private external fun loadState(handle: Long, state: ByteArray): Boolean
    }

    /**
     * A value of zero means there is no live session; init sets the handle and close clears it.
     */
    private var handle: Long = 0L

    init {
        // Paths and driver must be present, calendar must be exactly 8 bytes, and region must be
        // in 0..4. A failure throws before any native session is created.
        if (
            gamePath == null ||
            biosPath == null ||
            driver == null ||
            calendar == null ||
            calendar.size != 8 ||
            region !in 0..4
        ) {
            throw IllegalArgumentException("Invalid PGM launch configuration")
        }
        handle = create(
            gamePath,
            biosPath,
            driver,
            calendar,
            region
        )
        // The native create reports failure as a zero handle, which is turned into an exception,
        // so construction never yields an object without a session.
        if (handle == 0L) {
            throw IllegalStateException("PGM session creation failed")
        }
    }

    /**
     * This convenience form skips timing collection by forwarding null timings.
     */
    fun runFrame(
        players: IntArray,
        service: Int,
        dip: Int,
        pixels: IntArray,
        audio: FloatArray
    ): Int = runFrame(players, service, dip, pixels, audio, null)

    @Synchronized
    fun runFrame(
        players: IntArray?,
        service: Int,
        dip: Int,
        pixels: IntArray?,
        audio: FloatArray?,
        timings: LongArray?
    ): Int {
        if (handle == 0L) {
            throw IllegalStateException("PGM session is closed")
        }
        // pixels needs at least 448 × 224 = 100,352 entries and audio at least 2048 floats.
        // service and dip must each fit in one byte, and players needs exactly four masks.
        if (
            players == null ||
            players.size != 4 ||
            service !in 0..255 ||
            dip !in 0..255 ||
            pixels == null ||
            pixels.size < WIDTH * HEIGHT ||
            audio == null ||
            audio.size < 2048 ||
            (timings != null && timings.size != TIMING_COUNT)
        ) {
            throw IllegalArgumentException("Invalid PGM frame buffers or inputs")
        }
        // Each player mask carries nine input bits.
        for (player in players) {
            // 0x1ff.inv() keeps every bit above bit 8, so a mask of 0x1ff passes and 0x200 throws.
            if (player and 0x1ff.inv() != 0) {
                throw IllegalArgumentException("Invalid PGM player mask")
            }
        }
        return run(
            handle,
            players,
            service,
            dip,
            pixels,
            audio,
            timings
        )
    }

    /**
     * Whatever native saveState returns is passed through, so the result may be null; a closed
     * session throws first.
     */
    @Synchronized
    fun saveState(): ByteArray? = saveState(handle.takeIf { it != 0L } ?: throw IllegalStateException("PGM session is closed"))

    @Synchronized
    fun loadState(state: ByteArray?): Boolean {
        // The closed check runs first, so a closed session throws even for a null state. An open
        // session returns false for a null state without calling native code.
        val current = handle.takeIf { it != 0L } ?: throw IllegalStateException("PGM session is closed")
        return state != null && loadState(current, state)
    }

    @Synchronized
    override fun close() {
        // Because of the zero check, a second close does nothing. The lock also keeps close from
        // destroying the session in the middle of a running frame.
        if (handle != 0L) {
            destroy(handle)
            handle = 0L
        }
    }
}

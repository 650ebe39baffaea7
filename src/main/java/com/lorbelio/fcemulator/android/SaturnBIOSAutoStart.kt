/*
 * Per-frame watcher that decides once, after arm, when to report a press. observe must be called
 * every frame with that frame's elapsed seconds. It fires only after the master PC has stayed in
 * BIOS ROM for TAKEOVER_FRAMES frames in a row, discAuth is 4, the tray is closed and the
 * data-sector count has held still for QUIET_SECONDS. It then stops watching, counts the press and
 * keeps holdsReset true for HOLD_FRAMES further calls; after WINDOW_SECONDS of watching it gives
 * up silently.
 */
package com.lorbelio.fcemulator.android

class SaturnBIOSAutoStart {
    var isWatching = false
        private set
    var presses = 0
        private set
    val holdsReset get() = holdLeft > 0
    private var elapsed = 0.0
    private var lastData = null as Long?
    private var quiet = 0.0
    private var romRun = 0
    private var tookOver = false
    private var holdLeft = 0

    fun arm() {
        isWatching = true
        tookOver = false
        romRun = 0
        quiet = 0.0
        elapsed = 0.0
        lastData = null
    }

    fun cancel() {
        isWatching = false
        holdLeft = 0
    }

    fun observe(
        dataSectors: Long,
        discAuth: Int,
        trayOpen: Boolean,
        masterPC: Int,
        seconds: Double,
    ): Boolean {
        // The hold counts down on every call, even after watching has stopped.
        if (holdLeft > 0) holdLeft--
        if (!isWatching) return false
        // NaN, infinite, zero or negative frame times add nothing to either timer.
        if (!seconds.isInfinite() && !seconds.isNaN() && seconds > 0) elapsed += seconds
        if (elapsed >= WINDOW_SECONDS) {
            isWatching = false
            return false
        }

        // Any frame outside BIOS ROM resets the run, but tookOver stays latched once it has been
        // reached.
        romRun = if (inBIOSROM(masterPC)) romRun + 1 else 0
        if (romRun >= TAKEOVER_FRAMES) tookOver = true
        // A changed sector count or an open tray restarts the quiet timer.
        if (lastData == null || lastData != dataSectors || trayOpen) {
            lastData = dataSectors
            quiet = 0.0
        } else if (!seconds.isInfinite() && !seconds.isNaN() && seconds > 0) quiet += seconds

        if (!tookOver || trayOpen || discAuth != 4 || quiet < QUIET_SECONDS) return false
        isWatching = false
        holdLeft = HOLD_FRAMES
        presses++
        return true
    }

    companion object {
        const val WINDOW_SECONDS = 40.0
        const val TAKEOVER_FRAMES = 10
        const val QUIET_SECONDS = 2.0
        const val HOLD_FRAMES = 10

        /**
         * The top three address bits are masked off, so 0x20001000 becomes 0x1000 and counts as
         * BIOS ROM, since it is below 0x80000.
         */
        @JvmStatic fun inBIOSROM(pc: Int) = (pc.toLong() and 0x1FFFFFFFL).toInt() < 0x80000
    }
}

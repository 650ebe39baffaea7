/*
 * Owns one native Sega Saturn core instance through `handle` and drives it one frame at a time.
 * The constructor builds the core with the disc, hardware options and a clamped wall-clock date.
 * `runFrame` feeds mouse or gun input, runs the native frame and reads counters from `result`. It
 * uses those counters to track save-memory writes and to drive BIOS auto-start and disc-swap
 * timing. Session calls are serialized on the instance lock. Pointer state has its own
 * `pointerLock`, so touch handlers can update it without waiting for a frame. Native calls are
 * preceded by `ensureOpen`.
 */
package com.lorbelio.fcemulator.android

import java.util.Calendar

class SaturnSession @JvmOverloads constructor(
    bios: ByteArray,
    discPath: String,
    @JvmField val hardware: SaturnHardware,
    drive: Int = 0,
    controller: SaturnGamepad.Controller = SaturnGamepad.Controller.PAD,
    clock: Calendar = Calendar.getInstance(),
) : EmulatorSession() {
    @JvmField
    val frameRate = if (hardware.isPAL) 49.92012779552716 else 59.82610573369783

    /**
     * Volatile because the pointer methods read it under `pointerLock` only, not the session lock.
     */
    @Volatile
    var controller = controller
        private set
    @JvmField
    val analogPadMode: Int
    @JvmField
    val peripherals: String
    /**
     * One entry per controller port; the touch-facing methods update only port 0.
     */
    private val pointer = arrayOf(SaturnPointerInput(), SaturnPointerInput())
    private val pointerLock = Any()
    /**
     * Scratch buffer of five values filled by `take` and passed to `nativeSetPointer`; it is used
     * only inside the synchronized `runFrame`.
     */
    private val pointerFrame = IntArray(5)
    private val discSwap: PlayStationDiscSwapState
    /**
     * Adapter that lets `discSwap` query and drive the native tray. Opening the lid also arms BIOS
     * auto-start.
     */
    private val swapDrive = object : PlayStationDiscSwapState.Drive {
        override fun discCount() = NativeSaturn.nativeDiscCount(handle)
        override fun discIndex() = NativeSaturn.nativeDiscIndex(handle)
        override fun openLid() = NativeSaturn.nativeOpenTray(handle).also { if (it) autoStart.arm() }
        override fun closeLid(target: Int) = NativeSaturn.nativeCloseTray(handle, target)
    }
    /**
     * Incremented from bit flags in `result[3]` after each frame.
     */
    private var backupWrites = 0L
    private var cartWrites = 0L
    private var restoredBackup = false
    private var restoredCart = false
    private val autoStart = SaturnBIOSAutoStart()

    init {
        // The year is clamped to 1994..2099 and the second is capped at 59. For example, a clock
        // year of 2150 becomes 2099, and a leap second 60 becomes 59. The month is +1 because
        // `Calendar` months start at 0.
        val fields = intArrayOf(
            clock.get(Calendar.YEAR).coerceIn(1994, 2099),
            clock.get(Calendar.MONTH) + 1,
            clock.get(Calendar.DAY_OF_MONTH),
            clock.get(Calendar.HOUR_OF_DAY),
            clock.get(Calendar.MINUTE),
            clock.get(Calendar.SECOND).coerceAtMost(59),
        )
        handle = NativeSaturn.nativeCreate(
            bios, discPath, hardware.areaCode, hardware.coreCart,
            hardware.coreCPUCache, drive, controller.device, fields,
        )
        // A zero handle means native creation failed; no later call may run on it.
        if (handle == 0L) throw IllegalStateException("无法启动 Sega Saturn 游戏")
        analogPadMode = NativeSaturn.nativeAnalogPadMode(handle)
        peripherals = NativeSaturn.nativePeripherals(handle)
        // Built only after `handle` exists because its initial count and index come from the
        // native core.
        discSwap = PlayStationDiscSwapState(swapDrive.discCount(), swapDrive.discIndex())
    }

    @Synchronized
    fun runFrame(
        pad1: Int, pad2: Int, analog1: Int, analog2: Int,
        pixels: IntArray, audio: ShortArray, result: IntArray,
    ) {
        ensureOpen()
        // Pointer devices need their accumulated motion and buttons pushed per port before the
        // frame runs.
        if (controller == SaturnGamepad.Controller.MOUSE || controller == SaturnGamepad.Controller.GUN) {
            for (index in 0..1) {
                // The lock covers only `take`, so UI threads are blocked for the copy but not for
                // the native call.
                synchronized(pointerLock) {
                    pointer[index].take(controller.device, if (index == 0) pad1 else pad2,
                        if (index == 0) analog1 else analog2, pointerFrame)
                }
                NativeSaturn.nativeSetPointer(handle, index, pointerFrame[0], pointerFrame[1],
                    pointerFrame[2], pointerFrame[3], pointerFrame[4])
            }
        }
        NativeSaturn.nativeRunFrame(handle, pad1, pad2, analog1, analog2,
            autoStart.holdsReset, pixels, audio, result)
        val writes = result[3]
        // Bit 1 marks a backup-RAM write and bit 2 a cart write; `writes = 3` counts both.
        if (writes and 1 != 0) backupWrites++
        if (writes and 2 != 0) cartWrites++
        val audioFrames = result[2]
        // Audio frames divided by 44100 give seconds, so 735 frames is about 0.0167 s; with no
        // audio, one video frame's time is used.
        val audioDuration = if (audioFrames > 0) {
            audioFrames / 44100.0
        } else 1.0 / frameRate
        // result[7] and result[8] hold the low and high 32 bits of one value.
        val lengthCycles = (result[7].toLong() and 0xffff_ffffL) or (result[8].toLong() shl 32)
        autoStart.observe(lengthCycles, result[4], result[5] != 0, result[6], audioDuration)
        // The frame's duration is scaled and rounded into the integer step that `discSwap.advance`
        // takes.
        discSwap.advance(
            Math.round(audioDuration * 50_803_200L / 1.5),
            swapDrive,
        )
    }

    @Synchronized
    fun setController(value: SaturnGamepad.Controller) {
        ensureOpen()
        controller = value
        // Drops motion and buttons collected for the previous device.
        clearPointer()
        NativeSaturn.nativeSetController(handle, value.device)
    }

    fun movePointer(dx: Float, dy: Float, pictureWidth: Float) =
        synchronized(pointerLock) { if (controller == SaturnGamepad.Controller.MOUSE) pointer[0].move(dx, dy, pictureWidth) }

    fun pointerButton(bit: Int, pressed: Boolean) = synchronized(pointerLock) { pointer[0].button(bit, pressed) }
    fun tapPointer(bit: Int) = synchronized(pointerLock) { pointer[0].tap(bit) }

    fun aimGun(x: Float, y: Float) = synchronized(pointerLock) {
        if (controller == SaturnGamepad.Controller.GUN) pointer[0].aim(x, y)
    }

    fun clearPointer() = synchronized(pointerLock) {
        for (input in pointer) input.clear()
    }

    fun gunCrosshair(): Int = synchronized(pointerLock) {
        if (controller == SaturnGamepad.Controller.GUN) pointer[0].crosshair() else -1
    }

    @Synchronized
    fun discCount(): Int {
        ensureOpen()
        return NativeSaturn.nativeDiscCount(handle)
    }

    @Synchronized
    fun discIndex(): Int {
        ensureOpen()
        return NativeSaturn.nativeDiscIndex(handle)
    }

    @Synchronized
    fun requestDiscSwap(target: Int): PlayStationDiscSwapState.Snapshot {
        ensureOpen()
        return discSwap.begin(target, swapDrive)
    }

    @Synchronized
    fun discSwapSnapshot(): PlayStationDiscSwapState.Snapshot {
        ensureOpen()
        return discSwap.snapshot()
    }

    @Synchronized
    fun cancelDiscSwap() {
        // Skips `ensureOpen`, so it is a no-op on a closed session rather than an error.
        if (handle != 0L) discSwap.cancel(swapDrive, stopped = true)
    }

    override fun destroy(handle: Long) = NativeSaturn.nativeDestroy(handle)

    @Synchronized
    override fun close() {
        // The swap is cancelled first, while `handle` is still non-zero, because `swapDrive` calls
        // into the native core.
        if (handle != 0L) discSwap.cancel(swapDrive, stopped = true)
        super.close()
    }

    override fun closedMessage() = "Sega Saturn 会话已经关闭"

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeSaturn.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeSaturn.nativeLoadState(handle, state).also {
            // After a successful load, pointer input, any in-flight disc swap and auto-start are
            // reset so they do not act on the restored machine.
            if (it) {
                clearPointer()
                discSwap.cancel(swapDrive, stopped = false)
                autoStart.cancel()
            }
        }
    }

    @Synchronized
    fun backupWriteCount(): Long {
        ensureOpen()
        return backupWrites
    }

    @Synchronized
    fun cartWriteCount(): Long {
        ensureOpen()
        return cartWrites
    }

    @Synchronized
    fun copyBackupRam(): ByteArray? {
        ensureOpen()
        // Returns null until the game has written backup RAM or a restore has succeeded, so
        // untouched memory is never reported as a save.
        return if (restoredBackup || backupWrites > 0) NativeSaturn.nativeCopyBackupRam(handle) else null
    }

    @Synchronized
    fun copyCartBackup(): ByteArray? {
        ensureOpen()
        if (!hardware.hasCartBackup) return null
        // Also null when this hardware has no cart backup.
        return if (restoredCart || cartWrites > 0) NativeSaturn.nativeCopyCartBackup(handle) else null
    }

    @Synchronized
    fun restoreBackupRam(ram: ByteArray): Boolean {
        ensureOpen()
        // The flag is set only on success, so a later copy returns data even before any game
        // write.
        return NativeSaturn.nativeRestoreBackupRam(handle, ram).also { if (it) restoredBackup = true }
    }

    @Synchronized
    fun restoreCartBackup(ram: ByteArray): Boolean {
        ensureOpen()
        return NativeSaturn.nativeRestoreCartBackup(handle, ram).also { if (it) restoredCart = true }
    }
}

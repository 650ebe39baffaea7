/*
 * Wraps one native PlayStation emulator handle and exposes frame stepping, save states, per-slot
 * memory cards and disc changes, each public method synchronized on the session. The drive object
 * forwards disc queries and lid moves to native code and is handed to a PlayStationDiscSwapState.
 * runFrame advances that state once per frame, while lid moves, state loads and closing cancel it.
 * Most calls check that the session is open first; cancelDiscSwap and close test the handle
 * directly instead.
 */
package com.lorbelio.fcemulator.android

class PlayStationSession @JvmOverloads constructor(
    bios: ByteArray,
    discPath: String,
    analogPorts: Int,
    withoutOpening: Boolean = false,
) : EmulatorSession() {

    /**
     * Each method reads handle when it is called, not when the object is built, so the object can
     * exist before init assigns the handle.
     */
    private val drive = object : PlayStationDiscSwapState.Drive {
        override fun discCount(): Int = NativePlayStation.nativeDiscCount(handle)
        override fun discIndex(): Int = NativePlayStation.nativeDiscIndex(handle)
        override fun openLid(): Boolean = NativePlayStation.nativeOpenLid(handle)
        override fun closeLid(target: Int): Boolean = NativePlayStation.nativeCloseLid(handle, target)
    }
    /**
     * One flag per memory card slot, set once a restore into that slot succeeds, so copyMemoryCard
     * returns the card even if the game never wrote to it.
     */
    private val hasRestoredCard = BooleanArray(2)
    private val discSwap: PlayStationDiscSwapState

    init {
        handle = PlayStationBootPolicy.createHandle(
            withoutOpening,
            { NativePlayStation.nativeCreate(bios, discPath, null, analogPorts) },
            NativePlayStation::nativeBootWithoutOpening,
            NativePlayStation::nativeDestroy,
        )
        // Must come after the handle is created, because the drive asks native code for the disc
        // count and current index.
        discSwap = PlayStationDiscSwapState(drive.discCount(), drive.discIndex())
    }

    @Synchronized
    fun runFrame(
        port1: Int,
        port2: Int,
        sticks1: Int,
        sticks2: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray,
    ) {
        ensureOpen()
        NativePlayStation.nativeRunFrame(
            handle,
            port1,
            port2,
            sticks1,
            sticks2,
            pixels,
            audio,
            result,
        )
        // The fifth entry that the native frame call wrote into result moves the pending disc swap
        // on by one step.
        discSwap.advance(result[4].toLong(), drive)
    }

    @Synchronized
    fun discCount(): Int {
        ensureOpen()
        return NativePlayStation.nativeDiscCount(handle)
    }

    @Synchronized
    fun discIndex(): Int {
        ensureOpen()
        return NativePlayStation.nativeDiscIndex(handle)
    }

    @Synchronized
    fun openLid(): Boolean {
        ensureOpen()
        val moved = drive.openLid()
        // Opening the lid cancels any pending swap, whether or not the lid actually moved.
        discSwap.cancel(drive, stopped = false)
        return moved
    }

    @Synchronized
    fun closeLid(index: Int): Boolean {
        ensureOpen()
        val moved = drive.closeLid(index)
        // A close that did not move the lid leaves the pending swap in place.
        if (moved) discSwap.cancel(drive, stopped = false)
        return moved
    }

    @Synchronized
    fun requestDiscSwap(target: Int): PlayStationDiscSwapState.Snapshot {
        ensureOpen()
        return discSwap.begin(target, drive)
    }

    @Synchronized
    fun discSwapSnapshot(): PlayStationDiscSwapState.Snapshot {
        ensureOpen()
        return discSwap.snapshot()
    }

    @Synchronized
    fun cancelDiscSwap() {
        if (handle != 0L) discSwap.cancel(drive, stopped = true)
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativePlayStation.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        val loaded = NativePlayStation.nativeLoadState(handle, state)
        if (loaded) {
            // Both card ports are reconnected after the state loads; check throws
            // IllegalStateException naming the port, numbered from 1, if either one fails.
            repeat(2) { port ->
                check(NativePlayStation.nativeSetMemoryCardPresent(handle, port, true)) {
                    "Could not reconnect PlayStation memory card ${port + 1}"
                }
            }
            discSwap.cancel(drive, stopped = false)
        }
        return loaded
    }

    // Null while the card in this slot has been neither written nor restored.
    @JvmOverloads
    @Synchronized
    fun copyMemoryCard(slot: Int = 0): ByteArray? {
        ensureOpen()
        // Slots are 0 and 1; require throws IllegalArgumentException for any other value.
        require(slot in 0 until 2)
        return if (hasRestoredCard[slot] ||
            NativePlayStation.nativeMemoryCardWriteCountForSlot(handle, slot) != 0L
        ) NativePlayStation.nativeCopyMemoryCardForSlot(handle, slot) else null
    }

    @JvmOverloads
    @Synchronized
    fun memoryCardWriteCount(slot: Int = 0): Long {
        ensureOpen()
        require(slot in 0 until 2)
        return NativePlayStation.nativeMemoryCardWriteCountForSlot(handle, slot)
    }

    @JvmOverloads
    @Synchronized
    fun restoreMemoryCard(card: ByteArray, slot: Int = 0): Boolean {
        ensureOpen()
        require(slot in 0 until 2)
        val restored = NativePlayStation.nativeRestoreMemoryCardForSlot(handle, slot, card)
        if (restored) hasRestoredCard[slot] = true
        return restored
    }

    override fun destroy(handle: Long) = NativePlayStation.nativeDestroy(handle)

    @Synchronized
    override fun close() {
        // Cancelling runs before the base close, so the drive still calls native code with the
        // current handle.
        if (handle != 0L) discSwap.cancel(drive, stopped = true)
        super.close()
    }

    override fun closedMessage(): String = "PlayStation 会话已经关闭"
}

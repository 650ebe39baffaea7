/*
 * Owns one native PC Engine emulator instance, created from the content, the hardware's region and
 * an optional disc path. Each public method is synchronized and calls ensureOpen before using the
 * native handle.
 */
package com.lorbelio.fcemulator.android

internal class PCESession(content: ByteArray, hardware: PCEHardware, discPath: String?) :
    EmulatorSession() {
    @JvmField
    val sampleRate = 44100
    @JvmField
    val frameRate = 59.82610342762434

    init {
        handle = NativePCE.nativeCreate(content, hardware.region, discPath)
        // A zero handle means native creation failed, so construction throws.
        if (handle == 0L) throw IllegalStateException("无法启动 PC Engine 游戏")
    }

    @Synchronized
    fun runFrame(input: Int, pixels: IntArray, audio: ShortArray, result: IntArray) {
        ensureOpen()
        NativePCE.nativeRunFrame(handle, input, pixels, audio, result)
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativePCE.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativePCE.nativeLoadState(handle, state)
    }

    @Synchronized
    fun copyBackupRam(): ByteArray? {
        ensureOpen()
        // Returns null unless the native side reports that the backup RAM was written.
        return if (NativePCE.nativeBackupRamWritten(handle)) NativePCE.nativeCopyBackupRam(handle) else null
    }

    @Synchronized
    fun restoreBackupRam(data: ByteArray): Boolean {
        ensureOpen()
        return NativePCE.nativeRestoreBackupRam(handle, data)
    }

    override fun destroy(handle: Long) = NativePCE.nativeDestroy(handle)

    override fun closedMessage() = "PC Engine 会话已经关闭"
}

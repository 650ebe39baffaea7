/*
 * Wraps one native Mega CD emulator instance behind the EmulatorSession handle. Construction
 * creates the instance from the BIOS, the console region and the disc path, and fails if the
 * handle or the sample rate is invalid. After that, every native call first checks that the
 * session is open and is synchronized on the session. Because of this, frame runs, disc-tray
 * changes, state saves and backup-RAM copies never interleave.
 */
package com.lorbelio.fcemulator.android

class MegaCDSession(
    bios: ByteArray,
    hardware: MegaCDHardware,
    discPath: String,
) : EmulatorSession(), MegaDriveRunner.Source {
    /**
     * "europe" selects 313 lines per frame and any other region selects 262; this count is also
     * passed to nativeRunFrame on every frame.
     */
    private val lines = if ("europe" == hardware.region) 313 else 262
    /**
     * Example: 53,693,175 / (262 × 3,420) ≈ 59.92 frames per second; the europe branch gives
     * 53,203,424 / (313 × 3,420) ≈ 49.70.
     */
    private val frameRate =
        if ("europe" == hardware.region) {
            53_203_424.0
        } else {
            53_693_175.0
        } / (lines * 3_420.0)
    private val sampleRate: Int

    init {
        handle = NativeMegaCD.nativeCreate(
            bios,
            hardware.consoleRegion(),
            discPath,
        )
        if (handle == 0L) {
            throw IllegalStateException("无法启动 Mega CD 游戏")
        }
        sampleRate = NativeMegaCD.nativeSampleRate(handle)
        // The native instance already exists at this point, so close() is called before throwing.
        if (sampleRate <= 0) {
            close()
            throw IllegalStateException("Mega CD 音频能力无效")
        }
    }

    override fun sampleRate(): Int = sampleRate

    override fun frameRate(): Double = frameRate

    @Synchronized
    override fun runFrame(
        player0: Int,
        player1: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray,
    ) {
        ensureOpen()
        NativeMegaCD.nativeRunFrame(
            handle,
            lines,
            player0,
            player1,
            pixels,
            audio,
            result,
        )
    }

    @Synchronized
    fun discCount(): Int {
        ensureOpen()
        return NativeMegaCD.nativeDiscCount(handle)
    }

    @Synchronized
    fun discIndex(): Int {
        ensureOpen()
        return NativeMegaCD.nativeDiscIndex(handle)
    }

    @Synchronized
    fun openTray() {
        ensureOpen()
        NativeMegaCD.nativeOpenTray(handle)
    }

    @Synchronized
    fun closeTray(index: Int): Boolean {
        ensureOpen()
        return NativeMegaCD.nativeCloseTray(handle, index)
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeMegaCD.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeMegaCD.nativeLoadState(handle, state)
    }

    @Synchronized
    fun copyBackupRam(): ByteArray? {
        ensureOpen()
        return NativeMegaCD.nativeCopyBackupRam(handle)
    }

    @Synchronized
    fun restoreBackupRam(ram: ByteArray): Boolean {
        ensureOpen()
        return NativeMegaCD.nativeRestoreBackupRam(handle, ram)
    }

    override fun destroy(handle: Long) {
        NativeMegaCD.nativeDestroy(handle)
    }

    override fun closedMessage(): String = "Mega CD 会话已经关闭"

    override fun maximumWidth(): Int = 320

    override fun maximumHeight(): Int = 480
}

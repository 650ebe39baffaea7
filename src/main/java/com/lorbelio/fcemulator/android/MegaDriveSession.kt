/*
 * Wraps one native Mega Drive core instance behind the session interface used by the frame runner.
 * The constructor creates the core from ROM bytes and hardware settings and reads its
 * capabilities. If those disagree with the expected video size, stereo audio, region, frame rate
 * or declared persistence, it closes the handle again. Every later native call is synchronized on
 * the session and preceded by ensureOpen, so frames, state saves and persistence copies never
 * overlap.
 */
package com.lorbelio.fcemulator.android

class MegaDriveSession(content: ByteArray, hardware: MegaDriveHardware) : EmulatorSession(), MegaDriveRunner.Source {
    @JvmField val maximumWidth: Int
    @JvmField val maximumHeight: Int
    @JvmField val sampleRate: Int
    @JvmField val channels: Int
    @JvmField val region: Int
    @JvmField val persistenceKind: Int
    @JvmField val persistenceBytes: Int
    @JvmField val frameRate: Double

    init {
        handle = NativeMegaDrive.nativeCreate(content, hardware.region, hardware.pad0, hardware.pad1,
            hardware.eepromType, hardware.eepromBoard, 0, null)
        // A zero handle means the core refused the content or settings.
        check(handle != 0L) { "无法启动 Mega Drive 游戏" }
        val caps = NativeMegaDrive.nativeCapabilities(handle)
        // Closing before throwing releases the native core, since a failed constructor leaves no
        // session for any caller to close.
        if (caps.size < 8) {
            close()
            error("Mega Drive 核心能力无效")
        }
        maximumWidth = caps[0]
        maximumHeight = caps[1]
        sampleRate = caps[2]
        channels = caps[3]
        region = caps[4]
        persistenceKind = caps[5]
        persistenceBytes = caps[6]
        // Frame rate is reported in thousandths of a frame per second.
        frameRate = caps[7] / 1000.0
        // For example, a reported 59922 gives 59.922, inside the accepted 49 to 61 range. A
        // declared persistence kind of 0 skips the persistence comparison entirely.
        if (maximumWidth != 320 || maximumHeight != 480 || sampleRate <= 0 || channels != 2
            || region != hardware.region || frameRate !in 49.0..61.0
            || (hardware.declaredPersistenceKind != 0
                && (persistenceKind != hardware.declaredPersistenceKind
                    || persistenceBytes != hardware.declaredPersistenceBytes))
        ) {
            close()
            error("Mega Drive 音视频或存档能力与清单不一致")
        }
    }

    override fun maximumWidth(): Int = maximumWidth

    override fun maximumHeight(): Int = maximumHeight

    override fun sampleRate(): Int = sampleRate

    override fun frameRate(): Double = frameRate

    @Synchronized
    override fun runFrame(
        player0: Int,
        player1: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    ) {
        ensureOpen()
        NativeMegaDrive.nativeRunFrame(handle, player0, player1, pixels, audio, result)
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeMegaDrive.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeMegaDrive.nativeLoadState(handle, state)
    }

    @Synchronized
    fun copyPersistence(): ByteArray? {
        ensureOpen()
        // Returns null without touching the core when the game has no persistence.
        return if (persistenceKind == 0) null else NativeMegaDrive.nativeCopyPersistence(handle, persistenceKind)
    }

    @Synchronized
    fun restorePersistence(data: ByteArray): Boolean {
        ensureOpen()
        // Yields false without a native call when persistenceKind is 0, because && short-circuits.
        return persistenceKind != 0 && NativeMegaDrive.nativeRestorePersistence(handle, persistenceKind, data)
    }

    override fun closedMessage(): String = "Mega Drive 会话已经关闭"

    override fun destroy(handle: Long) {
        // Frees the native core behind the given handle.
        NativeMegaDrive.nativeDestroy(handle)
    }
}

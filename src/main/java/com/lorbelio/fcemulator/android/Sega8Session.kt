/*
 * Owns a native Sega 8-bit emulator core for one ROM and hardware setup. The constructor creates
 * the core and reads its capabilities array. If the core cannot be created, or reports anything
 * that disagrees with the hardware manifest, construction throws, closing the session first when a
 * handle was obtained. After that, each method is synchronized, checks that the session is still
 * open and then calls into the native core, so frames, states and persistence calls never
 * interleave.
 */
package com.lorbelio.fcemulator.android

class Sega8Session(content: ByteArray, hardware: Sega8Hardware) : EmulatorSession() {
    @JvmField val width: Int
    @JvmField val height: Int
    @JvmField val sampleRate: Int
    @JvmField val channels: Int
    @JvmField val region: Int
    @JvmField val persistenceBytes: Int
    @JvmField val frameRate: Double
    @JvmField val playerCount: Int

    init {
        handle = NativeSega8.nativeCreate(
            content, hardware.system, hardware.model, hardware.region, hardware.mapper, null
        )
        // A zero handle means the core failed to start; nothing was allocated, so there is nothing
        // to close.
        if (handle == 0L) throw IllegalStateException("无法启动 Master System / Game Gear 游戏")
        val capabilities = NativeSega8.nativeCapabilities(handle)
        // At least ten entries are read by index below; the session is closed first because the
        // caller never gets a reference it could close.
        if (capabilities.size < 10) {
            close()
            throw IllegalStateException("Master System / Game Gear 核心能力无效")
        }
        width = capabilities[0]
        height = capabilities[1]
        sampleRate = capabilities[2]
        channels = capabilities[3]
        region = capabilities[4]
        persistenceBytes = capabilities[6]
        // The rate is reported in thousandths, so 50000 gives 50.0 and 60000 gives 60.0; the check
        // below allows only 49 to 61.
        frameRate = capabilities[7] / 1000.0
        playerCount = if (hardware.system == 10) 1 else 2
        // Cartridge RAM must be 32768 or 65536 bytes; a declared size of 0 accepts either, while a
        // declared 32768 rejects a core reporting 65536.
        if (width !in 1..256 || height !in 1..240 || sampleRate <= 0 || channels != 2 ||
            region != hardware.region || frameRate !in 49.0..61.0 ||
            capabilities[5] != 13 ||
            capabilities[8] != hardware.system || capabilities[9] != hardware.model ||
            persistenceBytes != 32768 && persistenceBytes != 65536 ||
            hardware.declaredPersistenceBytes != 0 &&
            persistenceBytes != hardware.declaredPersistenceBytes
        ) {
            close()
            throw IllegalStateException("Master System / Game Gear 音视频或存档能力与清单不一致")
        }
    }

    @Synchronized
    fun runFrame(
        player0: Int,
        player1: Int,
        pixels: IntArray,
        audio: ShortArray,
        result: IntArray
    ) {
        ensureOpen()
        NativeSega8.nativeRunFrame(handle, player0, player1, pixels, audio, result)
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeSega8.nativeSaveState(handle)
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeSega8.nativeLoadState(handle, state)
    }

    @Synchronized
    fun copyPersistence(): ByteArray? {
        ensureOpen()
        // Returns null instead of copying when the core reports that its persistent memory has not
        // been written.
        return if (NativeSega8.nativePersistentWritten(handle)) {
            NativeSega8.nativeCopyPersistence(handle)
        } else null
    }

    @Synchronized
    fun restorePersistence(data: ByteArray): Boolean {
        ensureOpen()
        return NativeSega8.nativeRestorePersistence(handle, data)
    }

    override fun destroy(handle: Long) = NativeSega8.nativeDestroy(handle)

    override fun closedMessage(): String = "Master System / Game Gear 会话已经关闭"
}

package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * One NES cartridge or Famicom Disk System core. For FDS the disk sides take the place of the
 * cartridge battery: a checkpoint carries them both one by one and joined as its persistent data.
 */
internal class NesSession(
    rom: ByteArray,
    bios: ByteArray?,
    private val fds: Boolean = false,
) : EmulatorSession() {
    /**
     * A full snapshot taken under one lock, so the state and the media belong to the same frame.
     */
    class Checkpoint(
        @JvmField val state: ByteArray,
        @JvmField val persistent: ByteArray?,
        @JvmField val fdsSides: Array<ByteArray>?,
    )

    init {
        // Both validators refuse by throwing, before any native core exists.
        handle = if (fds) {
            NativeNes.nativeValidateFds(rom)
            NativeNes.nativeCreateFds(rom, bios ?: throw IOException("缺少 FDS BIOS"))
        } else {
            NativeNes.nativeValidateRom(rom)
            NativeNes.nativeCreate(rom, null)
        }
        if (handle == 0L) {
            throw IllegalStateException(if (fds) "无法启动 FDS 游戏" else "无法启动 NES 游戏")
        }
        val rate = NativeNes.nativeFrameRate(handle)
        // The runner paces itself on this rate, so a core without one cannot be run.
        if (rate.isNaN() || rate !in 49.0..61.0) {
            close()
            throw IllegalStateException("NES 核心帧率无效")
        }
    }

    @Synchronized
    fun frameRate(): Double {
        ensureOpen()
        return NativeNes.nativeFrameRate(handle)
    }

    /**
     * Returns the number of mono samples written into audio.
     */
    @Synchronized
    fun runFrame(packedMasks: Long, pixels: IntArray, audio: FloatArray): Int {
        ensureOpen()
        return NativeNes.nativeRunFrame(handle, packedMasks, pixels, audio)
    }

    @Synchronized
    fun copyPersistent(): ByteArray? {
        ensureOpen()
        return if (fds) joinSides(NativeNes.nativeCopyFdsSides(handle))
        else NativeNes.nativeCopyPersistent(handle)
    }

    @Synchronized
    fun restorePersistent(data: ByteArray) {
        ensureOpen()
        if (!NativeNes.nativeRestorePersistent(handle, data)) {
            throw IOException("NES 核心拒绝电池数据")
        }
    }

    @Synchronized
    fun loadState(state: ByteArray): Boolean {
        ensureOpen()
        return NativeNes.nativeLoadState(handle, state)
    }

    @Synchronized
    fun captureCheckpoint(): Checkpoint {
        ensureOpen()
        val state = NativeNes.nativeSaveState(handle)
        if (state == null || state.isEmpty()) throw IOException("NES 核心无法生成即时状态")
        if (!fds) return Checkpoint(state, NativeNes.nativeCopyPersistent(handle), null)
        val sides = NativeNes.nativeCopyFdsSides(handle)
        return Checkpoint(state, joinSides(sides), sides)
    }

    @Synchronized
    fun restoreFdsSide(side: Int, data: ByteArray) {
        ensureOpen()
        if (!NativeNes.nativeRestoreFdsSide(handle, side, data)) {
            throw IOException("FDS 核心拒绝盘面 ${side + 1}")
        }
    }

    /**
     * [0] current side, [1] inserted (non-zero), [2] side count, [3] write-protected (non-zero).
     */
    @Synchronized
    fun fdsHostState(): IntArray {
        ensureOpen()
        return NativeNes.nativeFdsHostState(handle)
    }

    @Synchronized
    fun selectFdsSide(side: Int) {
        ensureOpen()
        NativeNes.nativeMutateFdsHost(handle, MUTATE_SIDE, side, true)
    }

    @Synchronized
    fun setFdsInserted(inserted: Boolean) {
        ensureOpen()
        // The drive acts on the side that is currently selected.
        NativeNes.nativeMutateFdsHost(handle, MUTATE_INSERTED, fdsHostState()[0], inserted)
    }

    @Synchronized
    fun setFdsWriteProtected(side: Int, enabled: Boolean) {
        ensureOpen()
        NativeNes.nativeMutateFdsHost(handle, MUTATE_WRITE_PROTECT, side, enabled)
    }

    override fun destroy(handle: Long) = NativeNes.nativeDestroy(handle)

    override fun closedMessage(): String = if (fds) "FDS 会话已经关闭" else "NES 会话已经关闭"

    private companion object {
        const val MUTATE_SIDE = 0
        const val MUTATE_INSERTED = 1
        const val MUTATE_WRITE_PROTECT = 2

        /**
         * Sides are joined in order, so a save of n sides is n × 65500 bytes.
         */
        fun joinSides(sides: Array<ByteArray>): ByteArray {
            val joined = ByteArrayOutputStream(sides.sumOf { it.size })
            for (side in sides) joined.write(side)
            return joined.toByteArray()
        }
    }
}

/*
 * Both save paths run under SNESPendingSaveStore's local write lock. Each encodes the state into
 * an envelope and decodes it once before anything is written. Each then writes persistent data,
 * calls the Publisher, and on an IOException restores or removes what was there before.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

/** 在本地写锁内顺序执行存档事务，失败时回滚已写入的持久化数据。 */
object SNESCheckpointStore {
    /**
     * Receives the finished envelope bytes, and an IOException from it triggers rollback.
     */
    fun interface Publisher { @Throws(IOException::class) fun publish(encoded: ByteArray) }

    @JvmStatic
    @Throws(IOException::class)
    fun saveRTC(
        contentSHA: String,
        hardware: SNESHardware,
        state: ByteArray,
        sram: ByteArray?,
        rtc: ByteArray?,
        store: SNESRTCBatteryStore,
        publisher: Publisher
    ): ByteArray = synchronized(SNESPendingSaveStore.localWriteLock()) {
        // The identity check runs before encoding, so a mismatch writes nothing.
        store.requireIdentity(contentSHA, hardware)
        val encoded = SNESSaveEnvelope.encode(contentSHA, hardware, state, sram, rtc)
        // The decoded form supplies the exact SRAM and RTC bytes written to the store, keeping
        // them identical to what the envelope carries.
        val decoded = SNESSaveEnvelope.decode(encoded, contentSHA, hardware)
        // Captured before writing so a failed publish can restore it; null means no prior data
        // existed, and rollback then removes the entry.
        val previous = store.read()
        try {
            store.write(decoded.persistence, decoded.rtcPersistence)
            publisher.publish(encoded)
        } catch (primary: IOException) {
            try {
                if (previous == null) store.remove() else store.write(previous.persistence, previous.rtcPersistence)
            } catch (rollback: IOException) {
                // If rollback also fails, the primary error becomes the cause and the rollback
                // error is attached as suppressed.
                throw IOException("保存失败，且原 SRAM/RTC 无法回滚；请勿继续覆盖存档", primary).apply {
                    addSuppressed(rollback)
                }
            }
            // After a successful rollback, the original error reaches the caller unchanged.
            throw primary
        }
        encoded
    }

    /** 无 SRAM 时直接发布；否则先写入 SRAM 再发布，失败时回滚 SRAM。 */
    @JvmStatic
    @Throws(IOException::class)
    fun save(
        contentSHA: String,
        hardware: SNESHardware,
        state: ByteArray,
        sram: ByteArray?,
        store: PortablePersistenceStore,
        publisher: Publisher
    ): ByteArray = synchronized(SNESPendingSaveStore.localWriteLock()) {
        val encoded = SNESSaveEnvelope.encode(contentSHA, hardware, state, sram)
        // 解码一次以校验编码结果
        SNESSaveEnvelope.decode(encoded, contentSHA, hardware)
        // Without SRAM there is nothing to roll back, so a failed publish just propagates.
        if (sram == null) {
            publisher.publish(encoded)
            return@synchronized encoded
        }
        // The fixed key means each contentSHA has a single SRAM slot, so every save overwrites it.
        val key = PortablePersistenceStore.Key("snes", contentSHA, "snes-sram", 0L)
        val previous = store.read(key, hardware.persistenceBytes.toLong())
        try {
            store.write(key, sram, hardware.persistenceBytes.toLong())
            publisher.publish(encoded)
        } catch (primary: IOException) {
            try {
                if (previous == null) store.remove(key) else store.write(key, previous, hardware.persistenceBytes.toLong())
            } catch (rollback: IOException) {
                throw IOException("保存失败，且原 SRAM 无法回滚；请勿继续覆盖存档", primary).apply {
                    addSuppressed(rollback)
                }
            }
            throw primary
        }
        encoded
    }
}

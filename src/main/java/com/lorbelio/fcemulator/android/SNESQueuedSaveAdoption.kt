/*
 * Carries out the user's choice to replace a conflicting local pending save with the server copy.
 * The queue must still be in the exact conflict generation the user confirmed. The server payload
 * is then fetched, its identity and eTag are checked, and it is decoded and verified through
 * Target. Install and rollback are handed to queue.adoptServer as callbacks.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

/**
 * Adopts the server progress for an already explicit local conflict.
 */
internal object SNESQueuedSaveAdoption {
    interface Target {
        @Throws(Exception::class)
        fun verify(envelope: SNESSaveEnvelope)

        @Throws(IOException::class)
        fun install(envelope: SNESSaveEnvelope, encoded: ByteArray)

        @Throws(IOException::class)
        fun rollbackOwnWrites()
    }

    @JvmStatic
    @Throws(Exception::class)
    fun useServer(
        queue: SNESPendingSaveStore,
        confirmedGeneration: String,
        sha: String,
        hardware: SNESHardware,
        fetch: SNESRemoteSaveRestore.Fetch,
        target: Target
    ): Boolean {
        val current = queue.read()
            ?: throw IOException("本机待同步进度已变化，请重新确认")
        // A payload, a pending choice and the confirmed generation are all required; any other
        // state means the user confirmed a conflict that has since changed.
        if (current.payload == null || !current.requiresChoice || current.generation != confirmedGeneration) {
            throw IOException("本机待同步进度已变化，请重新确认")
        }
        val payload = fetch.load()
            ?: throw IOException("服务器进度不存在或身份无效")
        // Example: sha "abc…" requires identity "v1:snes:abc…"; an empty eTag is refused as well.
        if ("v1:snes:$sha" != payload.identity || payload.eTag.isEmpty()) {
            throw IOException("服务器进度不存在或身份无效")
        }
        val envelope = SNESSaveEnvelope.decodeSyncedProgress(payload.data, sha, hardware)
        // Verification runs before adoptServer, so an envelope the core refuses leaves the queue
        // untouched.
        target.verify(envelope)
        queue.adoptServer(
            confirmedGeneration = confirmedGeneration,
            eTag = payload.eTag,
            installation = object : SNESPendingSaveStore.Installation {
                // The raw fetched bytes are installed, not a re-encoding of the decoded envelope.
                override fun install() = target.install(envelope, payload.data)
                override fun rollback() = target.rollbackOwnWrites()
            }
        )
        // Reports whether the adopted server progress is battery-only rather than a save state.
        return envelope.batteryOnly
    }
}

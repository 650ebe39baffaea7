/*
 * Uploads the pending local snapshot through Network, passing the last known eTag as ifMatch.
 * keepLocal resolves an explicit conflict in favour of local progress, flushOne uploads whatever
 * the queue holds, and flushCaptured uploads a snapshot the caller captured earlier. The queue is
 * checked both before and after each network load. A ConflictException from store puts the queue
 * back into the choice state and returns REQUIRES_CHOICE instead of propagating.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

/** Uploads only a restored pending snapshot through its persistent queue. */
internal object SNESQueuedSaveUpload {
    enum class Result {
        IDLE,
        UPLOADED,
        REQUIRES_CHOICE
    }

    /**
     * load returns null when the server holds no progress; the string returned by store is the
     * value the queue then acknowledges.
     */
    interface Network {
        @Throws(Exception::class)
        fun load(): RemoteSaveSyncClient.Payload?

        @Throws(Exception::class)
        fun store(payload: ByteArray, ifMatch: String): String
    }

    @JvmStatic
    @Throws(Exception::class)
    fun keepLocal(
        queue: SNESPendingSaveStore,
        network: Network,
        confirmedGeneration: String,
        identity: String
    ): Result {
        val snapshot = queue.read()
            ?: throw IOException("本机待同步进度已变化，请重新确认")
        if (snapshot.payload == null || !snapshot.requiresChoice ||
            snapshot.generation != confirmedGeneration
        ) {
            throw IOException("本机待同步进度已变化，请重新确认")
        }
        val remote = network.load()
        // A missing server copy is allowed, but a present one must match the identity and carry an
        // eTag.
        if (remote != null && (identity != remote.identity || remote.eTag.isEmpty())) {
            throw IOException("服务器进度身份或版本无效")
        }
        // The queue is re-read after the network load, so local progress saved during the load
        // aborts the upload instead of being overwritten by an older snapshot.
        val current = queue.read()
        if (current == null ||
            !current.requiresChoice ||
            snapshot.generation != current.generation
        ) {
            throw IOException("确认期间本机进度已更新，未覆盖服务器")
        }
        return try {
            // ifMatch is the server eTag, or "" when the server had no progress.
            val accepted = network.store(snapshot.payload, remote?.eTag ?: "")
            queue.acknowledgeExplicitChoice(snapshot.generation, accepted)
            Result.UPLOADED
        } catch (_: RemoteSaveSyncClient.ConflictException) {
            queue.requireChoice()
            Result.REQUIRES_CHOICE
        }
    }

    @JvmStatic
    @Throws(Exception::class)
    fun flushOne(queue: SNESPendingSaveStore, network: Network): Result {
        // Nothing is queued, or the queued entry carries no payload.
        val snapshot = queue.read() ?: return Result.IDLE
        if (snapshot.payload == null) return Result.IDLE
        if (snapshot.requiresChoice) return Result.REQUIRES_CHOICE
        // An empty eTag with existing server progress is treated as a conflict instead of an
        // upload.
        if (snapshot.eTag.isEmpty() && network.load() != null) {
            queue.requireChoice()
            return Result.REQUIRES_CHOICE
        }
        // Re-checked after the network call because the queue may have been cleared or flagged
        // meanwhile.
        val current = queue.read()
        if (current == null || current.payload == null) return Result.IDLE
        if (current.requiresChoice) return Result.REQUIRES_CHOICE
        return try {
            val stored = network.store(snapshot.payload, snapshot.eTag)
            queue.acknowledge(snapshot.generation, stored)
            Result.UPLOADED
        } catch (_: RemoteSaveSyncClient.ConflictException) {
            queue.requireChoice()
            Result.REQUIRES_CHOICE
        }
    }

    /**
     * Checks the captured item with queue.requireSnapshot before inspecting it and again after the
     * network load. Conflicts are flagged through requireChoiceIfUnchanged, which receives the
     * item.
     */
    @Throws(Exception::class)
    internal fun flushCaptured(
        queue: SNESPendingSaveStore,
        network: Network,
        item: SNESPendingSaveStore.Snapshot
    ): Result {
        queue.requireSnapshot(item)
        if (item.payload == null) return Result.IDLE
        if (item.requiresChoice) return Result.REQUIRES_CHOICE
        if (item.eTag.isEmpty() && network.load() != null) {
            queue.requireChoiceIfUnchanged(item)
            return Result.REQUIRES_CHOICE
        }
        queue.requireSnapshot(item)
        return try {
            val stored = network.store(item.payload, item.eTag)
            queue.acknowledge(item.generation, stored)
            Result.UPLOADED
        } catch (_: RemoteSaveSyncClient.ConflictException) {
            queue.requireChoiceIfUnchanged(item)
            Result.REQUIRES_CHOICE
        }
    }
}

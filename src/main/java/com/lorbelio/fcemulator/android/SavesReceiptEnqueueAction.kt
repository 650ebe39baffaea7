/*
 * Enqueues the bytes as a pending save only after requireCurrent and requireSnapshot pass. It uses
 * the queued eTag, or an empty one when nothing is queued.
 */
package com.lorbelio.fcemulator.android

internal class SavesReceiptEnqueueAction(
    private val operations: PortableLibraryGatewayOperations,
    private val queue: SNESPendingSaveStore,
    private val queued: SNESPendingSaveStore.Snapshot?,
    private val bytes: ByteArray
) : () -> SNESPendingSaveStore.Snapshot {
    override fun invoke(): SNESPendingSaveStore.Snapshot {
        operations.requireCurrent()
        queue.requireSnapshot(queued)
        return queue.enqueueIfUnchanged(queued, bytes, queued?.eTag.orEmpty())
    }
}

/*
 * Produces the snapshot that SavesCommitAction uploads, either by reusing the queued one or by
 * enqueuing the captured bytes.
 */
package com.lorbelio.fcemulator.android

internal class SavesReceiptSnapshotAction(
    private val queued: SNESPendingSaveStore.Snapshot?,
    private val operations: PortableLibraryGatewayOperations,
    private val queue: SNESPendingSaveStore,
    private val captured: LibraryGatewayNativeSaveTransaction.Captured,
    private val bytes: ByteArray
) : () -> SNESPendingSaveStore.Snapshot? {
    override fun invoke(): SNESPendingSaveStore.Snapshot? {
        // A queued payload is returned as is once requireCurrent and requireSnapshot pass.
        // Otherwise the captured transaction runs SavesReceiptEnqueueAction through withUnchanged
        // to queue the bytes.
        if (queued?.payload != null) {
            operations.requireCurrent()
            queue.requireSnapshot(queued)
            return queued
        }
        return captured.withUnchanged(
            SavesReceiptEnqueueAction(operations, queue, queued, bytes)
        )
    }
}

/*
 * Commits a local save to the server. It takes the queued payload or else the checkpoint file and
 * validates it with the codec. Under the current server connection it then obtains a pending-save
 * snapshot and flushes it through SavesNetwork. The flush result picks the page: a conflict page
 * when the upload needs the user's choice, otherwise the saves page.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException

internal class SavesCommitAction(
    private val queued: SNESPendingSaveStore.Snapshot?,
    private val checkpoint: File?,
    private val operations: PortableLibraryGatewayOperations,
    private val codec: QueuedSaveSync.Codec,
    private val queue: SNESPendingSaveStore,
    private val captured: LibraryGatewayNativeSaveTransaction.Captured
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    /**
     * A queued payload wins over the checkpoint. With no payload and no checkpoint, or a
     * checkpoint that is not a file, the IOException with a localized message is thrown.
     */
    override fun invoke(it: LibraryGatewayInputValue): LibraryGatewayPage {
        // Local checkpoint reads are capped at 24 MiB.
        val bytes = queued?.payload
            ?: checkpoint?.takeIf { it.isFile }?.let { RemoteStore.readFile(it, 25165824) }
            ?: throw IOException(operations.t("没有本机兼容存档", "No compatible local save"))
        codec.validate(operations.context, operations.game, operations.sha, bytes)
        val snapshot = ServerConfig.withCurrentConnection(
            operations.context,
            operations.source,
            SavesReceiptSnapshotAction(
                queued = queued,
                operations = operations,
                queue = queue,
                captured = captured,
                bytes = bytes
            )
        // Without a snapshot there is nothing to upload, so the saves page is shown again.
        ) ?: return operations.saves()
        val network = SavesNetwork(operations, codec)
        return if (SNESQueuedSaveUpload.flushCaptured(queue, network, snapshot) ==
            SNESQueuedSaveUpload.Result.REQUIRES_CHOICE) {
            operations.conflict(queue, network, codec)
        } else {
            operations.saves()
        }
    }
}

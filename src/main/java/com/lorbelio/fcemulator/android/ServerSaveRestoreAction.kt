/*
 * Restores the server save over local progress as a callable action. It fails when no server save
 * was captured, reloads the server save and aborts unless its eTag and bytes still match the
 * captured one, then builds the codec's installation from those bytes. Inside the
 * current-connection scope, captured.publish receives a check that the pending queue snapshot is
 * unchanged, records a BEFORE_RESTORE history entry and refuses while a local payload is pending.
 * Its trailing block marks the server eTag as accepted in the queue. requireCurrent is called
 * between steps so that a stale operation stops.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException

internal class ServerSaveRestoreAction(
    private val before: RemoteSaveSyncClient.Payload?,
    private val operations: PortableLibraryGatewayOperations,
    private val codec: QueuedSaveSync.Codec,
    private val captured: LibraryGatewayNativeSaveTransaction.Captured,
    private val queue: SNESPendingSaveStore,
    private val queued: SNESPendingSaveStore.Snapshot?,
    private val checkpoint: File?,
) : () -> Unit {
    override fun invoke() {
        if (before == null) {
            throw IOException(
                operations.t(
                    "服务器没有存档",
                    "No save on the server",
                ),
            )
        }
        // requireCurrent is passed as the guard for the load.
        val current =
            RemoteSaveSyncClient.loadGuarded(
                operations.source,
                operations.game.system,
                operations.sha,
                operations.saveControl,
                operations::requireCurrent,
            )
        // Checked again once the load returns, since the operation can become stale during it.
        operations.requireCurrent()
        // A missing save or any change counts; identical bytes under a new eTag still abort.
        if (
            current == null ||
            current.eTag != before.eTag ||
            !current.data.contentEquals(before.data)
        ) {
            throw IOException(
                operations.t(
                    "服务器进度已变化，请刷新",
                    "Server progress changed. Refresh.",
                ),
            )
        }
        // It is built from the captured bytes, which the check above has just shown equal the
        // server's current data.
        val installation =
            codec.installation(
                operations.context,
                operations.game,
                operations.sha,
                before.data,
            )
        ServerConfig.withCurrentConnection(
            operations.context,
            operations.source,
        ) {
            captured.publish(
                installation,
                {
                    // Abort if the locally queued snapshot changed since it was read.
                    val latest = queue.read()
                    // All four fields must match the snapshot read earlier; a snapshot that is
                    // null on both sides counts as unchanged, including the nullable payload
                    // comparison.
                    if (
                        latest?.generation != queued?.generation ||
                        latest?.requiresChoice != queued?.requiresChoice ||
                        latest?.eTag != queued?.eTag ||
                        !latest?.payload.contentEquals(queued?.payload)
                    ) {
                        throw IOException(
                            operations.t(
                                "本机待上传进度已变化",
                                "Local pending progress changed",
                            ),
                        )
                    }
                    operations.requireCurrent()
                    // The pre-restore checkpoint is recorded as history and passed as is, even
                    // when null.
                    SaveHistoryStore.record(
                        operations.context,
                        operations.game.id,
                        operations.game.system,
                        SaveHistoryEntry.Kind.BEFORE_RESTORE,
                        checkpoint,
                        null,
                    )
                    // Any pending local payload blocks the restore, leaving it to the existing
                    // conflict choice.
                    if (latest?.payload != null) {
                        throw IOException(
                            operations.t(
                                "有待上传本机进度，请先通过原冲突选择处理，未覆盖",
                                "Local progress is pending upload. Use the existing conflict choice first; nothing was overwritten.",
                            ),
                        )
                    }
                },
            ) {
                operations.requireCurrent()
                // The queue takes the restored server eTag as its accepted downloaded version.
                queue.acceptDownloadedVersion(before.eTag)
            }
        }
    }
}

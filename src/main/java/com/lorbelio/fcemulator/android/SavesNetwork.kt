/*
 * Implements the upload's Network for one game, keying remote saves by the source, the game's
 * system and the sha held in operations.
 */
package com.lorbelio.fcemulator.android

internal class SavesNetwork(
    private val operations: PortableLibraryGatewayOperations,
    private val codec: QueuedSaveSync.Codec
) : SNESQueuedSaveUpload.Network {
    override fun load(): RemoteSaveSyncClient.Payload? =
        RemoteSaveSyncClient.loadGuarded(
            operations.source,
            operations.game.system,
            operations.sha,
            operations.saveControl,
            RequireCurrentOnLoadAction(operations)
        )

    /**
     * ifMatch goes through to storeGuarded with the codec's identity for this game. Both guarded
     * calls also get a callback that runs operations.requireCurrent().
     */
    override fun store(payload: ByteArray, ifMatch: String): String =
        RemoteSaveSyncClient.storeGuarded(
            operations.source,
            operations.game.system,
            operations.sha,
            payload,
            codec.identity(operations.game, operations.sha),
            ifMatch,
            operations.saveControl,
            RequireCurrentOnStoreAction(operations)
        )
}

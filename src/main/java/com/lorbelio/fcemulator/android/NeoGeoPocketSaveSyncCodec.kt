/*
 * Connects Neo Geo Pocket saves to the queued save sync. It picks out Neo Geo Pocket games and
 * finds the checkpoint file by content SHA and hardware fingerprint. Incoming payloads are
 * validated by fully decoding the envelope. The installation writes the bundle to that file and
 * imports the persistence data into the portable store. The resolved hardware is cached in the map
 * passed to CartridgeSaveSync.hardware.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object NeoGeoPocketSaveSyncCodec : QueuedSaveSync.Codec {
    private val HARDWARE = ConcurrentHashMap<String, NeoGeoPocketHardware>()
    override fun accepts(game: Game) = game.isNeoGeoPocket

    override fun checkpointFile(context: Context, game: Game, sha: String): File =
        AppStorage.neoGeoPocketSaveFile(context, sha, hardware(context, game, sha).fingerprint)

    override fun identity(game: Game, sha: String) = NeoGeoPocketSaveEnvelope.identity(sha)

    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        NeoGeoPocketSaveEnvelope.decode(payload, sha, hardware(context, game, sha))
    }

    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray
    ): SNESPendingSaveStore.Installation {
        val hardware = hardware(context, game, sha)
        val value = NeoGeoPocketSaveEnvelope.decode(payload, sha, hardware)
        val kind = hardware.persistenceKind()
        // When the hardware has no persistence kind, nothing is imported. Otherwise the decoded
        // persistence, which may be null, is imported under the flash key.
        val imports = if (kind == null) emptyList()
        else listOf(flashKey(game.system, sha, kind) to value.persistence)
        return CartridgeSaveSync.Installation(
            stateFile = AppStorage.neoGeoPocketSaveFile(context, sha, hardware.fingerprint),
            bundle = payload,
            store = PortablePersistenceStore(context),
            media = imports
        )
    }

    private fun hardware(context: Context, game: Game, sha: String) =
        CartridgeSaveSync.hardware(HARDWARE, context, game, sha) { NeoGeoPocketHardware.resolve(game, it) }

    @JvmStatic
    fun flashKey(system: String, sha: String, kind: String) =
        PortablePersistenceStore.Key(system, sha, kind, 0L)
}

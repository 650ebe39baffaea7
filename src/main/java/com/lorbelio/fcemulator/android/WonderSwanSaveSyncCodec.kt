/*
 * Connects WonderSwan saves to the queued save sync. Incoming payloads are checked by
 * WonderSwanSaveEnvelope.decode against the ROM hash and the hardware resolved for that game.
 * installation turns a valid payload into a checkpoint file write plus an optional portable
 * battery entry. Resolved hardware is cached in a shared concurrent map handed to
 * CartridgeSaveSync.hardware.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object WonderSwanSaveSyncCodec : QueuedSaveSync.Codec {
    private val hardware = ConcurrentHashMap<String, WonderSwanHardware>()

    override fun accepts(game: Game): Boolean =
        game.isWonderSwan

    /**
     * The path depends on both the ROM hash and the hardware fingerprint, and it is the same path
     * installation writes to.
     */
    override fun checkpointFile(context: Context, game: Game, sha: String): File =
        AppStorage.wonderSwanSaveFile(
            context,
            sha,
            hardware(context, game, sha).fingerprint,
        )

    override fun identity(game: Game, sha: String): String =
        WonderSwanSaveEnvelope.identity(sha)

    /**
     * Decodes only for its exceptions: an invalid or mismatched payload throws IOException, and a
     * valid one returns nothing.
     */
    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        WonderSwanSaveEnvelope.decode(payload, sha, hardware(context, game, sha))
    }

    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray,
    ): SNESPendingSaveStore.Installation {
        val hardware = hardware(context, game, sha)
        val envelope = WonderSwanSaveEnvelope.decode(
            payload,
            sha,
            hardware,
        )
        // Hardware without a persistence kind gets no portable entry; otherwise the entry carries
        // envelope.persistence, which is null when the save held no battery data.
        val batteryKind = hardware.persistenceKind()
        val portable = if (batteryKind == null) {
            emptyList()
        } else {
            listOf(
                batteryKey(game.system, sha, batteryKind) to
                    envelope.persistence,
            )
        }
        return CartridgeSaveSync.Installation(
            AppStorage.wonderSwanSaveFile(
                context,
                sha,
                hardware.fingerprint,
            ),
            payload,
            PortablePersistenceStore(context),
            portable,
        )
    }

    /**
     * Resolves WonderSwanHardware from the game's bytes through CartridgeSaveSync.hardware,
     * sharing the map field above across calls.
     */
    private fun hardware(
        context: Context,
        game: Game,
        sha: String,
    ): WonderSwanHardware =
        CartridgeSaveSync.hardware(
            hardware,
            context,
            game,
            sha,
        ) { bytes ->
            WonderSwanHardware.resolve(game, bytes)
        }

    /**
     * The last key field is always 0L, so keys differ only by system, sha and kind.
     */
    @JvmStatic
    fun batteryKey(system: String, sha: String, kind: String): PortablePersistenceStore.Key =
        PortablePersistenceStore.Key(system, sha, kind, 0L)
}

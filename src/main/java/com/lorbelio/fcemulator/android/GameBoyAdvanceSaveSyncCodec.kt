/*
 * Connects Game Boy Advance saves to QueuedSaveSync by implementing its Codec. Each operation
 * first gets the game's hardware description through CartridgeSaveSync.hardware, using a shared
 * map and GameBoyAdvanceHardware.resolve. validate and installation both fully decode the payload
 * with GameBoyAdvanceSaveEnvelope, so a mismatched save fails before anything is installed.
 * installation then splits the persistence bytes into keyed entries for PortablePersistenceStore.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object GameBoyAdvanceSaveSyncCodec : QueuedSaveSync.Codec {
    /**
     * Shared across threads and handed to CartridgeSaveSync.hardware on every lookup.
     */
    private val HARDWARE = ConcurrentHashMap<String, GameBoyAdvanceHardware>()

    override fun accepts(game: Game): Boolean = game.isGameBoyAdvance

    override fun checkpointFile(context: Context, game: Game, sha: String): File =
        AppStorage.gbaSaveFile(context, sha, hardware(context, game, sha).fingerprint)

    override fun identity(game: Game, sha: String): String = GameBoyAdvanceSaveEnvelope.identity(sha)

    @Throws(Exception::class)
    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        GameBoyAdvanceSaveEnvelope.decode(payload, sha, hardware(context, game, sha))
    }

    @Throws(Exception::class)
    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray
    ): SNESPendingSaveStore.Installation {
        val hardware = hardware(context, game, sha)
        val envelope = GameBoyAdvanceSaveEnvelope.decode(payload, sha, hardware)
        // The target file is the same one checkpointFile returns for this game and hash.
        return CartridgeSaveSync.Installation(
            AppStorage.gbaSaveFile(context, sha, hardware.fingerprint),
            payload,
            PortablePersistenceStore(context),
            media(game.system, sha, hardware, envelope.persistence)
        )
    }

    private fun hardware(context: Context, game: Game, sha: String): GameBoyAdvanceHardware =
        CartridgeSaveSync.hardware(HARDWARE, context, game, sha) { GameBoyAdvanceHardware.resolve(game, it) }

    @JvmStatic
    @Throws(Exception::class)
    fun backupKey(system: String, sha: String) =
        PortablePersistenceStore.Key(system, sha, "gba-backup", 0L)

    @JvmStatic
    @Throws(Exception::class)
    fun clockKey(system: String, sha: String) =
        PortablePersistenceStore.Key(system, sha, "gba-rtc", 1L)

    @JvmStatic
    @Throws(Exception::class)
    fun media(
        system: String,
        sha: String,
        hw: GameBoyAdvanceHardware,
        medium: ByteArray?
    ): List<Pair<PortablePersistenceStore.Key, ByteArray?>> {
        // With a clock, its 16 bytes follow the backup data at the end of the medium.
        val backupSize = medium?.size?.minus(if (hw.hasClock) 16 else 0) ?: 0
        // With a clock and a 65552-byte medium, the backup entry gets bytes 0 to 65536 and the
        // clock entry gets the last 16. With a null medium, each listed key maps to null. A board
        // of "none" adds no backup entry.
        return buildList {
            if (hw.board != "none") {
                add(backupKey(system, sha) to medium?.copyOfRange(0, backupSize))
            }
            if (hw.hasClock) {
                add(clockKey(system, sha) to medium?.copyOfRange(backupSize, medium.size))
            }
        }
    }
}

/*
 * Connects Mega CD saves to the queued save sync. It claims Mega CD games, rebuilds the hardware
 * from the game's region on every call, and relies on MegaCDSaveEnvelope.decode to reject payloads
 * made for another disc, fingerprint or region. installation decodes the payload again to pull out
 * the backup RAM, then hands the payload, the checkpoint file and the backup-RAM key to
 * CheckpointSaveInstallation.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.File

object MegaCDSaveSyncCodec : QueuedSaveSync.Codec {
    private const val BACKUP_RAM_KIND = "mega-cd-backup-ram"

    /**
     * This is the key under which backup RAM is stored for a disc hash; the kind text and the
     * trailing 0 are fixed, so each disc has one key.
     */
    @JvmStatic
    fun backupRamKey(sha: String): PortablePersistenceStore.Key =
        PortablePersistenceStore.Key(
            "megaCD",
            sha,
            BACKUP_RAM_KIND,
            0,
        )

    override fun accepts(game: Game): Boolean =
        game.isMegaCD

    override fun identity(game: Game, sha: String): String =
        MegaCDSaveEnvelope.identity(sha)

    /**
     * Throws decode's IOException on any invalid payload; the decoded envelope is discarded.
     */
    override fun validate(context: Context, game: Game, sha: String, payload: ByteArray) {
        MegaCDSaveEnvelope.decode(payload, sha, MegaCDHardware(MegaCDHardware.regionOf(game)))
    }

    override fun checkpointFile(context: Context, game: Game, sha: String): File {
        val hardware = MegaCDHardware(MegaCDHardware.regionOf(game))
        return AppStorage.megaCDSaveFile(context, sha, hardware.fingerprint)
    }

    override fun installation(
        context: Context,
        game: Game,
        sha: String,
        payload: ByteArray,
    ): SNESPendingSaveStore.Installation {
        val hardware = MegaCDHardware(MegaCDHardware.regionOf(game))
        val envelope = MegaCDSaveEnvelope.decode(payload, sha, hardware)
        return CheckpointSaveInstallation(
            AppStorage.megaCDSaveFile(context, sha, hardware.fingerprint),
            payload,
            PortablePersistenceStore(context),
            backupRamKey(sha),
            envelope.backupRam,
            (8 * 1024).toLong(),
        )
    }
}
